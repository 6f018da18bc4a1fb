package org.tmatesoft.translator.merge;

import com.miratra.svngitkit.core.model.RefName;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;

/**
 * Result of matching one merge message; any ref may be null, and groupCount orders competing
 * matches.
 */
public class MergeMatch implements ChangeSource {
    private final @Nullable RefName branchRef;
    private final @Nullable RefName remoteRef;
    private final @Nullable RefName targetRef;
    private final boolean looksLikeShelf;

    /**
     * Counts only refs read from capture groups; a master target implied by a flag is not counted.
     */
    final int groupCount;

    public MergeMatch(
        final @Nullable RefName branchRef,
        final @Nullable RefName remoteRef,
        final @Nullable RefName targetRef,
        final boolean looksLikeShelf,

        final int groupCount
    ) {
        this.branchRef = branchRef;
        this.remoteRef = remoteRef;
        this.targetRef = targetRef;

        this.looksLikeShelf = looksLikeShelf;

        this.groupCount = groupCount;
    }

    public @Nullable RefName getBranchRef() {
        return this.branchRef;
    }

    public @Nullable RefName getRemoteRef() {
        return this.remoteRef;
    }

    public @Nullable RefName getTargetRef() {
        return this.targetRef;
    }

    public boolean isShelf() {
        return this.looksLikeShelf;
    }

    @Override
    public ShelfKind createChanges() {
        return ShelfKind.MERGE_COMMIT_MESSAGE;
    }
}
