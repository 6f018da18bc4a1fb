/*
 * Checks, for each translation location of a configured repository, that the Git commits recorded
 * for Subversion revisions still form connected history. verify() checks that the config file is
 * readable, then opens a session per location and calls verifyBranch. That method gathers every
 * revision that any ref or the commit-to-revision map knows, and reads the Subversion log in
 * gap-bounded ranges. For each revision that maps to a single branch, it confirms that the commit
 * exists and descends from the branch's previous commit. Problems go to the listener as
 * VerificationProblem reports rather than as exceptions. The checkpoint's check() is called before
 * each unit of work throughout.
 */
package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.Resources;
import com.miratra.svngitkit.core.internal.CommitRange;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;
import com.miratra.svngitkit.core.internal.cursor.BatchLogSource;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.fetch.RevisionFinder;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.RepositorySession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNRevisionRange;
import org.tmatesoft.translator.cli.ServerSettings;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class RevisionVerifier {

    private static final Date START_DATE = new GregorianCalendar(2014, 1, 13).getTime();
    /**
     * Largest gap between consecutive known revisions that still shares one log range; a larger
     * gap starts a new range so unmapped stretches are not read.
     */
    private static final long MAX_REVISION_GAP = 256;

    @NotNull
    private final AbstractRepositoryConfigurator context;
    @NotNull
    private ServerSettings listener;
    /**
     * check() is called between steps of the walk.
     */
    @NotNull
    private ConflictPolicy checkpoint;
    /**
     * Both bounds default to -1; an end of -1 means the head revision, and the start is clamped in
     * verifyBranch.
     */
    private long startRevision;
    private long endRevision;

    /**
     * The listener and checkpoint start as their DEFAULT instances, so verify() works without any
     * setter being called.
     */
    public RevisionVerifier(@NotNull AbstractRepositoryConfigurator context) {
        this.context = context;
        this.listener = ServerSettings.DEFAULT;
        this.checkpoint = ConflictPolicy.DEFAULT;
        this.startRevision = -1;
        this.endRevision = -1;
    }

    /**
     * Returns this so the call can be chained; the other setters return nothing.
     */
    @NotNull
    public RevisionVerifier setListener(@NotNull ServerSettings listener) {
        this.listener = listener;

        return this;
    }

    public void setStartRevision(long startRevision) {
        this.startRevision = startRevision;
    }

    public void setEndRevision(long endRevision) {
        this.endRevision = endRevision;
    }

    @NotNull
    private ServerSettings getListener() {
        return listener;
    }

    public void setCheckpoint(@NotNull ConflictPolicy checkpoint) {
        this.checkpoint = checkpoint;
    }

    @NotNull
    private ConflictPolicy getCheckpoint() {
        return checkpoint;
    }

    @NotNull
    private AbstractRepositoryConfigurator getContext() {
        return context;
    }

    /**
     * The same sync auth provider is passed for every location; only when getSyncAuth() returns
     * null does verifyRepository build one per location. The listener's start and summarize calls
     * bracket all locations.
     */
    public void verify() throws TranslatorException {
        checkLocation();

        getListener().start(getLocation());

        final SvnAuthProvider connectionSettings = getContext().getSyncAuth();
        final SvnGitSettings repositoryInfo = getContext().getSvnGitSettings();

        for (TranslationLocation location : getContext().getLocations(repositoryInfo)) {
            verifyRepository(location, connectionSettings, startRevision, endRevision);
        }

        getListener().summarize(getLocation());
    }

    /**
     * A missing or unreadable config file is treated as a usage error, naming the directory as the
     * location.
     */
    protected void checkLocation() throws UsageException {
        if (!FileUtil.isReadableFile(getConfig().getConfigFile())) {
            throw UsageException.create("'%s' is not a configured location", getLocation());
        }
    }

    @SneakyThrows
    @SuppressWarnings("ThrowFromFinallyBlock")
    private void verifyRepository(TranslationLocation location, SvnAuthProvider settings, long startRevision, long endRevision) {
        getCheckpoint().check();

        // With no shared provider, credentials are built from this location's Git config and the
        // configurator's auth storage.
        final SvnAuthProvider connectionSettings = settings != null
                ? settings
                : SvnAuthProvider.create(getContext().getDirectory(), location.getGitConfig(), location.getLocation(),
                        getContext().getAuthStorage());

        RepositorySession translator = null;
        try {
            // The session is opened with NO_OP hook options, so verification itself triggers no
            // hook callbacks.
            translator = location.openSession(HookOptions.NO_OP, connectionSettings != null ? connectionSettings.getTunnelProvider() : null);
            location.applyRepositoryConfig(translator, connectionSettings);
            final GitSvnRepository git = translator.getContext();
            final Collection<RemoteInfo> remotes = git.getRemoteConfig().getRemotes();
            // Verification assumes exactly one remote and fails through Log.checkEquals otherwise,
            // because only the first remote's branch mapping and fetch state are used.
            Log.checkEquals(1, remotes.size());
            final RemoteInfo remoteRepo = remotes.iterator().next();
            verifyBranch(location, location.getContext().getDirectory(), git, remoteRepo, startRevision, endRevision);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // The session is closed even when verification throws, but only if openSession succeeded.
            if (translator != null) {
                translator.close();
            }
        }
    }

    /**
     * firstRev is the last synced revision and headRev is the fetch state's head; both bound the
     * log reads below.
     */
    @SneakyThrows
    @SuppressWarnings("NestedTryStatement")
    private void verifyBranch(TranslationLocation location, File path, GitSvnRepository git, RemoteInfo remoteRepo, long startRevision, long endRevision) throws SVNException {
        getCheckpoint().check();

        final BranchInfo remoteRefs = remoteRepo.getBranchMapping();
        final FetchState tracker = git.getFetchState(remoteRepo);
        final long firstRev = SyncHelper.getLastSyncedRevision(git, tracker);
        final long headRev = tracker.getHeadRevision();

        // An unset end becomes the head, or 0 if the head is negative.
        endRevision = endRevision == -1 ? Math.max(0, headRev) : endRevision;
        // The start is raised to at least 1 and at least firstRev, then capped at the end. For
        // example, start -1, firstRev 5 and end 100 give min(100, max(max(1, -1), 5)) = 5. These
        // bounds are what the log message and the listener report.
        startRevision = Math.min(endRevision, Math.max(Math.max(1, startRevision), firstRev));

        Logger2.getInstance().logFormatted("Verifying '%s', revisions [%s:%s].",
                git.getLayout().getRoot().getName(), startRevision, endRevision);
        getListener().verifying(path, startRevision, endRevision);

        // A sorted set merges duplicate revisions from the refs and from the revision map, and it
        // gives buildRevisionRanges the ascending order it needs.
        final SortedSet<Long> revisions = new TreeSet<Long>();

        //First step: collect SVN revisions correlated with commits
        for (Ref2 refName : git.listRefs()) {
            getCheckpoint().check();
            for (long revision : tracker.getCommitRange(refName).getRevisions()) {
                revisions.add(revision);
            }
        }
        // and the revisions refs/svn/map maps commits to, so that a lost revision map is noticed
        for (Metadata mapping : git.getCommitHandler().getCommitsFrom(0).values()) {
            revisions.add(mapping.getRevision());
        }

        // Total for the progress percentage; it is non-zero whenever progress is reported, since
        // only revisions from this set reach that call.
        final int unreadRevisions = revisions.size();
        getCheckpoint().check();

        final Collection<SVNRevisionRange> logRanges = buildRevisionRanges(revisions);

        //Second step: verify last commit of every SVN revision
        getCheckpoint().check();
        int checkedRevisions = 0;
        // Each range is read with its own log cursor, so a gap larger than MAX_REVISION_GAP is
        // never requested.
        for (SVNRevisionRange logRange : logRanges) {
            Logger2.getInstance().logFormatted("Verifying revision range [%s:%s].",
                    logRange.getStartRevision(), logRange.getEndRevision());

            final EntryIterator<RevisionEntry> lIterator =
                    tracker.openLog(logRange.getStartRevision().getNumber(), logRange.getEndRevision().getNumber(), firstRev, headRev,
                            IdentityResolver.DEFAULT, true, BatchLogSource.DEFAULT_BATCH_SIZE).iterate();

            while (true) {
                getCheckpoint().check();

                final RevisionEntry logEntry;
                // Only the log read sits in this try; a GitKitException2 caused by an SVNException
                // anywhere in its chain is rewrapped with the repository URL and range, and other
                // failures propagate unchanged.
                try {
                    if (!lIterator.hasNext()) {
                        break;
                    }
                    logEntry = lIterator.next();
                } catch (GitKitException2 e) {
                    if (hasSvnCause(e)) {
                        throw wrapLogError(e, tracker.getSvnUrl(), logRange);
                    } else {
                        throw e;
                    }
                }

                // The log covers whole ranges, so revisions inside a range that no commit maps to
                // are skipped here and do not count toward progress.
                if (!revisions.contains(logEntry.getRevision())) {
                    //Revision is not mapped to any commit
                    continue;
                }
                // Percentage before counting this revision; for the 3rd of 10 revisions it is 2 *
                // 100 / 10 = 20.
                getListener().progress(checkedRevisions * 100 / unreadRevisions, logEntry.getRevision());
                checkedRevisions++;

                if (!RevisionFinder.hasChangesInLayout(logEntry, remoteRefs)) {
                    //Logged entry doesn't represent commits to branches
                    continue;
                }

                // Revisions that touch several branches, or delete or replace a branch root, are
                // skipped because there is no single branch to check.
                final BranchBinding correlatedBranch = findBranch(logEntry, remoteRefs);
                if (correlatedBranch == null) {
                    //Logged entry doesn't correlate to a single branch
                    continue;
                }

                final CommitRange revisionToCommit = tracker.getCommitRange(correlatedBranch.getRefName());
                // The revision's Git counterpart is the commit its revision map names, and
                // refs/svn/map must map that commit back to Subversion.
                final CommitId revisionCommit = revisionToCommit.getCommit(logEntry.getRevision());
                if (revisionCommit == null || git.getCommitHandler().findRef(revisionCommit) == null) {
                    getListener().missingRevision(new VerificationProblem(findBranchByName(location, correlatedBranch), correlatedBranch,
                            logEntry.getRevision(), logEntry.getRevision(), logEntry.getRevision(), ProblemKind.SGT_1208));
                    continue;
                }
                // If there is no commit for the previous revision, the revision starts the branch
                // and there is nothing to link to, so the whole check below is skipped.
                final CommitId prevCommitHash = revisionToCommit.getCommit(logEntry.getRevision() - 1);

                if (prevCommitHash != null) {
                    final CommitId commitHash = Log.notNull(revisionToCommit.getCommit(logEntry.getRevision()));
                    RevCommit commit = null;
                    // Both commits are parsed only to prove that their objects exist; a missing
                    // object means the repository lost data.
                    RevWalk revWalk = new RevWalk(git.getRepository());
                    try {
                        commit = CommitBuilders.parseCommit(revWalk, commitHash.getObjectId());
                        CommitBuilders.parseCommit(revWalk, prevCommitHash.getObjectId());
                    } catch (MissingObjectException e) {
                        // The problem spans the branch's last revision before this one (searched
                        // no lower than 1 or firstRev) up to this revision.
                        final long prevRevision = revisionToCommit.lastRevisionIn(logEntry.getRevision() - 1, Math.max(1, firstRev));
                        final long nextRevision = logEntry.getRevision();

                        final long conflictingRevision = pickRevision(revisionToCommit, correlatedBranch, prevCommitHash,
                                prevRevision, nextRevision);
                        getListener().missingRevision(new VerificationProblem(findBranchByName(location, correlatedBranch), correlatedBranch,
                                prevRevision, nextRevision, conflictingRevision, ProblemKind.SGT_1208));

                        Logger2.getInstance().logExceptionFormatted(e,
                                "Corruption near revisions [%s:%s] of '%s' branch.",
                                revisionToCommit.lastRevisionIn(logEntry.getRevision() - 1,
                                        Math.max(1, firstRev)), logEntry.getRevision(), correlatedBranch.getRefName());

                        continue;
                    } catch (IOException e) {
                        // Other I/O failures abort verification instead of being reported as a
                        // problem.
                        throw GitKitException2.wrap(e);
                    } finally {
                        // The walk is released on every path, including the continue above.
                        Resources.close(revWalk);
                    }

                    // The same commit for both revisions means this revision added nothing to the
                    // branch, which is consistent.
                    if (commitHash.equals(prevCommitHash)) {
                        continue;
                    }

                    boolean consistent = false;
                    final RevCommit[] parents = commit.getParents();

                    // Fast case: the previous commit is a direct parent.
                    if (parents != null) {
                        for (RevCommit parent : parents) {
                            final CommitId parentHash = CommitId.of(parent.getId());
                            if (parentHash.equals(prevCommitHash)) {
                                consistent = true;
                                break;
                            }
                        }
                    }

                    if (!consistent) {
                        // Ancestors mapped below this revision are older than the previous commit,
                        // so the search does not go past them.
                        final long prevRevision = revisionToCommit.lastRevisionIn(logEntry.getRevision() - 1, Math.max(1, firstRev));
                        //Search the history of the parents for the previous commit
                        if (parents != null && parents.length > 0) {
                            final RevisionStore commitToSvn = git.getCommitHandler();
                            // Depth-first search from the parents toward the previous commit. The
                            // first level accepts any parent mapped at or above prevRevision;
                            // deeper levels also require svnMapping.getAuthor(remoteRepo) to equal
                            // this branch.
                            final Stack<CommitId> checkStack = new Stack<CommitId>();
                            for (RevCommit parent : parents) {
                                getCheckpoint().check();

                                final CommitId parentHash = CommitId.of(parent.toObjectId());
                                final Metadata svnMapping = commitToSvn.findRef(parentHash);
                                if (svnMapping != null && svnMapping.getRevision() >= prevRevision) {
                                    checkStack.push(parentHash);
                                }
                            }

                            final RevWalk stackWalk = new RevWalk(git.getRepository());
                            try {
                                // The stack only grows with mapped commits at or above
                                // prevRevision, which bounds the walk to the range between the two
                                // revisions.
                                while (checkStack.size() > 0) {
                                    getCheckpoint().check();

                                    final RevCommit processedCommit = CommitBuilders.parseCommit(stackWalk, checkStack.pop().getObjectId());
                                    final RevCommit[] commitParents = processedCommit.getParents();
                                    if (commitParents != null) {
                                        for (RevCommit parent : commitParents) {
                                            getCheckpoint().check();

                                            final CommitId parentHash = CommitId.of(parent.toObjectId());
                                            final Metadata svnMapping = commitToSvn.findRef(parentHash);
                                            if (svnMapping != null && svnMapping.getRevision() >= prevRevision) {
                                                if (CommitId.of(parent.getId()).equals(prevCommitHash)) {
                                                    consistent = true;
                                                    break;
                                                } else {
                                                    if (correlatedBranch.equals(svnMapping.getAuthor(remoteRepo))) {
                                                        checkStack.push(parentHash);
                                                    }
                                                }
                                            }
                                        }

                                        // The inner break only leaves the parent loop; this one
                                        // also ends the stack walk once a path is found.
                                        if (consistent) {
                                            break;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                throw GitKitException2.wrap(e);
                            } finally {
                                stackWalk.dispose();
                            }

                            // A path was found through intermediate commits, so no problem is
                            // reported.
                            if (consistent) {
                                continue;
                            }
                        }

                        Logger2.getInstance().logFormatted("Corruption near revisions [%s:%s] of '%s' branch.",
                                prevRevision, logEntry.getRevision(), correlatedBranch.getRefName());
                        // Same bounds as prevRevision above, recomputed for the report.
                        final long prevRevisionLabel = revisionToCommit.lastRevisionIn(logEntry.getRevision() - 1,
                                Math.max(1, firstRev));
                        final long nextRevisionLabel = logEntry.getRevision();
                        final long conflictingRevision = pickRevision(revisionToCommit, correlatedBranch, prevCommitHash,
                                prevRevisionLabel, nextRevisionLabel);

                        getListener().missingRevision(new VerificationProblem(findBranchByName(location, correlatedBranch), correlatedBranch,
                                prevRevisionLabel, nextRevisionLabel, conflictingRevision, ProblemKind.SGT_1208));
                    }
                }
            }
        }

        Logger2.getInstance().logFormatted("Verification of '%s' finished.", git.getLayout().getRoot().getName());
        getListener().complete(path, git.getLayout().getRoot());
    }

    /**
     * If the branch's commit at its first revision is the previous commit, the later revision is
     * blamed; otherwise the earlier one is. For example, prev 10 and next 12 give 12 when the
     * previous commit is the branch's first commit, and 10 otherwise.
     */
    private long pickRevision(@NotNull CommitRange revisionToCommit, @NotNull BranchBinding branchMapping, @NotNull CommitId prevCommitHash, long prevRevisionLabel, long nextRevisionLabel) {
        final CommitId revisionInitiatedHash = revisionToCommit.getHashAt(revisionToCommit.getFirstRevision());
        if (revisionInitiatedHash.equals(prevCommitHash)) {
            return nextRevisionLabel;
        } else {
            return prevRevisionLabel;
        }
    }

    /**
     * Returns the single branch that all changed paths belong to, or null if none does, if the
     * paths span several branches, or if a branch root path is changed in a way that is neither an
     * add nor a modify.
     */
    @Nullable
    private BranchBinding findBranch(@NotNull RevisionEntry logEntry, @NotNull BranchInfo refs) {
        BranchBinding result = null;

        final ChangedPaths changes = logEntry.getChangedPaths();
        for (String path : changes.getPaths()) {

            BranchBinding carrierBranch = null;
            final BranchBinding ref = refs.findBinding(path);
            if (ref != null) {
                //Exact match
                if (changes.get(path).isAdded()) {
                    // Adding a branch root counts as a change to that branch; a plain modification
                    // of the root path adds no candidate but does not disqualify the entry.
                    carrierBranch = ref;
                } else if (!changes.get(path).isModified()) {
                    return null;
                }
            } else {
                //Check for parent directory
                carrierBranch = refs.findEnclosingBranch(path);
            }

            // The first candidate found becomes the answer, and any later candidate must be the
            // same branch.
            if (carrierBranch != null) {
                if (result == null) {
                    result = carrierBranch;
                } else {
                    if (!result.equals(carrierBranch)) {
                        //Multiple references affected
                        return null;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Groups ascending revisions into ranges, splitting where two neighbours are more than
     * MAX_REVISION_GAP apart. For example, {1, 2, 300, 301, 900} gives [1:2], [300:301] and
     * [900:900], since 300 - 2 = 298 and 900 - 301 = 599. An empty set gives an empty list.
     */
    @NotNull
    private Collection<SVNRevisionRange> buildRevisionRanges(@NotNull SortedSet<Long> revisions) {
        final List<SVNRevisionRange> result = new ArrayList<SVNRevisionRange>();

        // -1 marks "no range open yet"; the pair is initialised from the first revision.
        long startRev = -1;
        long endRev = -1;
        for (long revision : revisions) {
            if (startRev == -1) {
                startRev = revision;
            }
            if (endRev == -1) {
                endRev = revision;
            } else {
                // A split closes the current range and opens a new one at this revision.
                if (revision - endRev > MAX_REVISION_GAP) {
                    result.add(new SVNRevisionRange(SVNRevision.create(startRev), SVNRevision.create(endRev)));
                    startRev = revision;
                    endRev = revision;
                } else {
                    endRev = revision;
                }
            }
        }
        // The last open range is only added once the loop ends.
        if (startRev != -1 && endRev != -1) {
            result.add(new SVNRevisionRange(SVNRevision.create(startRev), SVNRevision.create(endRev)));
        }

        return result;
    }


    /**
     * Looks the branch up again by ref name in the location's own layout, so the report carries
     * that location's binding; it may be null.
     */
    @Nullable
    private BranchBinding findBranchByName(@NotNull TranslationLocation location, @NotNull BranchBinding branch) {
        return location.getLocation().getLayout().findBinding(branch.getRefName());
    }

    private File getLocation() {
        return context.getDirectory();
    }

    private RepositoryInfo getConfig() {
        return getContext().getSettings();
    }

    /**
     * Walks the cause chain looking for an SVNException.
     */
    private static boolean hasSvnCause(Throwable e) {
        final Set<Throwable> visitedCauses = new HashSet<Throwable>();

        Throwable cause = e;
        // The visited set stops the walk if a cause chain loops back on itself.
        while (cause != null && !visitedCauses.contains(cause)) {
            if (cause instanceof SVNException) {
                return true;
            }
            visitedCauses.add(cause);

            cause = cause.getCause();
        }

        return false;
    }

    /**
     * The message names the log range and the repository location that failed.
     */
    private FormattedException wrapLogError(Exception e, RepositoryLocation location, SVNRevisionRange range) {
        return FormattedException.wrap(e,
                "An error occurred while getting SVN log entries for [%s:%s] of\n" +
                        "  %s", range.getStartRevision(),
                range.getEndRevision(),
                location);
    }

}
