/*
 * Immutable holder of one synchronization run's settings: the revision note store to read mappings
 * from, an optional repository listener as target, a reverse-start switch and an integer limit.
 * All are set once in the constructor and read back through getters.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SyncOptions {

    @NotNull
    private final com.miratra.svngitkit.core.internal.RevisionNoteStore source;
    @Nullable
    private final com.miratra.svngitkit.core.internal.filter.RepositoryListener targetMirrorStorage;
    private final boolean reverseStart;
    private final int limit;

    public SyncOptions(@NotNull final com.miratra.svngitkit.core.internal.RevisionNoteStore mapping,
                       final com.miratra.svngitkit.core.internal.filter.RepositoryListener storage,
                       final boolean reverseStart, final int limit) {
        source = mapping;
        this.targetMirrorStorage = storage;
        this.reverseStart = reverseStart;
        this.limit = limit;
    }

    @NotNull
    public com.miratra.svngitkit.core.internal.RevisionNoteStore getSource() {
        return source;
    }

    /**
     * Null when no target was given; the constructor accepts null without checking.
     */
    @Nullable
    public com.miratra.svngitkit.core.internal.filter.RepositoryListener getTarget() {
        return targetMirrorStorage;
    }

    public boolean isReverse() {
        return reverseStart;
    }

    public int getLimit() {
        return limit;
    }
}
