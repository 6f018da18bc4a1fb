/*
 * Immutable pair of versions: an optional base and a required target.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.Version;

public class DiffPair {

    /**
     * Null when there is no base version, so callers of getBase must handle null.
     */
    @Nullable
    private final Version base;

    @NotNull
    private final Version target;

    public DiffPair(@Nullable Version base,
                    @NotNull Version target) {

        this.base = base;
        this.target = target;
    }

    @Nullable
    public Version getBase() {
        return base;
    }

    @NotNull
    public Version getTarget() {
        return target;
    }
}
