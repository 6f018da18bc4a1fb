/*
 * Searches SVN history for revisions related to a branch layout, and for the revision where a
 * path's history and the repository root's history diverge. findMatchingRevision streams log
 * entries through a BatchLogSource, keeps the last one touching the layout and reports copies out
 * of layout refs to a CopyListener. findOriginRevision and its batched, cancellable twin read a
 * path's strict history and the root's history over the same span, filter both, and merge them by
 * revision until one log has a revision the other lacks. findRevisionInRepository runs the
 * cancellable search for a FetchState and restores the repository location afterwards.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.CancellationChecker;
import com.miratra.svngitkit.core.internal.ChangedPath;
import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.SvnConnector;
import com.miratra.svngitkit.core.internal.cursor.BatchLogSource;
import com.miratra.svngitkit.core.internal.cursor.PushbackIterator;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class RevisionFinder {

    public static boolean hasMatchingRevision(@NotNull SvnConnector svnConnector, @NotNull RepositoryLocation root, long revision, long start,
                                              long end, @Nullable RepositoryLocation base, long bulkStart, long bulkEnd,
                                              @NotNull BranchInfo branchInfo,
                                              int batchSize) throws GitKitException2 {
        // No copy listener is passed, so only the result matters: true when some entry touched the
        // layout.
        long result = findMatchingRevision(svnConnector, root, revision, start, end, base, bulkStart, bulkEnd, branchInfo, null, batchSize);
        return result != -1;
    }

    public static long findMatchingRevision(@NotNull SvnConnector svnConnector, @NotNull RepositoryLocation root, long revision, long start,
                                            long end, @Nullable RepositoryLocation base, long bulkStart, long bulkEnd,
                                            @NotNull BranchInfo layout,
                                            @Nullable CopyListener copyListener,
                                            int batchSize) throws GitKitException2 {
        long result = -1;
        try {
            // Reads log entries between start and end for the root at the given revision. The path
            // passed is base relative to root, and resolveRelativePath uses the repository root
            // when base is null.
            final BatchLogSource source = new BatchLogSource(svnConnector,
                start,
                end,
                RepositoryTarget.atRevision(root, revision),
                root,
                "fake-uuid",
                resolveRelativePath(svnConnector, base, root),
                bulkStart,
                bulkEnd,
                IdentityResolver.DEFAULT,
                true,
                batchSize);

            final PushbackIterator iterator = source.openBuffered();

            while (iterator.hasNext()) {
                RevisionEntry entry = (RevisionEntry) iterator.next();

                // Each match overwrites result, so the value returned is the revision of the last
                // matching entry in iteration order, or -1 if none matched.
                if(hasChangesInLayout(entry, layout)) {
                    result = entry.getRevisionNumber();
                }

                // Copies are reported for every entry, whether it matched the layout or not.
                reportMatchingPaths(layout, entry, copyListener);
            }
        } catch (Exception sve) {
            throw GitKitException2.wrap(sve);
        }
        return result;
    }

    @SneakyThrows
    public static long findRevisionInRepository(@NotNull FetchState fetchState, long revision, int batchSize, @NotNull CommitOption commitOption) {
        long startRevision;

        SVNRepository svnRepository = fetchState.openRepository();

        // SVNKit consults this canceller during repository operations, in addition to the explicit
        // onEnd checks inside the search.
        svnRepository.setCanceller(new CancellationChecker(commitOption));

        try {
            // The repository opened from fetchState is expected to sit at the fetch URL, because
            // the cancellable search reads the path's own history from the repository's location
            // on entry.
            startRevision =
                findOriginRevisionCancellable(svnRepository,
                    fetchState.getUrl().toSvnUrl(),
                    revision,
                    fetchState.getRoot().toSvnUrl(),
                    batchSize,
                    commitOption);

        } finally {
            try {
                // The search leaves the repository at the root URL; this moves it back to the
                // fetch URL even when the search throws.
                svnRepository.setLocation(fetchState.getUrl().toSvnUrl(), false);
            } catch (SVNException sve) {
                throw GitKitException2.wrap(sve);
            }
        }
        return startRevision;
    }

    @SneakyThrows
    public static long findOriginRevision(@NotNull SVNRepository svnRepository, @NotNull SVNURL url, long revision,
                                          @Nullable SVNURL rootUrl) {
        long startRevision;

        try {
            // A null root is looked up from the server; the true argument forces a connection.
            if (rootUrl == null) {
                rootUrl = svnRepository.getRepositoryRoot(true);
            }

            // A URL that is the root itself has no separate origin, so -1 is returned.
            if (rootUrl.equals(url)) {
                return -1;
            }

            // relpath is later compared with log keys after their leading slash is stripped.
            String relpath = PathUtils.relativePath(RepositoryLocation.wrap(rootUrl), RepositoryLocation.wrap(url));
            // An invalid revision number such as -1 means the latest revision.
            if (!SVNRevision.isValidRevisionNumber(revision)) {
                revision = svnRepository.getLatestRevision();
            }

            final Collection<SVNLogEntry> macroLog;
            final Collection<SVNLogEntry> microLog;

            // Strict-node history of the current location from 0 up to revision, with changed
            // paths. Start below end gives oldest first, so the first entry holds the earliest
            // revision of this path's own history.
            macroLog = svnRepository.log(new String[] {""}, null, 0, revision, true, true);
            final SVNLogEntry firstMacroEntry = macroLog.iterator().next();

            // The root log starts at that earliest revision, so both logs cover the same span;
            // this call also leaves the repository at rootUrl.
            svnRepository.setLocation(rootUrl, false);
            microLog = svnRepository.log(new String[] {""}, null, firstMacroEntry.getRevision(), revision, true, true);

            Collection<SVNLogEntry> filteredMicroLog = new ArrayList<>(macroLog.size());
            // Only the first changed path that passes one of three tests decides, since each
            // branch breaks out, so the map's iteration order matters. An exact match with relpath
            // keeps the entry. If isAncestorPath(relpath, key) holds, an A, R or M with a copy
            // source keeps it, and a D drops everything kept so far. For example, entries kept at
            // 4 and 7 are lost when revision 9 has such a D, and collection restarts after 9. If
            // isAncestorPath(key, relpath) holds, the entry is kept.
            for (SVNLogEntry entry : microLog) {
                final Map<String, SVNLogEntryPath> changedPaths = entry.getChangedPaths();
                if (changedPaths.size() == 0) {
                    continue;
                }

                for (Map.Entry<String, SVNLogEntryPath> pathEntry : changedPaths.entrySet()) {
                    String key = pathEntry.getKey();
                    SVNLogEntryPath value = pathEntry.getValue();

                    if (key.startsWith("/")) {
                        key = key.substring("/".length());
                    }

                    if (key.equals(relpath)) {
                        filteredMicroLog.add(entry);
                        break;
                    }
                    if (PathUtils.isAncestorPath(relpath, key, true)) {
                        if ((value.getType() == 'A' || value.getType() == 'R' || value.getType() == 'M') && value.getCopyPath() != null
                        ) {
                            filteredMicroLog.add(entry);
                        } else if (value.getType() == 'D') {
                            filteredMicroLog.clear();
                        }
                        break;
                    }
                    if (PathUtils.isAncestorPath(key, relpath, true)) {
                        filteredMicroLog.add(entry);
                        break;
                    }
                }
            }

            // Entries of the path's own log without changed paths are dropped, so they cannot
            // count as a revision the root log lacks.
            Collection<SVNLogEntry> filteredMacroLog = new ArrayList<>();
            for (SVNLogEntry entry : macroLog) {
                if (entry.getChangedPaths().size() != 0) {
                    filteredMacroLog.add(entry);
                }
            }

            // Walk both logs in revision order until a revision is found that only one of them contains
            {
                boolean macroShallAdvance = true;
                boolean microShallAdvance = true;
                long macroRevision = -1;
                long microRevision = -1;
                Iterator<SVNLogEntry> macroIt = filteredMacroLog.iterator();
                Iterator<SVNLogEntry> microIt = filteredMicroLog.iterator();
                boolean macroHasEntry = false;
                boolean microHasEntry = false;
                SVNLogEntry macroEntry = null;
                SVNLogEntry microEntry = null;

                while (true) {
                    if (macroShallAdvance) {
                        macroHasEntry = macroIt.hasNext();
                        if (macroHasEntry) {
                            macroEntry = macroIt.next();
                        }
                    }
                    if (microShallAdvance) {
                        microHasEntry = microIt.hasNext();
                        if (microHasEntry) {
                            microEntry = microIt.next();
                        }
                    }
                    // Both logs ran out with every revision shared, so no divergence exists.
                    if (!macroHasEntry && !microHasEntry) {
                        return -1;
                    }

                    macroRevision = macroHasEntry ? macroEntry.getRevision() : -1;
                    microRevision = microHasEntry ? microEntry.getRevision() : -1;

                    // The smaller current revision is the candidate, and each side whose current
                    // entry holds it advances next round. Example: own log 5, 9, 12 and root log
                    // 5, 9, 10 agree at 5 and 9; then 12 against 10 gives 10, held only by the
                    // root log, which is returned.
                    if (macroRevision == -1) {
                        startRevision = microRevision;
                    } else if (microRevision == -1) {
                        startRevision = macroRevision;
                    } else {
                        startRevision = Math.min(macroRevision, microRevision);
                    }

                    macroShallAdvance = startRevision == macroRevision;
                    microShallAdvance = startRevision == microRevision;

                    // The walk continues while both sides hold the candidate and ends at the first
                    // revision only one side holds. An exhausted log reads -1, so the other log's
                    // current revision is taken and returned.
                    if (macroShallAdvance && !microShallAdvance) {
                        break;
                    } else if (!macroShallAdvance && microShallAdvance) {
                        break;
                    }
                }
            }
        } catch (SVNException sve) {
            throw GitKitException2.wrap(sve);
        }

        return startRevision;
    }

    /**
     * Batched, cancellable form of findOriginRevision. Each pass takes up to batchSize entries of
     * the current location's strict history, oldest first up to revision, and compares them with
     * the root's history over the same span. Returns -1 when url is the root, when a batch is
     * empty, or when microStart passes revision. The repository is left at rootUrl.
     */
    @SneakyThrows
    public static long findOriginRevisionCancellable(
        @NotNull final SVNRepository svnRepository,
        @NotNull final SVNURL url,
        long revision,
        @Nullable SVNURL rootUrl,
        int batchSize,
        @NotNull final CommitOption commitOption) {
        // Stays -1 unless the merge finds a revision present in only one log.
        long startRevision = -1;

        try {
            // onEnd serves as a cancellation checkpoint here and throughout; checkCancelled shows
            // it can throw CancelledException.
            commitOption.onEnd();

            if (rootUrl == null) {
                rootUrl = svnRepository.getRepositoryRoot(true);
            }

            if (rootUrl.equals(url)) {
                return -1;
            }

            final String relpath = PathUtils.relativePath(RepositoryLocation.wrap(rootUrl), RepositoryLocation.wrap(url));
            if (!SVNRevision.isValidRevisionNumber(revision)) {
                revision = svnRepository.getLatestRevision();
            }

            // Lower bound of the next batch of the path's own history; it moves just past the
            // newest revision of each batch read.
            long microStart = 0;

            // The path's own history is read from the repository's location on entry, not from
            // url, which only supplies relpath. Each pass moves back here because the root query
            // moves the repository away.
            final SVNURL originSvnUrl = svnRepository.getLocation();

            while (true) {
                commitOption.onEnd();

                if (microStart > revision) {
                    break;
                }

                svnRepository.setLocation(originSvnUrl, false);

                final LinkedList<SVNLogEntry> macroLogRev = new LinkedList<>();
                // Start is below end, so entries arrive oldest first; addLast leaves the list
                // ascending.
                svnRepository.log(
                    new String[] {""},
                    microStart,
                    revision,
                    true,
                    true,
                    batchSize,
                    new ISVNLogEntryHandler() {
                        @Override
                        public void handleLogEntry(SVNLogEntry entry) throws SVNException {
                            checkCancelled(commitOption);

                            macroLogRev.addLast(entry);
                        }
                    });

                if (macroLogRev.isEmpty()) {
                    return -1;
                }

                // The list is ascending, so macroEntryHigh holds the batch's oldest revision and
                // macroEntryLow its newest. Example: a batch of 3, 8 and 15 sets microStart to 16
                // and reads the root log from 3 to 15.
                final SVNLogEntry macroEntryHigh = macroLogRev.iterator().next();
                final SVNLogEntry macroEntryLow = macroLogRev.get(macroLogRev.size() - 1);
                microStart = macroEntryLow.getRevision() + 1;

                final LinkedList<SVNLogEntry> microLogRev = new LinkedList<>();

                commitOption.onEnd();
                svnRepository.setLocation(rootUrl, false);

                commitOption.onEnd();
                // There is no limit here: the whole root history between the batch's oldest and
                // newest revision is read, oldest first. addLast again yields ascending order,
                // and the path filter is the same as in findOriginRevision.
                svnRepository.log(
                    new String[] {""},
                    macroEntryHigh.getRevision(),
                    macroEntryLow.getRevision(),
                    true,
                    true,
                    new ISVNLogEntryHandler() {
                        @Override
                        public void handleLogEntry(SVNLogEntry entry) throws SVNException {
                            // Applies the same first-match path tests as findOriginRevision; a D
                            // on a path passing isAncestorPath(relpath, key) empties the list for
                            // this batch only.
                            checkCancelled(commitOption);

                            final Map<String, SVNLogEntryPath> changedPaths = entry.getChangedPaths();
                            if (changedPaths.size() == 0) {
                                return;
                            }

                            for (Map.Entry<String, SVNLogEntryPath> pathEntry : changedPaths.entrySet()) {
                                String key = pathEntry.getKey();
                                SVNLogEntryPath value = pathEntry.getValue();

                                if (key.startsWith("/")) {
                                    key = key.substring("/".length());
                                }

                                if (key.equals(relpath)) {
                                    microLogRev.addLast(entry);
                                    break;
                                }
                                if (PathUtils.isAncestorPath(relpath, key, true)) {
                                    if ((value.getType() == 'A' || value.getType() == 'R' || value.getType() == 'M') && value.getCopyPath() != null) {
                                        microLogRev.addLast(entry);
                                    } else if (value.getType() == 'D') {
                                        microLogRev.clear();
                                    }
                                    break;
                                }
                                if (PathUtils.isAncestorPath(key, relpath, true)) {
                                    microLogRev.addLast(entry);
                                    break;
                                }
                            }
                        }
                    }
                );

                // Entries without changed paths are left out, so they cannot be taken for a
                // revision the root log lacks.
                final List<SVNLogEntry> macroLogRevFiltered = new ArrayList<>();
                for (SVNLogEntry entry : macroLogRev) {
                    commitOption.onEnd();

                    if (entry.getChangedPaths().size() != 0) {
                        macroLogRevFiltered.add(entry);
                    }
                }

                // Walk both logs in revision order until a revision is found that only one of them contains
                {
                    boolean macroShallAdvance = true;
                    boolean microShallAdvance = true;
                    long macroRevision = -1;
                    long microRevision = -1;
                    Iterator<SVNLogEntry> macroIt = macroLogRevFiltered.iterator();
                    Iterator<SVNLogEntry> microIt = microLogRev.iterator();
                    boolean macroHasEntry = false;
                    boolean microHasEntry = false;
                    SVNLogEntry macroEntry = null;
                    SVNLogEntry microEntry = null;

                    while (true) {
                        commitOption.onEnd();

                        if (macroShallAdvance) {
                            macroHasEntry = macroIt.hasNext();
                            if (macroHasEntry) {
                                macroEntry = macroIt.next();
                            }
                        }
                        if (microShallAdvance) {
                            microHasEntry = microIt.hasNext();
                            if (microHasEntry) {
                                microEntry = microIt.next();
                            }
                        }
                        // Unlike findOriginRevision, running out of both logs ends only this
                        // batch; the outer loop then reads the next batch from microStart.
                        if (!macroHasEntry && !microHasEntry) {
                            break;
                        }

                        macroRevision = macroHasEntry ? macroEntry.getRevision() : -1;
                        microRevision = microHasEntry ? microEntry.getRevision() : -1;

                        if (macroRevision == -1) {
                            startRevision = microRevision;
                        } else if (microRevision == -1) {
                            startRevision = macroRevision;
                        } else {
                            startRevision = Math.min(macroRevision, microRevision);
                        }

                        // The first revision held by one side only is returned at once. Each batch
                        // builds fresh lists, so a clear in one batch does not affect entries of
                        // later batches.
                        macroShallAdvance = startRevision == macroRevision;
                        microShallAdvance = startRevision == microRevision;

                        if (macroShallAdvance && !microShallAdvance) {
                            return startRevision;
                        } else if (!macroShallAdvance && microShallAdvance) {
                            return startRevision;
                        }
                    }
                }
            }
        } catch (SVNException sve) {
            throw GitKitException2.wrap(sve);
        }

        return -1;
    }

    /**
     * Turns a CancelledException from onEnd into an SVNCancelException with code CANCELLED,
     * keeping it as the cause, so cancellation leaves the log handlers as the SVNException type
     * their method declares.
     */
    static void checkCancelled(@NotNull final CommitOption commitOption) throws SVNCancelException {
        try {
            commitOption.onEnd();
        } catch (CancelledException ce) {
            final SVNErrorMessage cancelled = SVNErrorMessage.create(SVNErrorCode.CANCELLED);
            throw new SVNCancelException(cancelled, ce);
        }
    }

    @SneakyThrows
    private static String resolveRelativePath(
        @NotNull SvnConnector svnConnector,
        @Nullable RepositoryLocation base,
        @NotNull RepositoryLocation location) {
        final SVNRepository repository;

        // The repository opened at location is used only for the root lookup when base is null.
        repository = svnConnector.openRepository(location, true);

        if (base == null) {

            try {
                base = RepositoryLocation.wrap(repository.getRepositoryRoot(true));
            } catch (SVNException sve) {
                throw GitKitException2.wrap(sve);
            }
        }

        return relativePathBetween(base, location);
    }

    private static String relativePathBetween(RepositoryLocation base, RepositoryLocation absolute) {
        return PathUtils.relativePath(base, absolute);
    }

    /**
     * Returns <code>true</code> if revision's entry has paths that match
     * layout, <code>false</code> otherwise.
     */
    public static boolean hasChangesInLayout(RevisionEntry revisionEntry, BranchInfo layout) {
        // Each changed path is tried in turn. The first one the layout maps to a branch, or that
        // containsBranchPath(path, false) accepts, gives true; an entry with no paths gives false.
        for (String path : revisionEntry.getSource().getPaths()) {
            Log.getLogger().debug("Checking path \"" + path + "\" for changes within layout");
            if (layout.findBranchForPath(path) != null) {
                Log.getLogger().debug("It is inside the layout");
                return true;
            }
            Log.getLogger().debug("It is not inside the layout");

            Log.getLogger().debug("Checking path \"" + path + "\" for changes related to the layout");
            if (layout.containsBranchPath(path, false)) {
                Log.getLogger().debug("The changes are related");
                return true;
            }
            Log.getLogger().debug("The changes are unrelated");
        }

        return false;
    }

    protected static void reportMatchingPaths(@NotNull BranchInfo layout,
                                              @NotNull RevisionEntry entry,
                                              @Nullable CopyListener copyListener) {

        // Without a listener there is nothing to report, so the path walk is skipped.
        if (copyListener == null) {
            return;
        }
        ChangedPaths paths = entry.getSource();

        for (String path : paths.getPaths()) {
            ChangedPath value = paths.getEntry(path);
            String copyFromPath = value.getCopyFromPath();

            if (copyFromPath == null) {
                continue;
            }

            // Reported copies are those whose source has a ref spec in the layout and whose
            // destination does not. Example: a copy from a path with a ref spec to one without
            // calls onCopy with the destination, this entry's revision, the source and its
            // revision. A copy between two ref-spec paths is skipped.
            if (layout.findRefSpecForRef(copyFromPath) == null) {
                continue;
            }

            if (layout.findRefSpecForRef(path) != null) {
                continue;
            }

            copyListener.onCopy(path, entry.getRevisionNumber(), copyFromPath, value.getCopyFromRevision());
        }
    }
}
