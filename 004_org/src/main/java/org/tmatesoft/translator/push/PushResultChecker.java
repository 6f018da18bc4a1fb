/*
 * After a commit task, rebuilds the ref state from a freshly created remote index and checks it
 * against what the push expected. prepare fails when commits were made but the fresh index equals
 * the earlier first index. It also fails when a shelf ref lands on a commit that already holds
 * other refs. Otherwise it returns new RefUpdates whose pending set has been walked forward past
 * the skipped commit and past commits that now resolve to a pushed ref. Resolved commits get their
 * translation set and, when a SkippedCommitQueue is given, are queued or flushed with a repository
 * event.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.model.MappingRecord;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.translator.commit.TaskResult;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.RepositoryEvent;
import org.tmatesoft.translator.util.Version;

public class PushResultChecker {

    private final GitSvnRepository repository;

    private final PushedRefResolver settings;
    private final RemoteProvider resolver;
    private final SkippedCommitQueue hook;

    public PushResultChecker(GitSvnRepository repository,
                             PushedRefResolver settings,
                             RemoteProvider resolver,
                             SkippedCommitQueue hook) {
        this.repository = repository;
        this.settings = settings;
        this.resolver = resolver;
        this.hook = hook;
    }

    public RefUpdates prepare(RefUpdates refUpdates, TaskResult taskResult) {
        // Created from the repository on each call, so it reflects the refs after the task's
        // commits.
        final RefIndex remoteIndex = resolver.createRemote(repository);

        final List<SVNCommitInfo> infos = filterNulls(taskResult.getCommitInfos());
        if (!infos.isEmpty()) {
            // Commits were made but the refs did not move, which is reported as an internal error
            // naming the new revisions.
            if (remoteIndex.equals(refUpdates.getLocalIndex())) {
                throw createRevisionError(infos);
            }
            checkConflicts(remoteIndex, refUpdates, infos);
        }

        // The fresh index takes the first position in the new change set and RefUpdates; the
        // earlier second index is kept unchanged.
        final RefIndex localIndex = refUpdates.getRemoteIndex();
        final RefChanges changeSet = RefChanges.compute(remoteIndex, localIndex);
        final Set<CommitNode> headNodes = refUpdates.getHeadNodes();
        final Set<CommitNode> pendingNodes = collectReachable(refUpdates, taskResult.getTask().getSkipped());
        return new RefUpdates(remoteIndex, localIndex, changeSet, headNodes, pendingNodes);
    }

    private void checkConflicts(RefIndex remoteIndex, RefUpdates refUpdates, List<SVNCommitInfo> infos) {
        final RefChanges changeSet = RefChanges.compute(refUpdates.getLocalIndex(), remoteIndex);
        for (Map.Entry<Ref2, RefChange> e : changeSet.getChanges().entrySet()) {
            final Ref2 ref = e.getKey();
            final RefChange refChange = e.getValue();
            if (ref.isShelf() && (refChange.isAdded() || refChange.isMoved())) {
                final CommitId newId = refChange.getNewId();
                // The second index already expects the ref at this commit, so this is no conflict.
                if (refUpdates.getRemoteIndex().getRefsAt(newId).contains(ref)) {
                    continue;
                }
                final Set<Ref2> logRefs = remoteIndex.getRefsAt(newId);
                // The set includes the moved ref itself, so a size above one means another ref
                // already sits there; the shelf ref plus a branch gives 2.
                if (logRefs.size() > 1) {
                    throw createConflictError(newId, ref, logRefs, infos);
                }
            }
        }
    }

    /**
     * Null or empty input gives an immutable empty list; otherwise a new list without the null
     * entries, in the same order.
     */
    private List<SVNCommitInfo> filterNulls(List<SVNCommitInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return Collections.emptyList();
        }
        final List<SVNCommitInfo> filteredInfos = new ArrayList<SVNCommitInfo>(infos.size());
        for (SVNCommitInfo info : infos) {
            if (info != null) {
                filteredInfos.add(info);
            }
        }
        return filteredInfos;
    }

    private GitKitException2 createConflictError(CommitId newId, Ref2 ref, Set<Ref2> refs, List<SVNCommitInfo> infos) {
        final StringBuilder builder = new StringBuilder();
        builder.append("Pushed changes have not been translated due to ");
        builder.append("internal error occurred after committing ");
        // One revision reads "revision 7"; several read "revisions 7, 8, 9".
        if (infos.size() == 1) {
            final long revision = infos.get(0).getNewRevision();
            builder.append("revision ").append(revision);
        } else {
            builder.append("revisions ");
            final Iterator<SVNCommitInfo> iterator = infos.iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next().getNewRevision());
                if (iterator.hasNext())
                    builder.append(", ");
            }
        }
        builder.append("\n");
        builder.append(ref.describe());
        builder.append(" was unexpectedly set to commit ");
        builder.append(newId);
        builder.append(" which already has the following refs:");
        for (Ref2 lstd : refs) {
            // The moved ref itself is left out, so only the other refs are listed.
            if (ref.equals(lstd)) continue;
            builder.append("\n").append(lstd);
        }
        builder.append("\n");
        builder.append("Please report this failure along with the logs to ").append(Version.getInstance().getIssuesTrackerUrl());
        return new GitKitException2(builder.toString());
    }

    private GitKitException2 createRevisionError(List<SVNCommitInfo> infos) {
        final StringBuilder builder = new StringBuilder();
        builder.append("Pushed changes have not been translated due to ");
        builder.append("internal error occurred after committing ");
        if (infos.size() == 1) {
            final long revision = infos.get(0).getNewRevision();
            builder.append("revision ").append(revision);
        } else {
            builder.append("revisions ");
            final Iterator<SVNCommitInfo> iterator = infos.iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next().getNewRevision());
                if (iterator.hasNext())
                    builder.append(", ");
            }
        }
        builder.append("\n");
        builder.append("Please report this failure along with the logs to ").append(Version.getInstance().getIssuesTrackerUrl());
        return new GitKitException2(builder.toString());
    }

    // Walks from the pending nodes towards their children, passing over skipped and already translated commits.
    private Set<CommitNode> collectReachable(RefUpdates refState, CommitId importedId) {
        final Set<CommitNode> pendingNodes = new LinkedHashSet<CommitNode>();

        // Copied, so the walk leaves refState's own pending set untouched; the returned set holds
        // only the nodes still unresolved.
        Set<CommitNode> entryNodes = new LinkedHashSet<CommitNode>(refState.getPendingNodes());
        while (!entryNodes.isEmpty()) {
            final Set<CommitNode> toEnter = new LinkedHashSet<CommitNode>();
            for (CommitNode node : entryNodes) {
                visitNode(node, pendingNodes, toEnter, importedId);
            }
            // Each round visits the children found in the previous round; the loop ends when a
            // round finds none.
            entryNodes = toEnter;
        }

        return pendingNodes;
    }

    private void visitNode(CommitNode pendingNode, Set<CommitNode> pendingNodes, Set<CommitNode> toEnter, CommitId importedId) {
        // The cast requires the pending nodes to be CommitGraphNode instances, such as those
        // GraphTranslator builds.
        final CommitGraphNode commitNode = (CommitGraphNode) pendingNode;
        // The skipped commit goes to the queue rather than the result, and the walk moves on to
        // its children.
        if (commitNode.getCommitId().equals(importedId)) {
            commitNode.markSkipped();

            toEnter.addAll(commitNode.getChildren());

            if (hook != null) {
                hook.addPending(commitNode);
            }

            return;
        }

        final PushedRef commit = settings.resolveRef(commitNode.getCommitId());
        // A resolved ref means the commit now has a pushed ref; its mapping is flushed and the
        // walk goes on to its children.
        if (commit != null) {
            commitNode.setTranslation(commit);

            if (hook != null) {
                hook.flush(commitNode, createTask(commitNode.getCommitId(), commit));
            }

            toEnter.addAll(commitNode.getChildren());

            return;
        }

        // Neither skipped nor resolved, so the node stays pending and the walk stops on this
        // branch.
        pendingNodes.add(commitNode);
    }

    private RepositoryEvent createTask(@NotNull CommitId gitId, @NotNull PushedRef revision) {
        // The event runs Git to SVN and maps the ref's path and revision to the Git commit.
        return new RepositoryEvent(
                repository.getLayout().getWorkingDirectory(),
                SyncDirection.GIT_TO_SVN,
                new MappingRecord(revision.getRef().getPath(), revision.getRevision(), gitId),
                revision.getRevision(),
                gitId
        );
    }

}
