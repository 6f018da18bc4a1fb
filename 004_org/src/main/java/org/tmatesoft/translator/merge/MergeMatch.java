/*
 * Immutable result of one merge-message rule matching a commit message. It holds up to three refs
 * read from the message, a shelf-like flag, and a count of the regex groups that filled the refs.
 * MergePattern builds it. MergeMessageParser compares groupCount to pick the best match and later
 * reads the refs back into a MergeState.
 */
package org.tmatesoft.translator.merge;

import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;

public class MergeMatch implements ChangeSource {
    private final @Nullable Ref2 branchRef;
    private final @Nullable Ref2 remoteRef;
    private final @Nullable Ref2 targetRef;
    private final boolean looksLikeShelf;

    /**
     * Only refs taken from regex groups are counted; a master target set by MERGE_TO_MASTER adds
     * nothing.
     */
    final int groupCount;

    public MergeMatch(
        final @Nullable Ref2 branchRef,
        final @Nullable Ref2 remoteRef,
        final @Nullable Ref2 targetRef,
        final boolean looksLikeShelf,

        final int groupCount
    ) {
        this.branchRef = branchRef;
        this.remoteRef = remoteRef;
        this.targetRef = targetRef;

        this.looksLikeShelf = looksLikeShelf;

        this.groupCount = groupCount;
    }

    public @Nullable Ref2 getBranchRef() {
        return this.branchRef;
    }

    public @Nullable Ref2 getRemoteRef() {
        return this.remoteRef;
    }

    public @Nullable Ref2 getTargetRef() {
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
