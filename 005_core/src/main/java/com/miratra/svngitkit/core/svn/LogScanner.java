/*
 * Scans Subversion history in two ways. scanChanges walks a LogQuery over a revision range, tracks
 * the last change that touches the layout, and reports copies that leave the layout; hasChanges
 * reduces this to a yes/no. The findFirstRevision methods compare two logs of the same span: one
 * read at the repository's current location, and one read at a wider range URL and filtered for
 * entries that affect a relative path. They return the first revision present in only one of the
 * two. Both searches move the SVNRepository with setLocation, so findLastRevision restores it
 * afterwards.
 */
package com.miratra.svngitkit.core.svn;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.ChangeSet;
import com.miratra.svngitkit.core.internal.CoreUtils;
import com.miratra.svngitkit.core.internal.Layout;
import com.miratra.svngitkit.core.internal.LogChange;
import com.miratra.svngitkit.core.internal.PathChange;
import com.miratra.svngitkit.core.internal.SvnLocation;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.UrlPaths;
import com.miratra.svngitkit.core.internal.options.LogOrder;
import com.miratra.svngitkit.core.internal.log.LogIterator;
import com.miratra.svngitkit.core.internal.log.LogQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class LogScanner {

    /**
     * True when scanChanges, run without a copy handler, matched at least one change, since it
     * returns -1 only when nothing matched the layout.
     */
    public static boolean hasChanges(@NotNull SvnSession session, @NotNull RepoUrl repositoryRoot, long pegRevision, long startRevision, long endRevision, @Nullable RepoUrl layoutBasePath, long layoutStartRevision, long layoutEndRevision, @NotNull Layout layout) throws GitKitException2 {
        final long lastRevision = scanChanges(session, repositoryRoot, pegRevision, startRevision, endRevision, layoutBasePath, layoutStartRevision, layoutEndRevision, layout, null);
        return lastRevision != -1;
    }

    /**
     * Returns the revision of the last change seen that matches the layout, or -1 if none does;
     * every change, matching or not, also goes to reportMatches. The layout base defaults to the
     * repository root through resolveUrl, and SVN errors raised while building the query are
     * wrapped in GitKitException2.
     */
    public static long scanChanges(@NotNull SvnSession session, @NotNull RepoUrl repositoryRoot, long pegRevision, long startRevision, long endRevision, @Nullable RepoUrl layoutBasePath, long layoutStartRevision, long layoutEndRevision, @NotNull Layout layout, @Nullable CopyHandler copyHandler) throws GitKitException2 {
        long lastMatchingRevision = -1;

        final LogQuery query;

        try {
            query = new LogQuery(
                session,
                startRevision,
                endRevision,
                RevisionUtil.resolveRevision(repositoryRoot, pegRevision),
                repositoryRoot,
                "fake-uuid",
                resolveUrl(session, layoutBasePath, repositoryRoot),
                layoutStartRevision,
                layoutEndRevision,
                LogOrder.DEFAULT,
                true
            );
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        }

        final LogIterator iterator = query.iterate();

        while (iterator.hasNext()) {
            final LogChange change = iterator.next();

            if (matchesLayout(change, layout)) {
                // Overwritten on every match, so the value kept is the revision of the last
                // matching change in iteration order.
                lastMatchingRevision = change.revision();
            }

            reportMatches(layout, change, copyHandler);
        }

        return lastMatchingRevision;
    }

    /**
     * Searches with the location's url against its targetUrl as the range. The finally block then
     * moves the repository back to url, because the search leaves it pointing at the range.
     */
    @SneakyThrows
    public static long findLastRevision(@NotNull SvnLocation location, long pegRevision) {
        final SVNRepository refRepository = location.repository();

        try {
            return findFirstRevisionInRange(refRepository, location.url().toSvnUrl(), pegRevision, location.targetUrl().toSvnUrl());
        } finally {
            try {
                refRepository.setLocation(location.url().toSvnUrl(), false);
            } catch (SVNException e) {
                throw GitKitException2.wrap(e);
            }
        }
    }

    /**
     * Returns the first revision, in ascending order, that appears in only one of two lists: the
     * non-empty log entries at the current location, and the entries at range whose changed paths
     * affect relative. Returns -1 when relative equals range or when both lists agree to the end.
     * An invalid pegRevision means the latest revision, and the repository is left pointing at
     * range.
     */
    @SneakyThrows
    public static long findFirstRevision(@NotNull SVNRepository refRepository, @NotNull SVNURL relative, long pegRevision, @Nullable SVNURL range) {
        try {
            if (range == null) {
                range = refRepository.getRepositoryRoot(true);
            }

            if (range.equals(relative)) {
                return -1;
            }

            // relativePath is relative's path below range; each changed path is compared with it
            // after its leading slash is dropped.
            final String relativePath = UrlPaths.relativize(RepoUrl.of(range), RepoUrl.of(relative));
            long last = pegRevision;

            if (!SVNRevision.isValidRevisionNumber(last)) {
                last = refRepository.getLatestRevision();
            }

            // Log of the current location from revision 0, with changed paths and strict node
            // history; its first entry gives the earliest revision, which becomes the lower bound
            // of the second log.
            final Collection<?> entries = refRepository.log(new String[] {""}, null, 0, last, true, true);
            final SVNLogEntry startLogEntry = (SVNLogEntry) entries.iterator().next();
            final long firstRevision = startLogEntry.getRevision();

            refRepository.setLocation(range, false);

            final Collection<?> revisions = refRepository.log(new String[] {""}, null, firstRevision, last, true, true);
            final Collection<SVNLogEntry> copyRevisions = new ArrayList<SVNLogEntry>(entries.size());

            for (Object item : revisions) {
                final SVNLogEntry logEntry = (SVNLogEntry) item;
                final Map<?, ?> changedPaths = logEntry.getChangedPaths();

                if (changedPaths.size() == 0) {
                    continue;
                }

                // Only the first changed path related to relativePath decides the entry, since
                // every matching branch breaks; unrelated paths fall through to the next one. An
                // exact match always counts.
                for (Object o : changedPaths.entrySet()) {
                    final Map.Entry<?, ?> changedPath = (Map.Entry<?, ?>) o;
                    String path = (String) changedPath.getKey();
                    final SVNLogEntryPath entry = (SVNLogEntryPath) changedPath.getValue();

                    if (path.startsWith("/")) {
                        path = path.substring("/".length());
                    }

                    if (path.equals(relativePath)) {
                        copyRevisions.add(logEntry);
                        break;
                    }

                    // First nesting test: an add, replace or modify that carries a copy source
                    // counts as a match. A delete empties copyRevisions, so only matches after it
                    // survive. Either way the scan of this entry ends here.
                    if (UrlPaths.isUnder(relativePath, path, true)) {
                        if ((entry.getType() == 'A' || entry.getType() == 'R' || entry.getType() == 'M') && entry.getCopyPath() != null) {
                            copyRevisions.add(logEntry);
                            break;
                        }

                        if (entry.getType() == 'D') {
                            copyRevisions.clear();
                        }

                        break;
                    }

                    // Reverse nesting test: any change of this kind counts as a match.
                    if (UrlPaths.isUnder(path, relativePath, true)) {
                        copyRevisions.add(logEntry);
                        break;
                    }
                }
            }

            // Entries with no changed paths are dropped so they cannot count as a difference,
            // because copyRevisions never holds such entries.
            final Collection<SVNLogEntry> nonEmptyRevisions = new ArrayList<SVNLogEntry>();

            for (Object revision : entries) {
                final SVNLogEntry logEntry = (SVNLogEntry) revision;

                if (logEntry.getChangedPaths().size() != 0) {
                    nonEmptyRevisions.add(logEntry);
                }
            }

            // Walk both lists in ascending order and return the first revision found in only one of them.
            boolean nextFromRevisions = true;
            boolean nextFromCopies = true;
            long revisionsEntry = -1;
            long copiesEntry = -1;
            Iterator<SVNLogEntry> revisionsIterator = nonEmptyRevisions.iterator();
            Iterator<SVNLogEntry> copiesIterator = copyRevisions.iterator();
            SVNLogEntry revisionsLogEntry = null;
            SVNLogEntry copiesLogEntry = null;
            boolean hasRevisions = false;
            boolean hasCopies = false;

            while (true) {
                if (nextFromRevisions) {
                    hasRevisions = revisionsIterator.hasNext();

                    if (hasRevisions) {
                        revisionsLogEntry = revisionsIterator.next();
                    }
                }

                if (nextFromCopies) {
                    hasCopies = copiesIterator.hasNext();

                    if (hasCopies) {
                        copiesLogEntry = copiesIterator.next();
                    }
                }

                if (!hasRevisions && !hasCopies) {
                    break;
                }

                if (!hasRevisions) {
                    revisionsEntry = -1;
                } else {
                    revisionsEntry = revisionsLogEntry.getRevision();
                }

                if (!hasCopies) {
                    copiesEntry = -1;
                } else {
                    copiesEntry = copiesLogEntry.getRevision();
                }

                long actualEntry;

                if (revisionsEntry == -1) {
                    actualEntry = copiesEntry;
                } else if (copiesEntry == -1) {
                    actualEntry = revisionsEntry;
                } else {
                    actualEntry = Math.min(revisionsEntry, copiesEntry);
                }

                // A revision found in both lists advances both iterators, while one found in only
                // one list is returned. For example, revisions 3, 5, 8 against copies 3, 5, 9
                // agree at 3 and 5; then 8 is smaller and only in the first list, so 8 is
                // returned.
                nextFromRevisions = actualEntry == revisionsEntry;
                nextFromCopies = actualEntry == copiesEntry;

                if (nextFromRevisions && !nextFromCopies) {
                    return actualEntry;
                } else if (nextFromRevisions) {
                    continue;
                } else if (nextFromCopies) {
                    return actualEntry;
                }
            }

            return -1;
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Paged form of findFirstRevision. The current location's log is read in pages of up to 1024
     * entries, each page's span is logged again at range through PathMatchCollector, and the same
     * merge walk runs on each page. A page whose lists agree to the end moves the search to the
     * next page; an empty page, or running past last, returns -1.
     */
    @SneakyThrows
    public static long findFirstRevisionInRange(@NotNull SVNRepository refRepository, @NotNull SVNURL relative, long pegRevision, @Nullable SVNURL range) {
        try {
            if (range == null) {
                range = refRepository.getRepositoryRoot(true);
            }

            if (range.equals(relative)) {
                return -1;
            }

            final String relativePath = UrlPaths.relativize(RepoUrl.of(range), RepoUrl.of(relative));
            // Saved because each page switches the repository to range, and it must switch back
            // before the next page of the original location is read.
            final SVNURL location = refRepository.getLocation();
            long last = pegRevision;

            if (!SVNRevision.isValidRevisionNumber(last)) {
                last = refRepository.getLatestRevision();
            }

            long startRevision = 0;
            long step = 1024;

            // Read the log in pages of at most 'step' entries.
            while (startRevision <= last) {
                refRepository.setLocation(location, false);

                final List<SVNLogEntry> entries = new ArrayList<SVNLogEntry>();

                refRepository.log(new String[] {""}, startRevision, last, true, true, step, new EntryCollector(entries));

                if (entries.isEmpty()) {
                    return -1;
                }

                final SVNLogEntry startLogEntry = entries.iterator().next();
                final SVNLogEntry endLogEntry = entries.get(entries.size() - 1);

                // The next page starts after the newest entry read: if a page ends at 1500, the
                // next request starts at 1501, and the loop stops once this passes last.
                startRevision = endLogEntry.getRevision() + 1;

                // Fresh for each page, so a delete seen by PathMatchCollector clears only the
                // current page's matches.
                final Collection<SVNLogEntry> copyRevisions = new ArrayList<SVNLogEntry>(entries.size());

                refRepository.setLocation(range, false);
                refRepository.log(new String[] {""}, startLogEntry.getRevision(), endLogEntry.getRevision(), true, true, new PathMatchCollector(relativePath, copyRevisions));

                final List<SVNLogEntry> nonEmptyRevisions = new ArrayList<SVNLogEntry>();

                for (SVNLogEntry logEntry : entries) {
                    if (logEntry.getChangedPaths().size() != 0) {
                        nonEmptyRevisions.add(logEntry);
                    }
                }

                // Walk both lists in ascending order and return the first revision found in only one of them.
                boolean nextFromRevisions = true;
                boolean nextFromCopies = true;
                long revisionsEntry = -1;
                long copiesEntry = -1;
                Iterator<SVNLogEntry> revisionsIterator = nonEmptyRevisions.iterator();
                Iterator<SVNLogEntry> copiesIterator = copyRevisions.iterator();
                SVNLogEntry revisionsLogEntry = null;
                SVNLogEntry copiesLogEntry = null;
                boolean hasRevisions = false;
                boolean hasCopies = false;

                while (true) {
                    if (nextFromRevisions) {
                        hasRevisions = revisionsIterator.hasNext();

                        if (hasRevisions) {
                            revisionsLogEntry = revisionsIterator.next();
                        }
                    }

                    if (nextFromCopies) {
                        hasCopies = copiesIterator.hasNext();

                        if (hasCopies) {
                            copiesLogEntry = copiesIterator.next();
                        }
                    }

                    if (!hasRevisions && !hasCopies) {
                        break;
                    }

                    if (!hasRevisions) {
                        revisionsEntry = -1;
                    } else {
                        revisionsEntry = revisionsLogEntry.getRevision();
                    }

                    if (!hasCopies) {
                        copiesEntry = -1;
                    } else {
                        copiesEntry = copiesLogEntry.getRevision();
                    }

                    long actualEntry;

                    if (revisionsEntry == -1) {
                        actualEntry = copiesEntry;
                    } else if (copiesEntry == -1) {
                        actualEntry = revisionsEntry;
                    } else {
                        actualEntry = Math.min(revisionsEntry, copiesEntry);
                    }

                    nextFromRevisions = actualEntry == revisionsEntry;
                    nextFromCopies = actualEntry == copiesEntry;

                    if (nextFromRevisions && !nextFromCopies) {
                        return actualEntry;
                    } else if (nextFromRevisions) {
                        continue;
                    } else if (nextFromCopies) {
                        return actualEntry;
                    }
                }
            }

            return -1;
        } catch (SVNException e) {
            throw GitKitException2.wrap(e);
        }
    }

    /**
     * Returns fromUrl's path below layoutBasePath, which defaults to the root of the repository
     * opened for fromUrl.
     */
    @SneakyThrows
    private static String resolveUrl(@NotNull SvnSession session, @Nullable RepoUrl layoutBasePath, @NotNull RepoUrl fromUrl) {
        final SVNRepository repository = session.open(fromUrl, true);

        if (layoutBasePath == null) {
            try {
                layoutBasePath = RepoUrl.of(repository.getRepositoryRoot(true));
            } catch (SVNException e) {
                throw GitKitException2.wrap(e);
            }
        }

        return relativePath(layoutBasePath, fromUrl);
    }

    private static String relativePath(RepoUrl layoutBasePath, RepoUrl anUrl) {
        return UrlPaths.relativize(layoutBasePath, anUrl);
    }

    /**
     * Returns true at the first changed path that lies inside the layout or is related to it,
     * checking containment before relation; a change with no paths never matches.
     */
    public static boolean matchesLayout(LogChange change, Layout layout) {
        for (String path : change.changeSet().paths()) {
            CoreUtils.logger().debug("Checking path \"" + path + "\" for changes within layout");

            if (layout.findContaining(path) != null) {
                CoreUtils.logger().debug("It is inside the layout");
                return true;
            }

            CoreUtils.logger().debug("It is not inside the layout");
            CoreUtils.logger().debug("Checking path \"" + path + "\" for changes related to the layout");

            if (layout.isRelated(path, false)) {
                CoreUtils.logger().debug("The changes are related");
                return true;
            }

            CoreUtils.logger().debug("The changes are unrelated");
        }

        return false;
    }

    /**
     * Calls the handler for each changed path copied from a source the layout can locate to a
     * destination it cannot, that is, each copy leaving the layout. Paths with no copy source,
     * copies within the layout and copies into it are skipped, and nothing happens without a
     * handler.
     */
    protected static void reportMatches(@NotNull Layout layout, @NotNull LogChange change, @Nullable CopyHandler copyHandler) {
        if (copyHandler == null) {
            return;
        }

        final ChangeSet changes = change.changeSet();

        for (String path : changes.paths()) {
            final PathChange pathChange = changes.pathChange(path);
            final String copyPath = pathChange.copyPath();

            if (copyPath == null) {
                continue;
            }

            if (layout.locate(copyPath) == null ||
                layout.locate(path) != null) {
                continue;
            }

            copyHandler.onCopy(path, change.revision(), copyPath, pathChange.copyRevision());
        }
    }
}
