/*
 * Static helpers that scan a Subversion repository's directory tree and revision log. They find
 * where tracked branch layouts first appear, or where two branch filters first disagree. Both log
 * walks start at the revision already fetched for the remote, or at 1 when that is not positive,
 * and continue toward head. At the first log entry, and at later entries whose changes touch the
 * layout, collectDirectoryRefs lists the directory refs a filter recognises at that revision.
 * Repository and library errors are wrapped in TranslatorException and rethrown unchecked through
 * sneakyThrow.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RevisionFinder;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.cursor.BatchLogSource;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TranslatorException;

public class EditorFactory {
    /**
     * Reads the last revision recorded as fetched in the context's fetch state for this remote;
     * both log walks below start from it.
     */
    public static long getLatestRevision(GitSvnRepository context, FetchState remote) {
        return context.getFetchState(remote.getRemoteInfo()).getFetchedRevision();
    }

    /**
     * Depth-first walk of the tree at the given revision, returning each ref the filter reports
     * for the root or for any visited directory. Only directories that are proper ancestors of
     * some filter ref are descended into, so a branch directory is matched but its contents are
     * never listed. Example: with ref 'proj/trunk', the root lists 'proj', which is entered;
     * 'proj' then lists 'proj/trunk', which is matched but not entered.
     */
    public static Set collectDirectoryRefs(FetchState remote, long revision, BranchInfo branchFilter) {
        try {
            final Set refs = new HashSet();

            final SVNRepository repository = remote.getSvnRepository();

            final LinkedList pendingDirs = new LinkedList();
            // The empty string is the repository root; addFirst below makes the list act as a
            // stack.
            pendingDirs.add("");
            while (pendingDirs.size() > 0) {
                final String path = (String) pendingDirs.removeFirst();

                Collection entries = null;
                try {
                    entries = repository.getDir(path, revision, null, (Collection) null);
                } catch (SVNException e) {
                    // A missing root leaves entries null instead of failing, so an empty
                    // repository still reaches the root-ref check; a missing subdirectory or any
                    // other error propagates.
                    if (!"".equals(path) || e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND) {
                        throw e;
                    }
                }

                if ("".equals(path)) {
                    BranchBinding ref = branchFilter.findRefSpecForRef("");
                    if (ref != null) {
                        refs.add(ref);
                    }
                }

                if (entries != null) {
                    for (Object o : entries) {
                        SVNDirEntry entry = (SVNDirEntry) o;
                        if (entry.getKind() == SVNNodeKind.DIR) {
                            String entryPath = PathUtils.join(path, entry.getName());
                            boolean cont = isCoveredByAny(branchFilter, entryPath);

                            if (cont) {
                                pendingDirs.addFirst(entryPath);
                            }
                            BranchBinding ref = branchFilter.findRefSpecForRef(entryPath);
                            if (ref != null) {
                                refs.add(ref);
                            }
                        }
                    }
                }
            }
            return refs;
        } catch (GitKitException2 e) {
            throw sneakyThrow(TranslatorException.wrap(e));
        } catch (SVNException e) {
            throw sneakyThrow(TranslatorException.wrap(e));
        }
    }
    /**
     * Returns the first log revision, from the fetched revision onward, at which any of the given
     * roots exists as a recognised ref, or -1 when none is found. The first entry gets a full tree
     * scan because branches may already exist there. Later entries are examined only when
     * hasChangesInLayout reports a layout change, and a change under a tracked branch returns
     * without scanning.
     */
    public static long findStartRevision(GitSvnRepository context, FetchState remote, Collection allRoots) {
        final BranchInfo branchFilter = new BranchInfo(null, null, null, new ArrayList(allRoots));

        long minRevision = getLatestRevision(context, remote);
        // The log start is clamped to at least 1: a fetched revision of 0 or below gives 1, while
        // 57 stays 57.
        long latestRevision = minRevision > 0L ? minRevision : 1L;

        final EntryIterator revisions = remote.openLog(latestRevision, remote.getHeadRevision(), minRevision, remote.getHeadRevision(), IdentityResolver.DEFAULT, true, BatchLogSource.DEFAULT_BATCH_SIZE).iterate();
        boolean firstRevision = true;

        while (revisions.hasNext()) {
            final RevisionEntry revision = (RevisionEntry) revisions.next();

            if (firstRevision) {
                firstRevision = false;

                final Set actualBranchRefs = collectDirectoryRefs(remote, revision.getRevisionNumber(), branchFilter);

                if (actualBranchRefs.size() > 0) {
                    return revision.getRevisionNumber();
                }
            }

            if (RevisionFinder.hasChangesInLayout(revision, branchFilter)) {
                if (touchesTrackedPath(revision, branchFilter)) {
                    return revision.getRevisionNumber();
                }

                final Set actualBranchRefs = collectDirectoryRefs(remote, revision.getRevisionNumber(), branchFilter);
                if (actualBranchRefs.size() > 0) {
                    return revision.getRevisionNumber();
                }
            }
        }
        return -1L;
    }

    /**
     * Returns one path found in only one of the two ref sets, checking paths missing from expected
     * first, or null when the path sets match. With several differences, the one returned depends
     * on HashSet iteration order.
     */
    private static String findDifferingPath(Set actualBranchRefs, Set expectedBranchRefs) {

        Set actualPaths = new HashSet();
        for (Object actualBranchRef : actualBranchRefs) {
            actualPaths.add(((BranchBinding) actualBranchRef).getPath());
        }
        Set expectedPaths = new HashSet();
        for (Object expectedBranchRef : expectedBranchRefs) {
            expectedPaths.add(((BranchBinding) expectedBranchRef).getPath());
        }

        // The copy is needed because removeAll below mutates actualPaths, and the second check
        // must subtract the full actual set. Example: actual {a,b} and expected {b,c} leave {a}
        // and return 'a'; actual {b} and expected {b,c} reach step two, leave {c} and return 'c'.
        Set originalActualPaths = new HashSet(actualPaths);

        actualPaths.removeAll(expectedPaths);
        if (actualPaths.size() > 0) {
            return (String) actualPaths.iterator().next();
        }

        expectedPaths.removeAll(originalActualPaths);
        if (expectedPaths.size() > 0) {
            return (String) expectedPaths.iterator().next();
        }
        return null;
    }

    /**
     * Walks the log like findStartRevision but compares two filters. It returns the first path on
     * which they disagree and stores that revision in outDiffRevision[0] when the array is given.
     * It returns null and leaves the array untouched if no difference appears up to head.
     */
    public static String findFirstDifference(GitSvnRepository context, FetchState remote, BranchInfo firstFilter, BranchInfo secondFilter, long[] outDiffRevision) {
        long minRevision = getLatestRevision(context, remote);
        long latestRevision = minRevision > 0L ? minRevision : 1L;

        final EntryIterator revisions = remote.openLog(latestRevision, remote.getHeadRevision(), minRevision, remote.getHeadRevision(), IdentityResolver.DEFAULT, true, BatchLogSource.DEFAULT_BATCH_SIZE).iterate();
        boolean firstRevision = true;

        while (revisions.hasNext()) {
            final RevisionEntry revision = (RevisionEntry) revisions.next();

            if (firstRevision) {
                firstRevision = false;

                final Set actualBranchRefs = collectDirectoryRefs(remote, revision.getRevisionNumber(), firstFilter);
                final Set expectedBranchRefs = collectDirectoryRefs(remote, revision.getRevisionNumber(), secondFilter);

                final String differingPath = findDifferingPath(actualBranchRefs, expectedBranchRefs);

                if (differingPath != null) {
                    if (outDiffRevision != null) {
                        outDiffRevision[0] = revision.getRevisionNumber(); 
                    }
                    return differingPath;
                }
                // The first entry is judged only by the full tree comparison; its changed paths
                // are not examined.
                continue;
            }

            final boolean firstRevisionMatched = RevisionFinder.hasChangesInLayout(revision, firstFilter);
            final boolean secondRevisionMatched = RevisionFinder.hasChangesInLayout(revision, secondFilter);

            if (firstRevisionMatched || secondRevisionMatched) {

                // Only one filter sees a layout change, so both trees are compared at once; if
                // that finds nothing, the changed-path checks below still run.
                if (firstRevisionMatched != secondRevisionMatched) {
                    final Set actualBranchRefs = collectDirectoryRefs(remote, revision.getRevisionNumber(), firstFilter);
                    final Set expectedBranchRefs = collectDirectoryRefs(remote, revision.getRevisionNumber(), secondFilter);

                    final String differingPath = findDifferingPath(actualBranchRefs, expectedBranchRefs);

                    if (differingPath != null) {
                        if (outDiffRevision != null) {
                            outDiffRevision[0] = revision.getRevisionNumber();
                        }
                        return differingPath;
                    }
                }

                final Set changedPaths = revision.getSource().getPaths();
                boolean allChangesProcessed = true;
                // Any changed path inside a branch of either filter forces a full tree comparison;
                // otherwise each path is compared by whether each filter maps it to a branch.
                for (Object changedPath1 : changedPaths) {
                    String changedPath = (String) changedPath1;
                    boolean coveredByFirstFilter = firstFilter.containsBranchPath(changedPath, true);
                    boolean coveredBySecondFilter = secondFilter.containsBranchPath(changedPath, true);
                    if (coveredByFirstFilter || coveredBySecondFilter) {
                        allChangesProcessed = false;
                        break;
                    }
                }

                if (!allChangesProcessed) {
                    final Set actualBranchRefs = collectDirectoryRefs(remote, revision.getRevisionNumber(), firstFilter);
                    final Set expectedBranchRefs = collectDirectoryRefs(remote, revision.getRevisionNumber(), secondFilter);

                    final String differingPath = findDifferingPath(actualBranchRefs, expectedBranchRefs);

                    if (differingPath != null) {
                        if (outDiffRevision != null) {
                            outDiffRevision[0] = revision.getRevisionNumber();
                        }
                        return differingPath;
                    }
                } else {
                    for (Object changedPath2 : changedPaths) {
                        String changedPath = (String) changedPath2;

                        // Each flag is true when the filter places the path in no branch; a path
                        // placed by exactly one filter is itself returned as the difference.
                        final boolean firstBranchesResult = firstFilter.findBranchForPath(changedPath) == null;
                        final boolean secondBranchesResult = secondFilter.findBranchForPath(changedPath) == null;

                        if (firstBranchesResult != secondBranchesResult) {
                            if (outDiffRevision != null) {
                                outDiffRevision[0] = revision.getRevisionNumber();
                            }
                            return changedPath;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when any path changed in the revision belongs to a branch of the filter.
     */
    private static boolean touchesTrackedPath(RevisionEntry revision, BranchInfo branchFilter) {
        for (Object o : revision.getSource().getPaths()) {
            final String changedPath = (String) o;
            if (branchFilter.findBranchForPath(changedPath) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decides whether the directory walk descends into path: true if it is a proper ancestor of at
     * least one ref in the filter.
     */
    private static boolean isCoveredByAny(BranchInfo branchFilter, String path) {
        for (Object o : branchFilter.getAllRefs()) {
            BranchBinding ref = (BranchBinding) o;
            if (isCoveredBy(ref, path)) {
                return true;
            }
        }
        return false;
    }

    // True when path is a proper ancestor of the ref's path.
    private static boolean isCoveredBy(BranchBinding ref, String path) {
        String refPath = ref.getPath();

        int refLevel = PathUtils.countSegments(refPath);
        int targetLevel = PathUtils.countSegments(path);
        // Rejecting paths as deep as the ref or deeper keeps the loop below within the ref's
        // segment count.
        if (refLevel <= targetLevel) {
            return false;
        }

        Iterable targetPaths = PathUtils.segments(path);
        Iterable refPaths = PathUtils.segments(refPath);
        Iterator targetIterator = targetPaths.iterator();
        Iterator refIterator = refPaths.iterator();

        // Compares the path's segments with the ref's leading ones. Example: ref 'a/b/c' with path
        // 'a/b' matches both segments and gives true; path 'a/x' fails on 'x'.
        for (int i = 0; i < targetLevel; i++) {
            String targetName = (String) targetIterator.next();
            String refName = (String) refIterator.next();

            if (!PathUtils.segmentsEqual(refName, targetName)) {
                return false;
            }
        }

        return true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception escapes
        // undeclared; the RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
