package org.tmatesoft.translator.push;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pairs the ref updates with the conflicting refs found by non-fast-forward detection.
 */
public class TranslationResult {

    @NotNull
    private final RefUpdates graph;
    /**
     * Null when detection did not run, empty when it ran and found nothing.
     */
    @Nullable
    private final Set<Ref2> conflicts;

    public TranslationResult(RefUpdates graph, Set<Ref2> conflicts) {
        this.graph = graph;
        this.conflicts = conflicts;
    }

    @NotNull
    public RefUpdates getGraph() {
        return graph;
    }

    @Nullable
    public Set<Ref2> getConflicts() {
        return conflicts;
    }

}
