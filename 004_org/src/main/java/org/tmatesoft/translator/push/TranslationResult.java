/*
 * Pairs the ref updates built by a translation with the refs found to be non-fast-forward.
 */
package org.tmatesoft.translator.push;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TranslationResult {

    @NotNull
    private final RefUpdates refUpdates;
    /**
     * Null when the push mode did not ask for non-fast-forward detection.
     */
    @Nullable
    private final Set<Ref2> conflicts;

    public TranslationResult(RefUpdates refUpdates, Set<Ref2> conflicts) {
        this.refUpdates = refUpdates;
        this.conflicts = conflicts;
    }

    @NotNull
    public RefUpdates getRefUpdates() {
        return refUpdates;
    }

    @Nullable
    public Set<Ref2> getConflicts() {
        return conflicts;
    }

}
