package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchMappingSet;
import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.HistoryWalker;
import com.miratra.svngitkit.core.internal.LogEntry;
import com.miratra.svngitkit.core.internal.RemoteRepo;
import com.miratra.svngitkit.core.internal.Resources;
import com.miratra.svngitkit.core.internal.RevisionMap;
import com.miratra.svngitkit.core.internal.RevisionTracker;
import com.miratra.svngitkit.core.internal.SvnMapping;
import com.miratra.svngitkit.core.internal.iteration.CheckedIterator;
import com.miratra.svngitkit.core.internal.log.LogMode;
import com.miratra.svngitkit.core.model.BranchChanges;
import com.miratra.svngitkit.core.model.BranchMapping;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.CommitIndex;
import com.miratra.svngitkit.core.model.RefName;
import com.miratra.svngitkit.core.model.SvnLocation;
import com.miratra.svngitkit.core.model.TranslationSession;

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
import org.tmatesoft.translator.hook2.connection.ConnectionSettings;
import org.tmatesoft.translator.logging.LoggerFacade;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Verifies that each Subversion revision mapped to Git commits on a branch continues that branch's
 * history. Revisions whose commit does not descend from the previous revision's commit are
 * reported to the listener as problems.
 */
public class RevisionVerifier {

    private static final Date START_DATE = new GregorianCalendar(2014, 1, 13).getTime();
    /**
     * Sorted mapped revisions further apart than this start a new log range. Smaller gaps are
     * merged into one range, and the unmapped revisions inside it are skipped during iteration.
     */
    private static final long MAX_REVISION_GAP = 256;

    @NotNull
    private final AbstractRepositoryConfigurator context;
    @NotNull
    private ServerSettings listener;
    @NotNull
    private ConflictPolicy checkpoint;
    private long startRevision;
    private long endRevision;

    public RevisionVerifier(@NotNull AbstractRepositoryConfigurator context) {
        this.context = context;
        this.listener = ServerSettings.DEFAULT;
        this.checkpoint = ConflictPolicy.DEFAULT;
        // -1 in either bound means "not set". verifyBranch then takes the start from the last
        // synced revision and the end from the head revision.
        this.startRevision = -1;
        this.endRevision = -1;
    }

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
     * Calls listener start and finish around all locations. If any location throws, finish is
     * never reached.
     */
    public void verify() throws TranslatorException {
        checkLocation();

        getListener().start(getLocation());

        final ConnectionSettings connectionSettings = getContext().getConnectionSettings();
        final SvnGitSettings repositoryInfo = getContext().getSvnGitSettings();

        // The same connection settings are passed for every location. Only when they are null does
        // verifyRepository build per-location settings.
        for (TranslationLocation location : getContext().getLocations(repositoryInfo)) {
            verifyRepository(location, connectionSettings, startRevision, endRevision);
        }

        getListener().finish(getLocation());
    }

    protected void checkLocation() throws UsageException {
        // The configuration directory must be a readable file, or verification stops before the
        // listener is started.
        if (!FileUtil.isReadableFile(getConfig().getDirectory())) {
            throw UsageException.create("'%s' is not a configured location", getLocation());
        }
    }

    @SneakyThrows
    @SuppressWarnings("ThrowFromFinallyBlock")
    private void verifyRepository(TranslationLocation location, ConnectionSettings settings, long startRevision, long endRevision) {
        getCheckpoint().check();

        // Without shared settings, each location builds its own from its Git config and the
        // environment.
        final ConnectionSettings connectionSettings = settings != null
                ? settings
                : ConnectionSettings.create(getContext().getDirectory(), location.getGitConfig(), location.getLocation(),
                        getContext().getEnvironment());

        TranslationSession translator = null;
        try {
            // Authentication is passed only when settings exist; otherwise null is passed.
            translator = location.openWith(HookOptions.NO_OP, connectionSettings != null ? connectionSettings.getAuthentication() : null);
            location.configure(translator, connectionSettings);
            final GitContext git = translator.getGitContext();
            final Collection<RemoteRepo> remotes = git.getRemoteConfig().getRemotes();
            // Verification assumes exactly one remote per Git repository, and the check rejects
            // any other count. Only the first remote is used below.
            Log.checkEquals(1, remotes.size());
            final RemoteRepo remoteRepo = remotes.iterator().next();
            verifyBranch(location, location.getContext().getDirectory(), git, remoteRepo, startRevision, endRevision);
        } catch (GitKitException2 e) {
            throw TranslatorException.fromSvnGit(e);
        } catch (SVNException e) {
            throw TranslatorException.fromSvn(e);
        } finally {
            // The session is closed even when verification throws, but only if openWith succeeded.
            if (translator != null) {
                translator.close();
            }
        }
    }

