/*
 * Turns ref changes into CommitTask objects, each holding a ReferenceChangeInfo for the message
 * and one merged ReferenceCommand. buildChange starts from the change recorded in RefUpdates for a
 * ref and commit node. buildChangeBetween starts from an explicit before/after pair of commit ids.
 * Both route to buildCreation, buildDeletion or buildUpdate. ChangeNode reads handler and loader
 * from this builder to resolve copy sources and commit metadata on demand. changeKindOf consults
 * the remote index of refStore to decide whether the source commit is created.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.ChangeContext;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.ContextResolver;
import org.tmatesoft.translator.push.PushedRef;
import org.tmatesoft.translator.push.PushedRefResolver;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefChange;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.commit.CommitTask;
import org.tmatesoft.translator.commit.CopyMode;
import org.tmatesoft.translator.commit.CopyPair;
import org.tmatesoft.translator.commit.DateResolver;
import org.tmatesoft.translator.commit.NodePair;
import org.tmatesoft.translator.commit.PersonResolver;
import org.tmatesoft.translator.commit.ReferenceCommand;

public class RefChangeBuilder {
    private final RefUpdates refStore;
    /**
     * Package-visible because ChangeNode reaches handler and loader through its owner to fill in
     * missing copy sources and commit data.
     */
    final PushedRefResolver handler;

    final ContextResolver loader;

    public RefChangeBuilder(@NotNull RefUpdates refStore, @NotNull PushedRefResolver handler, @NotNull ContextResolver loader) {
        this.refStore = refStore;
        this.handler = handler;
        this.loader = loader;
    }

    @Nullable
    public CommitTask buildChange(@NotNull Ref2 ref, @NotNull CommitNode node) {
        // Yields null, meaning no task, when no change is recorded for the ref, when the node is
        // not the change's after commit, or when the change is neither added nor moved.
        final RefChange change = refStore.getChange(ref);

        if (change == null) {
            return null;
        }
        if (!node.getCommitId().equals(change.getAfter())) {
            return null;
        }

        if (change.isAdded()) {
            final CommitInfo commitInfo = loader.forCommit(node);
            // The node's own pushed ref becomes the copy source, and its children's ids become the
            // explicit parent set.
            return buildCreation(ref, new ChangeNode(this, node.getCommitId(), node.getPushedRef(), commitInfo, collectParents(node)));
        } else if (change.isMoved()) {
            // The old side gets only the before id; its copy source and commit data are looked up
            // through ChangeNode when first read.
            final ChangeNode oldNode = new ChangeNode(this, com.miratra.svngitkit.core.internal.Log.notNull(change.getBefore()), null, null, null);
            final CommitInfo commitInfo = loader.forCommit(node);
            return buildUpdate(ref, oldNode, new ChangeNode(this, node.getCommitId(), node.getPushedRef(), commitInfo, collectParents(node)));
        }
        return null;
    }

    /**
     * Ids come from node.getChildren() in iteration order; with no children an empty set, not
     * null, is returned, so the ChangeNode still records explicit parents and changeKindOf picks
     * CREATE unless the remote index has refs at that commit.
     */
    private Set<CommitId> collectParents(CommitNode node) {
        if (node.getChildren().isEmpty()) {
            return Collections.emptySet();
        }

        final Set<CommitId> parentRefs = new LinkedHashSet<CommitId>();
        for (CommitNode parent : node.getChildren()) {
            parentRefs.add(parent.getCommitId());
        }

        return parentRefs;
    }

    public CommitTask buildChangeBetween(@NotNull Ref2 ref, @Nullable CommitId previousRef, @Nullable CommitId newRef) {
        // Null before with non-null after is a creation, the reverse a deletion, and both non-null
        // an update; these nodes carry no preloaded data or parents, so everything is resolved
        // lazily.
        if (isAddition(previousRef, newRef)) {
            return buildCreation(ref, new ChangeNode(this, com.miratra.svngitkit.core.internal.Log.notNull(newRef), null, null, null));
        } else if (isDeletion(previousRef, newRef)) {
            return buildDeletion(ref, new ChangeNode(this, com.miratra.svngitkit.core.internal.Log.notNull(previousRef), null, null, null));
        } else if (isUpdate(previousRef, newRef)) {
            return buildUpdate(ref,
                    new ChangeNode(this, com.miratra.svngitkit.core.internal.Log.notNull(previousRef), null, null, null),
                    new ChangeNode(this, com.miratra.svngitkit.core.internal.Log.notNull(newRef), null, null, null));
        }
        // Reached only when both ids are null.
        throw new InternalError("newReferenceNode and oldReferenceNode shouldn't be null simultaneously");
    }

    private boolean isAddition(@Nullable CommitId previousRef, @Nullable CommitId newRef) {
        return (previousRef == null && newRef != null);
    }

    private boolean isDeletion(@Nullable CommitId previousRef, @Nullable CommitId newRef) {
        return (previousRef != null && newRef == null);
    }

    private boolean isUpdate(@Nullable CommitId previousRef, @Nullable CommitId newRef) {
        return (previousRef != null && newRef != null);
    }

    @NotNull
    private CommitTask buildCreation(@NotNull Ref2 ref, @NotNull ChangeNode changeNode) {
        com.miratra.svngitkit.core.fetch.BranchBinding copyPath = null;
        // -1 marks the absence of a copy source and is passed into ReferenceChangeInfo together
        // with a null copy path.
        long copyRevision = -1;

        final PushedRef source = changeNode.getCopySource();
        if (source == null) {
            //create empty
        } else {
            //create from
            copyPath = source.getRef();
            copyRevision = source.getRevision();
        }

        ReferenceCommand cmd = refChange(ref, changeNode, copyPath, copyRevision);
        // Without a copy source, a tree-update command whose copy pair and node pair both point at
        // this commit is merged into the ref command; with a source, only the ref command is used.
        if (source == null) {
            final CommitId refId = changeNode.getRef();
            cmd = cmd.merge(ReferenceCommand.createWithTreeUpdate(CopyPair.between(refId, refId), ref, NodePair.ofTo(refId), null));
        }

        // Creation uses the author and author date of the new commit, deletion below the committer
        // and commit date of the removed one, and update merged values from both commits; each
        // call may load commit data lazily.
        final PersonIdent authorIdent = authorResolver().getAuthor(ref, changeNode.getCommitData());
        final Date date = dateResolver().getAuthorDate(ref, changeNode.getCommitData());

        return new CommitTask(
                new ReferenceChangeInfo(ChangeType2.CREATION, ref, authorIdent, date, copyPath, copyRevision),
                new ChangeContext(null, null, null, null),
                Collections.singletonList(cmd), null);
    }

    @NotNull
    private CommitTask buildDeletion(@NotNull Ref2 ref, @NotNull ChangeNode changeNode) {
        final ReferenceCommand cmd = buildRefChange(ref, changeNode);
        final Date date = dateResolver().getCommitDate(ref, changeNode.getCommitData());
        final PersonIdent personIdent = authorResolver().getCommitter(ref, changeNode.getCommitData());

        return new CommitTask(
                new ReferenceChangeInfo(ChangeType2.DELETION, ref, personIdent, date, null, -1),
                new ChangeContext(null, null, null, null),
                Collections.singletonList(cmd), null);
    }

    @NotNull
    private CommitTask buildUpdate(@NotNull Ref2 ref, @NotNull ChangeNode oldNode, @NotNull ChangeNode newNode) {
        com.miratra.svngitkit.core.fetch.BranchBinding copyPath = null;
        long copyRevision = -1;

        final PushedRef copySource = newNode.getCopySource();
        if (copySource == null) {
            //create empty
        } else {
            //create from
            copyPath = copySource.getRef();
            copyRevision = copySource.getRevision();
        }

        // The removal of the old commit comes first and the addition of the new one is merged into
        // it, giving one command for the task.
        ReferenceCommand rm = buildRefChange(ref, oldNode);
        ReferenceCommand add = refChange(ref, newNode, copyPath, copyRevision);
        if (copySource == null) {
            final CommitId newRef = newNode.getRef();
            add = add.merge(ReferenceCommand.createWithTreeUpdate(CopyPair.between(newRef, newRef), ref, NodePair.ofTo(newRef), null));
        }

        final ReferenceCommand cmd = rm.merge(add);

        final PersonIdent personIdent = authorResolver().getMergedAuthor(ref, oldNode.getCommitData(), newNode.getCommitData());
        final Date date = dateResolver().getMergedDate(ref, oldNode.getCommitData(), newNode.getCommitData());
        return new CommitTask(
                new ReferenceChangeInfo(ChangeType2.UPDATE, ref, personIdent, date, copyPath, copyRevision),
                new ChangeContext(null, null, null, null),
                Collections.singletonList(cmd), null);
    }

    @NotNull
    static ReferenceCommand refChange(@NotNull Ref2 ref, @NotNull ChangeNode changeNode,
                                      @Nullable com.miratra.svngitkit.core.fetch.BranchBinding copyPath, long copyRevision) {
        return ReferenceCommand.createWithRef(CopyPair.ofTarget(changeNode.getRef()),
                ref,
                copyPath,
                copyRevision);
    }

    @NotNull
    private ReferenceCommand buildRefChange(@NotNull Ref2 ref, @NotNull ChangeNode changeNode) {
        final CopyMode changeKind = changeKindOf(changeNode);
        return ReferenceCommand.create(CopyPair.ofSourceWithMode(changeNode.getRef(), changeKind), ref);
    }

    @NotNull
    private CopyMode changeKindOf(@NotNull ChangeNode changeNode) {
        // A commit that any remote ref already points at is never created. Otherwise it is created
        // when no parents were supplied or the supplied set is empty, and not created when real
        // parents were given. E.g. a node from buildChangeBetween has no explicit parents, so it
        // gets CREATE unless the remote index lists a ref at its commit.
        if (refStore.getRemoteIndex().refsAt(changeNode.getRef()).size() > 0) {
            return CopyMode.NOT_CREATE;
        }

        if (!changeNode.hasExplicitParents()) {
            //no parents asked explicitly
            return CopyMode.CREATE;
        } else {
            // asked explicitly
            if (changeNode.getParentRefs().size() == 0) {
                // but no real parents saved
                return CopyMode.CREATE;
            }
        }
        return CopyMode.NOT_CREATE;
    }

    /**
     * Both resolvers are fixed to their DEFAULT instances.
     */
    @NotNull
    private  PersonResolver authorResolver() {
        return PersonResolver.DEFAULT;
    }

    @NotNull
    private DateResolver dateResolver() {
        return DateResolver.DEFAULT;
    }
}
