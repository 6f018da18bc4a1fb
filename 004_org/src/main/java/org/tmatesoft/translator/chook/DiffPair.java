package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.ProductInfo;

/**
 * Immutable pair. The base may be null and the target is annotated non-null; neither is checked.
 */
public class DiffPair {

    @Nullable
    private final ProductInfo base;

    @NotNull
    private final ProductInfo target;

    public DiffPair(@Nullable ProductInfo base,
                    @NotNull ProductInfo target) {

        this.base = base;
        this.target = target;
    }

    @Nullable
    public ProductInfo getBase() {
        return base;
    }

    @NotNull
    public ProductInfo getTarget() {
        return target;
    }
}
