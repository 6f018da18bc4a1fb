/*
 * Holds one commit taking part in a ref change, with its copy source and commit metadata fetched
 * through the owning RefChangeBuilder's resolver and loader when the caller passed null. Parent
 * ids are kept together with a flag telling whether the caller supplied them at all.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.PushedRef;

class ChangeNode {
    @NotNull
    private final CommitId ref;

    /**
     * source of the change, resolved lazily
     */
    @Nullable
    private PushedRef copySource;

    /**
     * meta info about the commit
     */
    @Nullable
    private CommitInfo commitData;

    @NotNull
    private Set<CommitId> parentRefs;

    private boolean hasExplicitParents;

    final RefChangeBuilder owner;

    /**
     * A null parent set means none were supplied, so the node gets an empty set and the flag
     * false, while a supplied empty set sets the flag true; RefChangeBuilder.changeKindOf treats
     * both cases as CREATE.
     */
    ChangeNode(RefChangeBuilder owner, @NotNull CommitId ref, @Nullable PushedRef copySource, @Nullable CommitInfo commitData, @Nullable Set changeParents) {
        this.owner = owner;
        this.ref = ref;
        this.copySource = copySource;
        this.commitData = commitData;
        if (changeParents == null) {
            this.parentRefs = Collections.emptySet();
            this.hasExplicitParents = false;
        } else {
            this.parentRefs = changeParents;
            this.hasExplicitParents = true;
        }
    }

    @NotNull
    final CommitId getRef() {
        return ref;
    }

    @Nullable
    final PushedRef getCopySource() {
        // The result is cached only when it is non-null; a null result leaves the field null, so
        // the next call asks the resolver again.
        if (copySource == null) {
            copySource = owner.handler.resolveRef(getRef());
        }
        return copySource;
    }

    @NotNull
    final CommitInfo getCommitData() {
        if (commitData == null) {
            commitData = owner.loader.forCommitId(getRef());
        }
        return com.miratra.svngitkit.core.internal.Log.notNull(commitData);
    }

    @NotNull
    public Set<CommitId> getParentRefs() {
        return parentRefs;
    }

    public boolean hasExplicitParents() {
        return hasExplicitParents;
    }
}
