/*
 * Works out the push state that follows a push of Git changes into Subversion. buildState loads
 * the commit map now stored in the repository, checks it against the state seen before the push,
 * computes ref changes relative to the base map, and reduces the pending refs to those still
 * without a translation. Errors are raised as GitKitException2 with the committed revision numbers
 * in the message. An optional listener hears about each pending ref that gets resolved or
 * translated.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.MappingRecord;
import com.miratra.svngitkit.core.internal.GitContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.translator.hook2.MappingEvent;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.push.lockprops.PushResult;
import org.tmatesoft.translator.util.Version;

public class PushTranslator {

    private final GitContext repository;
    private final RefMapper refMapper;
    private final CommitMapper commitMapper;
    private final TranslationListener listener;

    public PushTranslator(GitContext repository, RefMapper refMapper, CommitMapper commitMapper, TranslationListener listener) {
        this.repository = repository;
        this.refMapper = refMapper;
        this.commitMapper = commitMapper;
        this.listener = listener;
    }

    /**
     * If Subversion revisions were committed but the stored commit map equals the pre-push one,
     * the translation was not recorded and an internal error is thrown; otherwise newly mapped
     * branches are checked for clashes. The returned diff is taken against the base commit map,
     * not the pre-push map, and pending refs are resolved against the commit the ref update
     * started from.
     */
    public PushState buildState(PushState initialState, PushResult pushResult) {
        final CommitMap commitMap = commitMapper.loadCommitMap(repository);
        final List<SVNCommitInfo> commits = filterNonNull(pushResult.getCommitInfos());
        if (!commits.isEmpty()) {
            if (commitMap.equals(initialState.getCommitMap())) {
                throw internalErrorException(commits);
            }
            checkNoConflicts(commitMap, initialState, commits);
        }
        final CommitMap oldCommitMap = initialState.getBaseCommitMap();
        final StateDiff stateDiff = StateDiff.compute(oldCommitMap, commitMap);
        final Set<Ref> oldRefs = initialState.getRefs();
        final CommitId beforeHash = pushResult.getRefUpdate().getBeforeCommit();
        final Set<Ref> newPendingRefs = collectPendingRefs(initialState, beforeHash);
        return new PushState(commitMap, oldCommitMap, stateDiff, oldRefs, newPendingRefs);
    }

    private void checkNoConflicts(CommitMap commitMap, PushState initialState, List<SVNCommitInfo> commits) {
        // Only changes introduced by this push are inspected, since the diff starts from the
        // pre-push commit map.
        final StateDiff stateDiff = StateDiff.compute(initialState.getCommitMap(), commitMap);
        for (Map.Entry<RefKey, RefChange> entry : stateDiff.getChanges().entrySet()) {
            final RefKey oldRefKey = entry.getKey();
            final RefChange refChange = entry.getValue();
            if (!oldRefKey.isBranch()) continue;
            if (refChange.isAdded() || refChange.isModified()) {
                final CommitId commit = refChange.getNewCommit();
                // A branch that the base map already tied to this commit is an expected update,
                // not a clash.
                if (initialState.getBaseCommitMap().getRefKeys(commit).contains(oldRefKey)) continue;
                final Set<RefKey> refKeys = commitMap.getRefKeys(commit);
                // A branch newly pointing at a commit that other refs also map to is a conflict;
                // for example, branch A moved to commit X that tag B already holds gives refKeys
                // {A, B} of size 2 and throws, naming B in the message.
                if (refKeys.size() > 1) {
                    throw conflictException(commit, oldRefKey, refKeys, commits);
                }
            }
        }
    }

    private List<SVNCommitInfo> filterNonNull(List<SVNCommitInfo> commits) {
        // Null or empty input yields an empty list; null entries are dropped so later
        // getNewRevision calls see only real commit infos.
        if (commits == null || commits.isEmpty()) {
            return Collections.emptyList();
        }
        final List<SVNCommitInfo> filteredCommits = new ArrayList<SVNCommitInfo>(commits.size());
        for (SVNCommitInfo commitInfo : commits) {
            if (commitInfo != null) {
                filteredCommits.add(commitInfo);
            }
        }
        return filteredCommits;
    }

    private GitKitException2 conflictException(CommitId commit, RefKey refKey, Set<RefKey> refKeys, List<SVNCommitInfo> committedCommits) {
        final StringBuilder errorMessageBuilder = new StringBuilder();
        errorMessageBuilder.append("Pushed changes have not been translated due to internal error occurred after committing ");
        // One commit reads "revision 12"; several read "revisions 12, 13, 14" with no trailing
        // separator.
        if (committedCommits.size() == 1) {
            final long revision = committedCommits.get(0).getNewRevision();
            errorMessageBuilder.append("revision ");
            errorMessageBuilder.append(revision);
        } else {
            errorMessageBuilder.append("revisions ");
            final Iterator<SVNCommitInfo> commitsIt = committedCommits.iterator();
            while (commitsIt.hasNext()) {
                final SVNCommitInfo info = commitsIt.next();
                final long revision = info.getNewRevision();
                errorMessageBuilder.append(revision);
                if (commitsIt.hasNext()) {
                    errorMessageBuilder.append(", ");
                }
            }
        }
        errorMessageBuilder.append('\n');

        errorMessageBuilder.append(refKey.getName());
        errorMessageBuilder.append(" was unexpectedly set to commit ");
        errorMessageBuilder.append(commit);
        errorMessageBuilder.append(" which already has the following refs:");
        // The ref that triggered the conflict is skipped, so only the other refs are listed, one
        // per line.
        for (RefKey otherRef : refKeys) {
            if (refKey.equals(otherRef)) continue;
            errorMessageBuilder.append('\n').append(otherRef);
        }
        errorMessageBuilder.append("\nPlease report this failure along with the logs to ").append(Version.getInstance().getIssuesTrackerUrl());
        return new GitKitException2(errorMessageBuilder.toString());
    }

    private GitKitException2 internalErrorException(List<SVNCommitInfo> commits) {
        final StringBuilder errorMessageBuilder = new StringBuilder();
        errorMessageBuilder.append("Pushed changes have not been translated due to internal error occurred after committing ");
        if (commits.size() == 1) {
            final long revision = commits.get(0).getNewRevision();
            errorMessageBuilder.append("revision ");
            errorMessageBuilder.append(revision);
        } else {
            errorMessageBuilder.append("revisions ");
            final Iterator<SVNCommitInfo> commitsIt = commits.iterator();
            while (commitsIt.hasNext()) {
                final SVNCommitInfo info = commitsIt.next();
                final long revision = info.getNewRevision();
                errorMessageBuilder.append(revision);
                if (commitsIt.hasNext()) {
                    errorMessageBuilder.append(", ");
                }
            }
        }
        errorMessageBuilder.append("\nPlease report this failure along with the logs to ").append(Version.getInstance().getIssuesTrackerUrl());
        return new GitKitException2(errorMessageBuilder.toString());
    }

    private Set<Ref> collectPendingRefs(PushState initialState, CommitId beforeHash) {
        final Set<Ref> remainingPendingRefs = new LinkedHashSet<Ref>();
        // Processes pending refs in rounds: a ref that is resolved or translated releases its
        // dependent refs into the next round, and a ref that is neither is kept as remaining. The
        // loop stops when a round releases no further refs.
        for (Set<Ref> currentPendingRefs = new LinkedHashSet<Ref>(initialState.getPendingRefs()); !currentPendingRefs.isEmpty();) {
            final Set<Ref> newPendingRefs = new LinkedHashSet<Ref>();
            for (Ref ref : currentPendingRefs) {
                processRef(ref, remainingPendingRefs, newPendingRefs, beforeHash);
            }
            currentPendingRefs = newPendingRefs;
        }
        return remainingPendingRefs;
    }

    private void processRef(Ref ref, Set<Ref> remainingRefs, Set<Ref> newPendingRefs, CommitId beforeHash) {
        // Every pending ref is expected to be a PendingRef; any other Ref type fails with
        // ClassCastException.
        final PendingRef pendingRef = (PendingRef) ref;
        // A ref at the commit the update started from is resolved directly, without a translation
        // lookup.
        if (pendingRef.getCommit().equals(beforeHash)) {
            pendingRef.resolve();
            newPendingRefs.addAll(pendingRef.getDependentRefs());
            // The listener may be null, so each notification is guarded.
            if (listener != null) listener.onRefProcessed(pendingRef);
            return;
        }
        final Translation translation = refMapper.findTranslation(pendingRef.getCommit());
        if (translation != null) {
            pendingRef.setTranslation(translation);
            if (listener != null) listener.onRefTranslated(pendingRef, createTranslation(pendingRef.getCommit(), translation));
            newPendingRefs.addAll(pendingRef.getDependentRefs());
            return;
        }
        // Refs with neither match stay pending and are carried into the returned set.
        remainingRefs.add(pendingRef);
    }

    /**
     * Builds a Git-to-Subversion mapping event from the repository id, the translation's revision
     * number, path and branch, and the Git commit id.
     */
    private MappingEvent createTranslation(@NotNull final CommitId gitId, @NotNull final Translation translation) {
        return new MappingEvent(repository.getRepositoryInfo().getId(), SyncDirection.GIT_TO_SVN, new MappingRecord(translation.getSvnRevision().getNumber(), translation.getBranch(), gitId), translation.getSvnRevision().getPath(), translation.getBranch(), gitId);
    }
}