    @SneakyThrows
    @SuppressWarnings("NestedTryStatement")
    private void verifyBranch(TranslationLocation location, File path, GitContext git, RemoteRepo remoteRepo, long startRevision, long endRevision) {
        getCheckpoint().check();

        final BranchMappingSet remoteRefs = remoteRepo.getBranchMappings();
        final RevisionTracker tracker = git.getTracker(remoteRepo);
        final long firstRev = SyncStatus.getLastSyncedRevision(git, tracker);
        final long headRev = tracker.getHeadRevision();

        // Example: end -1 with head 50 gives end 50. An empty repository (head -1) gives end 0.
        endRevision = endRevision == -1 ? Math.max(0, headRev) : endRevision;
        // The start is raised to at least 1 and to the last synced revision, then capped at the
        // end. Example: start -1, synced 10, end 50 gives [10:50]. Synced 60 with end 50 gives
        // [50:50].
        startRevision = Math.min(endRevision, Math.max(Math.max(1, startRevision), firstRev));

        LoggerFacade.getInstance().logFormatted("Verifying '%s', revisions [%s:%s].",
                git.getTarget().getName(), startRevision, endRevision);
        getListener().beginRange(git.getTarget().getName(), startRevision, endRevision);

        final SortedSet<Long> revisions = new TreeSet<Long>();

        //First step: collect SVN revisions correlated with commits
        for (RefName refName : git.getRefNames()) {
            getCheckpoint().check();
            for (long revision : tracker.getRevisionMap(refName).getRevisions()) {
                revisions.add(revision);
            }
        }

        // Used as the progress denominator. The division below runs only for revisions contained
        // in this set, so it is never zero there.
        final int unreadRevisions = revisions.size();
        getCheckpoint().check();

        final Collection<SVNRevisionRange> logRanges = buildRevisionRanges(revisions);

        //Second step: verify last commit of every SVN revision
        getCheckpoint().check();
        int checkedRevisions = 0;
        for (SVNRevisionRange logRange : logRanges) {
            LoggerFacade.getInstance().logFormatted("Verifying revision range [%s:%s].",
                    logRange.getStartRevision(), logRange.getEndRevision());

            // The log is read per merged range, so entries for revisions in the gaps are filtered
            // out below.
            final CheckedIterator<LogEntry, GitKitException2> lIterator =
                    tracker.log(logRange.getStartRevision().getNumber(), logRange.getEndRevision().getNumber(), firstRev, headRev,
                            LogMode.DEFAULT, true, location.getLocation().getLayout()).iterator();

            while (true) {
                getCheckpoint().check();

                final LogEntry logEntry;
                try {
                    if (!lIterator.hasNext()) {
                        break;
                    }
                    logEntry = lIterator.next();
                } catch (GitKitException2 e) {
                    // Only errors with an SVNException somewhere in the cause chain get the range
                    // and location added. Other errors propagate unchanged.
                    if (hasSvnCause(e)) {
                        throw wrapLogError(e, tracker.getSvnLocation(), logRange);
                    } else {
                        throw e;
                    }
                }

                if (!revisions.contains(logEntry.getRevision())) {
                    //Revision is not mapped to any commit
                    continue;
                }
                getListener().progress(checkedRevisions * 100 / unreadRevisions, logEntry.getRevision());
                checkedRevisions++;

                if (!BranchChanges.isBranchChange(logEntry, remoteRefs)) {
                    //Logged entry doesn't represent commits to branches
                    continue;
                }

                // Entries that touch several branches, or touch a branch path in a way that is
                // neither an add nor a modify, yield null and are skipped.
                final BranchMapping correlatedBranch = findBranch(logEntry, remoteRefs);
                if (correlatedBranch == null) {
                    //Logged entry doesn't correlate to a single branch
                    continue;
                }

                final RevisionMap revisionToCommit = tracker.getRevisionMap(correlatedBranch.getRefName());
                // If no commit is mapped at revision-1 on this branch, there is nothing to compare
                // against and the revision is not checked.
                final CommitId prevCommitHash = revisionToCommit.getCommit(logEntry.getRevision() - 1);

                if (prevCommitHash != null) {
                    // The current revision must map to a commit here, because it came from the
                    // mapped set and changed this branch.
                    final CommitId commitHash = Log.notNull(revisionToCommit.getCommit(logEntry.getRevision()));
                    RevCommit commit = null;
                    RevWalk revWalk = new RevWalk(git.getRepository());
                    // Both commits are parsed only to prove they exist. Either one missing is
                    // reported as corruption, and checking moves on to the next entry.
                    try {
                        commit = HistoryWalker.parseCommit(revWalk, commitHash.getObjectId());
                        HistoryWalker.parseCommit(revWalk, prevCommitHash.getObjectId());
                    } catch (MissingObjectException e) {
                        // Searches backwards from revision-1, but never below max(1, firstRev).
                        final long prevRevision = revisionToCommit.getPreviousRevision(logEntry.getRevision() - 1, Math.max(1, firstRev));
                        final long nextRevision = logEntry.getRevision();

                        final long conflictingRevision = pickRevision(git, correlatedBranch, prevCommitHash,
                                prevRevision, nextRevision);
                        getListener().reportProblem(new VerificationProblem(findBranchByName(location, correlatedBranch), correlatedBranch,
                                prevRevision, nextRevision, conflictingRevision, ProblemKind.SGT_1208));

                        LoggerFacade.getInstance().logException(e,
                                "Corruption near revisions [%s:%s] of '%s' branch.",
                                revisionToCommit.getPreviousRevision(logEntry.getRevision() - 1,
                                        Math.max(1, firstRev)), logEntry.getRevision(), correlatedBranch.getName());

                        continue;
                    } catch (IOException e) {
                        throw GitKitException2.wrap(e);
                    } finally {
                        Resources.release(revWalk);
                    }

                    // The same commit for both revisions means this revision did not move the
                    // branch, so there is nothing to check.
                    if (commitHash.equals(prevCommitHash)) {
                        continue;
                    }

                    // Consistent when the previous revision's commit is a direct parent of this
                    // revision's commit.
                    boolean consistent = false;
                    final RevCommit[] parents = commit.getParents();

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
                        final long prevRevision = revisionToCommit.getPreviousRevision(logEntry.getRevision() - 1, Math.max(1, firstRev));
                        //Search the history of the parents for the previous commit
                        if (parents != null && parents.length > 0) {
                            final CommitIndex commitToSvn = git.getCommitIndex();
                            final Stack<CommitId> checkStack = new Stack<CommitId>();
                            for (RevCommit parent : parents) {
                                getCheckpoint().check();

                                final CommitId parentHash = CommitId.of(parent.toObjectId());
                                final SvnMapping svnMapping = commitToSvn.getMapping(parentHash);
                                if (svnMapping != null && svnMapping.getRevision() >= prevRevision) {
                                    checkStack.push(parentHash);
                                }
                            }

                            // A separate walk is used so the pushed ancestors are parsed
                            // independently of the walk released above.
                            final RevWalk stackWalk = new RevWalk(git.getRepository());
                            try {
                                while (checkStack.size() > 0) {
                                    getCheckpoint().check();

                                    final RevCommit processedCommit = HistoryWalker.parseCommit(stackWalk, checkStack.pop().getObjectId());
                                    final RevCommit[] commitParents = processedCommit.getParents();
                                    if (commitParents != null) {
                                        for (RevCommit parent : commitParents) {
                                            getCheckpoint().check();

                                            final CommitId parentHash = CommitId.of(parent.toObjectId());
                                            final SvnMapping svnMapping = commitToSvn.getMapping(parentHash);
                                            if (svnMapping != null && svnMapping.getRevision() >= prevRevision) {
                                                if (CommitId.of(parent.getId()).equals(prevCommitHash)) {
                                                    consistent = true;
                                                    break;
                                                } else {
                                                    if (correlatedBranch.equals(svnMapping.getBranch(remoteRepo))) {
                                                        checkStack.push(parentHash);
                                                    }
                                                }
                                            }
                                        }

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

                            // An indirect ancestor match counts as consistent, and nothing is
                            // reported.
                            if (consistent) {
                                continue;
                            }
                        }

                        LoggerFacade.getInstance().logFormatted("Corruption near revisions [%s:%s] of '%s' branch.",
                                prevRevision, logEntry.getRevision(), correlatedBranch.getName());
                        final long prevRevisionLabel = revisionToCommit.getPreviousRevision(logEntry.getRevision() - 1,
                                Math.max(1, firstRev));
                        final long nextRevisionLabel = logEntry.getRevision();
                        // Blames the next revision when the previous commit is the branch's
                        // initial commit, otherwise the previous revision.
                        final long conflictingRevision = pickRevision(git, correlatedBranch, prevCommitHash,
                                prevRevisionLabel, nextRevisionLabel);

                        getListener().reportProblem(new VerificationProblem(findBranchByName(location, correlatedBranch), correlatedBranch,
                                prevRevisionLabel, nextRevisionLabel, conflictingRevision, ProblemKind.SGT_1208));
                    }
                }
            }
        }

        LoggerFacade.getInstance().logFormatted("Verification of '%s' finished.", git.getTarget().getName());
        getListener().finishBranch(path, git.getTarget().getName());
    }

    /**
     * Returns which label the problem is attributed to. When the previous commit is the branch's
     * initial commit, the break is attributed to the next revision, otherwise to the previous one.
     */
    private long pickRevision(@NotNull GitContext git, @NotNull BranchMapping branchMapping, @NotNull CommitId prevCommitHash, long prevRevisionLabel, long nextRevisionLabel) {
        final CommitId revisionInitiatedHash = git.getInitialCommit(branchMapping.getRefName());
        if (revisionInitiatedHash.equals(prevCommitHash)) {
            return nextRevisionLabel;
        } else {
            return prevRevisionLabel;
        }
    }

    @Nullable
    private BranchMapping findBranch(@NotNull LogEntry logEntry, @NotNull BranchMappingSet refs) {
        BranchMapping result = null;

        final ChangedPaths changes = logEntry.getChangedPaths();
        for (String path : changes.getPaths()) {

            BranchMapping carrierBranch = null;
            final BranchMapping ref = refs.findExact(path);
            if (ref != null) {
                //Exact match
                if (changes.get(path).isAdded()) {
                    carrierBranch = ref;
                } else if (!changes.get(path).isModified()) {
                    return null;
                }
            } else {
                //Check for parent directory
                carrierBranch = refs.findParent(path);
            }

            if (carrierBranch != null) {
                if (result == null) {
                    result = carrierBranch;
                } else {
                    // Changes spanning two different branches cannot be attributed to one branch.
                    if (!result.equals(carrierBranch)) {
                        //Multiple references affected
                        return null;
                    }
                }
            }
        }

        return result;
    }

    @NotNull
    private Collection<SVNRevisionRange> buildRevisionRanges(@NotNull SortedSet<Long> revisions) {
        final List<SVNRevisionRange> result = new ArrayList<SVNRevisionRange>();

        long startRev = -1;
        long endRev = -1;
        for (long revision : revisions) {
            if (startRev == -1) {
                startRev = revision;
            }
            if (endRev == -1) {
                endRev = revision;
            } else {
                if (revision - endRev > MAX_REVISION_GAP) {
                    result.add(new SVNRevisionRange(SVNRevision.create(startRev), SVNRevision.create(endRev)));
                    startRev = revision;
                    endRev = revision;
                } else {
                    endRev = revision;
                }
            }
        }
        // Closes the last open range; it stays unset only when the input was empty.
        if (startRev != -1 && endRev != -1) {
            result.add(new SVNRevisionRange(SVNRevision.create(startRev), SVNRevision.create(endRev)));
        }

        return result;
    }


    @Nullable
    private BranchMapping findBranchByName(@NotNull TranslationLocation location, @NotNull BranchMapping branch) {
        return location.getLocation().getBranchMapping().findByName(branch.getName());
    }

    private File getLocation() {
        return context.getDirectory();
    }

    private RepositoryInfo getConfig() {
        return getContext().getRepositoryInfo();
    }

    /**
     * The visited set stops the walk if a cause chain loops back on itself.
     */
    private static boolean hasSvnCause(Throwable e) {
        final Set<Throwable> visitedCauses = new HashSet<Throwable>();

        Throwable cause = e;
        while (cause != null && !visitedCauses.contains(cause)) {
            if (cause instanceof SVNException) {
                return true;
            }
            visitedCauses.add(cause);

            cause = cause.getCause();
        }

        return false;
    }

    private FormattedException wrapLogError(Exception e, SvnLocation location, SVNRevisionRange range) {
        return (FormattedException) FormattedException.wrap(e,
                "An error occurred while getting SVN log entries for [%s:%s] of\n" +
                        "  %s", range.getStartRevision(),
                range.getEndRevision(),
                location);
    }

}
