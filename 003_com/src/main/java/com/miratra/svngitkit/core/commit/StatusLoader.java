/*
 * Builds a snapshot of the svn submodule records in the .gitsvnextmodules file and hands each
 * matching record to a listener. perform first calls loadStatus, which parses the work-tree copy
 * of the file unless it is missing or holds conflict markers, and parses the file's index entry
 * for each merge stage. For every record, buildStatus resolves the svn URL and, only when
 * checkStatus is set, opens the submodule repository and contacts its remote to pick a
 * SubmoduleStatus. perform then filters the snapshot's active entries by name or path and passes
 * them to the listener, and getStatus returns the latest snapshot.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.SubmoduleIterable;

import com.miratra.svngitkit.core.internal.RepoContext;

import com.miratra.svngitkit.core.internal.RefHistory;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.CommitBranchPair;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.CommitInfo;
import com.miratra.svngitkit.core.internal.RepositoryConfig;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.SvnUrl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;

/**
 * Computes statuses of svn submodules registered in the .gitsvnextmodules file
 * of a git repository. Matching entries are reported to the listener supplied
 * in {@link #setListener(CommitListener)}.
 */
public class StatusLoader extends AbstractSvnOperation {

    /**
     * Receives each matching entry in perform and defaults to CommitListener.DEFAULT until
     * setListener is called.
     */
    private CommitListener listener;
    /**
     * When false, buildStatus leaves every entry UNKNOWN without opening the submodule or
     * contacting its remote.
     */
    private boolean checkStatus;
    /**
     * Passed to RepoContext when it is first built, and to session.resolveRevision on every
     * lookup.
     */
    private boolean recursive;
    /**
     * At most one of submodulePath and submoduleName is non-null because each setter clears the
     * other; when both are null, every entry matches.
     */
    private String submodulePath;
    private String submoduleName;
    /**
     * Snapshot from the latest perform; it is null until then, and getStatus maps null to EMPTY.
     */
    private SubmoduleStatusSnapshot status;
    /**
     * Built lazily by getContext on first URL resolution and then reused, so a setRecursive call
     * after that point does not change it.
     */
    private RepoContext context;

    public StatusLoader(GitContext repository) {
        super(repository);

        this.listener = CommitListener.DEFAULT;
        this.checkStatus = false;
        this.submoduleName = null;
        this.submodulePath = null;
    }

    @Override
    protected void perform(SyncListener listener) {
        // Each run reloads from disk and replaces the previous snapshot.
        status = loadStatus(repository);

        boolean submoduleFound = false;
        // Active entries are the work-tree records, or the stage-2 (ours) index records when the
        // file is missing or conflicted.
        for (final SubmoduleEntry statusEntry : status.getActiveEntries()) {
            final CommitInfo commitRecord = statusEntry.getInfo();
            if (matchesSubmodule(commitRecord)) {
                submoduleFound = true;
                // Listener exceptions are not caught here, so a listener that throws stops the
                // remaining entries from being reported.
                this.listener.onCommit(statusEntry, commitRecord, statusEntry.getLayout());
            }
        }

        // Warns only when there were entries to search. With no filter set every entry matches, so
        // a warning needs an active filter that matched nothing.
        if (!status.getActiveEntries().isEmpty() && !submoduleFound) {
            if (submoduleName != null) {
                Log.get().warn("Couldn't find svn submodule named \"" + submoduleName + "\"");
            }

            if (submodulePath != null) {
                Log.get().warn("Couldn't find svn submodule with path \"" + submodulePath + "\"");
            }
        }
    }

    @Override
    protected void beforePerform() {
        // Passes Log.check the rule that the name and path filters are not both set.
        Log.check(submoduleName == null || submodulePath == null);
    }

    public void setListener(CommitListener listener) {
        this.listener = listener;
    }

    public void setCheckStatus(boolean check) {
        this.checkStatus = check;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setSubmoduleName(String submoduleName) {
        this.submoduleName = submoduleName;
        this.submodulePath = null;
    }

    public void setSubmodulePath(String submodulePath) {
        this.submodulePath = submodulePath;
        this.submoduleName = null;
    }

    public SubmoduleStatusSnapshot getStatus() {
        // Before the first perform this returns EMPTY, which is not conflicted and has only empty
        // lists.
        return status == null ? SubmoduleStatusSnapshot.EMPTY : status;
    }

    // getStatus and setCheckStatus under the names other callers use.

    public SubmoduleStatusSnapshot getResult() {
        return getStatus();
    }

    public void setIncludeAll(boolean check) {
        setCheckStatus(check);
    }

    /**
     * The name filter is checked before the path filter, though the setters keep only one of them
     * set, and both comparisons are exact string equality. Example: with submoduleName "ext", a
     * record named "ext" at path "lib/ext" matches; setSubmodulePath("lib/ext") would match the
     * same record by its path instead.
     */
    public boolean matchesSubmodule(CommitInfo commitRecord) {
        if (submoduleName == null && submodulePath == null) {
            return true;
        }

        if (submoduleName != null) {
            return submoduleName.equals(commitRecord.getSubmoduleName());
        }

        if (submodulePath != null) {
            return submodulePath.equals(commitRecord.getSubmodulePath());
        }

        return false;
    }

    /**
     * Call for the target Git repository to check the state of submodule.
     *
     * @param repository Target Git repository with submodules.
     * @return Snapshot for the target Git repository with submodules. It holds
     * the state of .gitsvnextmodules file and index.
     */
    private SubmoduleStatusSnapshot loadStatus(final GitContext repository) {
        // Stays null when the file is missing or conflicted; the snapshot turns null into an empty
        // list.
        List<SubmoduleEntry> workTreeStatus = null;
        boolean isConflicted = false;
        final File SubmoduleFile = repository.getRepoLocation().getExternalsFile();

        if (!SubmoduleFile.isFile()) {
            // A missing file is treated as conflicted.
            isConflicted = true;
        } else {
            final byte[] bytes = FileUtil.readAllBytes(SubmoduleFile);

            // A trivial way to detect merge conflict markers.
            isConflicted = hasConflictMarkers(bytes);
            // Conflicted content is never parsed, so the work-tree list is filled only for a file
            // without markers.
            if (!isConflicted) {
                workTreeStatus = parseSubmodules(bytes);
            }
        }

        List<SubmoduleEntry> ours = null;
        List<SubmoduleEntry> base = null;
        List<SubmoduleEntry> merged = null;
        List<SubmoduleEntry> theirs = null;
        // The index holds one entry per merge stage for the file. A normal index has a single
        // stage-0 entry; after a conflicted merge, stages 1, 2 and 3 fill base, ours and theirs
        // while merged stays null.
        for (final DirCacheEntry indexRecord : readIndexEntries(repository)) {
            // Parsed before the stage switch, so the blob is read even for an unknown stage. A
            // blob that fails to parse yields null for that stage.
            final List<SubmoduleEntry> branchBlobStatus = loadBlobSubmodules(repository, indexRecord);
            switch (indexRecord.getStage()) {
                case DirCacheEntry.STAGE_0:
                    merged = branchBlobStatus;
                    break;
                case DirCacheEntry.STAGE_1:
                    base = branchBlobStatus;
                    break;
                case DirCacheEntry.STAGE_2:
                    ours = branchBlobStatus;
                    break;
                case DirCacheEntry.STAGE_3:
                    theirs = branchBlobStatus;
                    break;
                default:
                    Log.get().warn("Unknown index stage " + indexRecord.getStage() + " for entry "
                            + indexRecord.getPathString() + " for repository at "
                            + repository.getRepoLocation().getPath());
                    break;
            }
        }

        // The argument order follows the constructor: the conflict flag, the work tree, then
        // stages 0, 1, 2 and 3.
        return new SubmoduleStatusSnapshot(isConflicted, workTreeStatus, merged, base, ours, theirs);
    }

    /**
     * Determine whether the file contains git merge-conflict markers.
     *
     * @param content file data.
     * @return If the file has git merge-conflict markers, return true,
     * otherwise return false.
     */
    @SneakyThrows
    private boolean hasConflictMarkers(final byte[] content) {
        // The reader uses the platform default charset, which is enough because the markers are
        // plain ASCII. Any line that starts with seven '<', '>' or '=' counts, even outside a real
        // conflict block.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("<<<<<<<") || line.startsWith(">>>>>>>") || line.startsWith("=======")) {
                    // Stops at the first marker line.
                    return true;
                }
            }
            return false;
        } catch (final IOException e) {
            // Read errors surface as PatternException rather than IOException.
            throw new PatternException(e);
        } finally {
            // Runs on every exit, including the early return of true.
            FileUtil.closeQuietly(reader);
        }
    }

    /**
     * Load and parse submodules from the blob referenced by an index entry.
     *
     * @param repository Repository holding the blob.
     * @param indexRecord An index entry referencing a blob.
     * @return A list of statuses parsed from the corresponding blob or null if
     * the blob cannot be parsed.
     */
    private List<SubmoduleEntry> loadBlobSubmodules(final GitContext repository, final DirCacheEntry indexRecord) {
        final CommitId blobId = Log.check(CommitId.fromNonZeroId(indexRecord.getObjectId()));
        final byte[] BlobContent = repository.readBlob(blobId);

        try {
            // Only GitKitException2 from parsing is caught. The caller stores null for that stage,
            // and the snapshot shows it as an empty list.
            return parseSubmodules(BlobContent);
        } catch (final GitKitException2 e) {
            Log.get().error("Unable to load submodules from the blob " + blobId + " for repository at "
                    + repository.getRepoLocation().getPath(), e);
            return null;
        }
    }

    private List<DirCacheEntry> readIndexEntries(final GitContext repository) {
        final org.eclipse.jgit.lib.Repository gitRepository = repository.getGitRepository();

        // A bare repository has no index, so there are no stage entries to read.
        if (repository.isBare()) {
            return Collections.emptyList();
        }

        final DirCache cache;
        try {
            // The index is read from disk on every call. A read failure is logged and treated as
            // having no entries.
            cache = DirCache.read(gitRepository.getIndexFile(), gitRepository.getFS());
        } catch (final IOException e) {
            Log.get().error("Unable to load submodules from the index for repository at "
                    + repository.getRepoLocation().getPath(), e);
            return Collections.emptyList();
        }

        // findEntry returns a negative value when the path is not in the index.
        final int fromIndex = cache.findEntry(".gitsvnextmodules");
        if (fromIndex < 0) {
            // No .gitsvnextmodules record in the index.
            return Collections.emptyList();
        }

        // nextEntry skips past all stages of the same path, so the range from fromIndex up to
        // endIndex covers every stage of .gitsvnextmodules. Example: stages 1, 2 and 3 at
        // positions 4, 5 and 6 give endIndex 7 and a list capacity of 3.
        final int endIndex = cache.nextEntry(fromIndex);
        final List<DirCacheEntry> entries = new ArrayList<>(endIndex - fromIndex);
        for (int i = fromIndex; i < endIndex; i++) {
            final DirCacheEntry entry = cache.getEntry(i);
            // Only regular and executable files are kept. A symlink or gitlink record at this path
            // is logged and skipped.
            final boolean isFile = FileMode.REGULAR_FILE.equals(entry.getFileMode());
            final boolean isExecutable = FileMode.EXECUTABLE_FILE.equals(entry.getFileMode());
            final boolean isDot = isFile || isExecutable;
            if (!isDot) {
                Log.get().warn("Index contains a record of .gitsvnextmodules with mode "
                        + entry.getFileMode().toString() + ", skipping");
                continue;
            }

            entries.add(entry);
        }
        return entries;
    }

    /**
     * Used for both the work-tree file and the index blobs, with the parent repository's
     * end-of-line policy. Parse errors propagate to the caller.
     */
    private List<SubmoduleEntry> parseSubmodules(final byte[] content) {
        final SubmoduleIterable submodules = new SubmoduleIterable();

        submodules.loadFromBytes(content, this.repository.getEolPolicy());
        return collectSubmodules(submodules);
    }

    /**
     * Keeps the record order of the file. Each record gets its status from buildStatus, which
     * contacts remotes when checkStatus is set.
     */
    private List<SubmoduleEntry> collectSubmodules(final SubmoduleIterable submodules) {
        final List<SubmoduleEntry> returnList = new ArrayList<SubmoduleEntry>();

        for (final CommitInfo commitRecord : submodules) {
            returnList.add(buildStatus(commitRecord));
        }

        return returnList;
    }

    /**
     * Resolution and status errors of type GitKitException2 become UNKNOWN entries instead of
     * propagating.
     */
    private SubmoduleEntry buildStatus(final CommitInfo commitRecord) {
        final RefSpec url;
        try {
            // resolveUrl itself returns null for an unresolvable URL. Any other GitKitException2
            // gives UNKNOWN with no URL, which SubmoduleFilter refuses to initialize.
            url = resolveUrl(commitRecord);
        } catch (final GitKitException2 e) {
            return new SubmoduleEntry(SubmoduleStatus.UNKNOWN, commitRecord, null, null, null, false, false);
        }

        // Without checkStatus the URL is still resolved and kept on the entry, but the status
        // stays UNKNOWN.
        if (!checkStatus) {
            return new SubmoduleEntry(SubmoduleStatus.UNKNOWN, commitRecord, url, null, null, false, false);
        }

        try {
            return computeStatus(commitRecord, url);
        } catch (final GitKitException2 e) {
            // Status errors are logged and the entry keeps its resolved URL, unlike the resolution
            // error above, which drops it.
            Log.get().error("An error occured while checking status of svn submodule \""
                    + commitRecord.getSubmoduleName() + "\" at " + commitRecord.getSubmodulePath(), e);
            return new SubmoduleEntry(SubmoduleStatus.UNKNOWN, commitRecord, url, null, null, false, false);
        }
    }

    /**
     * Decides the status in this order. A missing working path, an invalid repository or no remote
     * with the recorded name gives NOT_INITIALIZED; no HEAD gives NO_HEAD; a HEAD equal to the
     * expected commit gives OK. Otherwise, comparing the URL and branch with the remote chooses
     * SWITCHED or URL_MISMATCH.
     */
    private SubmoduleEntry computeStatus(CommitInfo commitRecord, RefSpec url) throws GitKitException2 {
        final File submoduleRoot = repository.getRepoLocation().getWorkingFile(
                repository.getEolPolicy().roundTrip(commitRecord.getSubmodulePath()));
        final boolean isPinned = commitRecord.isPinned();
        // A null file means the record's path could not be mapped into the work tree, so the entry
        // is reported as not initialized instead of failing.
        if (submoduleRoot == null) {
            Log.get().warn("Attepting to access to path " + commitRecord.getSubmodulePath()
                    + ", status is set to \"not initialized\"");
            return new SubmoduleEntry(SubmoduleStatus.NOT_INITIALIZED, commitRecord, url, null, null, isPinned, false);
        }

        // Closed in the finally block on every return path.
        final GitContext submoduleRepo = repository.openSubRepository(submoduleRoot);
        try {
            if (!submoduleRepo.isValidLocation()) {
                return new SubmoduleEntry(SubmoduleStatus.NOT_INITIALIZED, commitRecord, url, null, null, isPinned, false);
            }

            final RepositoryConfig defaultRemote = submoduleRepo.getRemotes().getRemote(commitRecord.getRemoteName());
            if (defaultRemote == null) {
                return new SubmoduleEntry(SubmoduleStatus.NOT_INITIALIZED, commitRecord, url, null, null, isPinned, false);
            }

            // null if there is no HEAD
            final CommitId headCommit = submoduleRepo.findRefCommit(RefSpec2.HEAD);

            // The commit expected for the recorded revision. It is computed before the HEAD check
            // so that a NO_HEAD entry still carries it, and it is null when the remote, the
            // revision or the branch cannot be resolved.
            final CommitId newHeadCommit = resolveHeadCommit(submoduleRepo, commitRecord);

            final boolean autocrlfEnabled = submoduleRepo.isAutocrlfEnabled(submoduleRepo.getLineEndingMode());

            if (headCommit == null) {
                return new SubmoduleEntry(SubmoduleStatus.NO_HEAD, commitRecord, url, null, newHeadCommit, isPinned, autocrlfEnabled);
            }

            // A null expected commit does not equal a real HEAD, so that case falls through to the
            // URL checks.
            if (headCommit.equals(newHeadCommit)) {
                return new SubmoduleEntry(SubmoduleStatus.OK, commitRecord, url, headCommit, newHeadCommit, isPinned, autocrlfEnabled);
            }

            // Without a resolved URL no comparison can run, and the entry counts as a mismatch.
            if (url == null) {
                return new SubmoduleEntry(SubmoduleStatus.URL_MISMATCH, commitRecord, url, headCommit, newHeadCommit, isPinned, autocrlfEnabled);
            }

            // Compares the record's URL and branch with those configured on the submodule's
            // remote. A match means the submodule tracks the recorded location but sits at another
            // commit.
            final boolean isUrlMatch = matchesUrls(url, commitRecord.getBranchSpec(),
                    defaultRemote.getUrl(), defaultRemote.getBranchSpec());

            if (isUrlMatch) {
                return new SubmoduleEntry(SubmoduleStatus.SWITCHED, commitRecord, url, headCommit, newHeadCommit, isPinned, autocrlfEnabled);
            } else {
                return new SubmoduleEntry(SubmoduleStatus.URL_MISMATCH, commitRecord, url, headCommit, newHeadCommit, isPinned, autocrlfEnabled);
            }
        } finally {
            submoduleRepo.close();
        }
    }

    /**
     * Unlike resolveSubmoduleUrl, this returns null on PatternException and does not append the
     * record's ref path.
     */
    private RefSpec resolveUrl(CommitInfo commitRecord) {
        final SvnUrl svnurl = commitRecord.getBaseUrl();

        try {
            return svnurl.resolve(getContext(), commitRecord.getRelativePath());
        } catch (final PatternException e) {
            return null;
        }
    }

    private RepoContext getContext() {
        if (context == null) {
            context = new RepoContext(repository, recursive);
        }

        return context;
    }

    /**
     * Returns false when any of the four values is null or the URLs point at different
     * repositories. Otherwise it is true when BranchSpec.matches holds in either direction, so
     * swapping the two URL/branch pairs gives the same result.
     */
    public static boolean matchesUrls(RefSpec parentSubmoduleUrl, BranchSpec parentSubmoduleBranch,
                                      RefSpec recordedSubmoduleUrl, BranchSpec recordedSubmoduleBranch) {
        if (parentSubmoduleBranch == null || recordedSubmoduleBranch == null) {
            return false;
        }

        if (recordedSubmoduleUrl == null || parentSubmoduleUrl == null) {
            return false;
        }

        if (!RefSpec.isSameRepository(parentSubmoduleUrl, recordedSubmoduleUrl)) {
            return false;
        }

        return BranchSpec.matches(parentSubmoduleUrl, parentSubmoduleBranch, recordedSubmoduleUrl, recordedSubmoduleBranch)
                || BranchSpec.matches(recordedSubmoduleUrl, recordedSubmoduleBranch, parentSubmoduleUrl, parentSubmoduleBranch);
    }

    /**
     * Maps the record's svn revision to a git commit in the submodule, and returns null whenever a
     * step finds nothing to work with.
     */
    private CommitId resolveHeadCommit(GitContext submoduleRepository, CommitInfo commitRecord) {
        final RefSpec url = resolveSubmoduleUrl(commitRecord);
        if (url == null) {
            return null;
        }

        final NamePrefix remoteName = commitRecord.getRemoteName();
        final RepositoryConfig defaultRemote = submoduleRepository.getRemotes().getRemote(remoteName);
        if (defaultRemote == null) {
            return null;
        }

        final SvnSession session = submoduleRepository.createRemoteSession(defaultRemote);
        // Contacts the remote for its latest revision; errors from the session are not caught in
        // this method.
        final long headRevision = session.getHeadRevision();

        // A head revision of 0 or below gives no commit.
        if (headRevision <= 0) {
            return null;
        }

        long actualRevision = -1;
        // A recorded -1 stands for the latest revision. Example: with head 120, a record at -1
        // resolves revision 120, one at 100 resolves 100, and one at 150 returns null because it
        // lies beyond the head.
        if (commitRecord.getRevision() == -1) {
            actualRevision = headRevision;
        } else {
            if (headRevision < commitRecord.getRevision()) {
                return null;
            }

            actualRevision = commitRecord.getRevision();
        }

        return resolveCommitAt(submoduleRepository, session, url, actualRevision);
    }

    private RefSpec resolveSubmoduleUrl(CommitInfo commitRecord) {
        final SvnUrl svnurl = commitRecord.getBaseUrl();
        String relativePath = commitRecord.getRelativePath();
        // Appends the record's ref path to the resolved base URL, which gives the branch URL used
        // to find the matching remote ref.
        return svnurl.resolve(getContext(), relativePath).appendPath(commitRecord.getRefPath().getPath());
    }

    /**
     * Finds the remote ref that tracks the URL, then looks up the commit for the revision in that
     * ref's revision history; a missing ref or a GitKitException2 gives null.
     */
    private CommitId resolveCommitAt(GitContext repository, SvnSession session, RefSpec actualLayout, long actualRevision) {
        final CommitBranchPair commit = repository.findRemote(actualLayout);
        if (commit == null) {
            return null;
        }

        try {
            final RefHistory revisionMap = session.resolveRevision(commit.getBranch().getRefName(), recursive);
            return revisionMap.commitAt(actualRevision);
        } catch (final GitKitException2 e) {
            return null;
        }
    }
}
