/*
 * Follows the history of one Subversion location backwards through repository log entries, newest
 * first, and hands each entry to a delegate handler. When a tracked directory, or one of its
 * ancestors, turns out to have been added or replaced, tracking moves to its copy source from the
 * copy-from revision onward. Every directory copy seen in an entry records its source as pending.
 * If the walk reaches a copy-from revision whose sources are not yet covered, the handler throws
 * StopLogWalkException, and fetchHistory reruns the log from that revision with those sources
 * included.
 */
package org.tmatesoft.translator.history;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.layout.generator.PathTree;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

public class LogCopyTracker implements ISVNLogEntryHandler {

    /**
     * Holds the repository root URL and the starting path; fetchHistory opens its session at the
     * full URL.
     */
    private final SvnLocation location;
    private final RepositoryProvider repositoryProvider;


    private final ISVNLogEntryHandler delegate;
    /**
     * Holds the paths the log currently follows; it starts with the location's own path.
     */
    private final Collection trackedLocations;

    /**
     * Both maps sort their keys in reverse, so the first key is the highest revision.
     */
    private final Map pendingCopies; // copy-from revision -> Collection<PathTree>
    private final Map copySourcesByRevision; // copy-from revision -> sources of copies over tracked locations

    /**
     * Holds the revision of the last entry handed to the delegate; fetchHistory sets it to start
     * before walking.
     */
    private long lastRevision = -1;

    public LogCopyTracker(SvnLocation location, ISVNLogEntryHandler delegate, RepositoryProvider repositoryProvider) {
        this.location = location;
        this.repositoryProvider = repositoryProvider;
        this.delegate = delegate;
        this.trackedLocations = new HashSet();
        pendingCopies = new TreeMap(Collections.reverseOrder());
        copySourcesByRevision = new TreeMap(Collections.reverseOrder());

        trackedLocations.add(new PathTree(location.getPath()));
    }

    @Override
    public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
        // Tracking of copy sources begins at the copy-from revision. For example, if tracked "/t"
        // is added in r50 as a copy of "/o"@40, entry r50 removes "/t" and stores "/o" under 40.
        // "/o" is then tracked from the first entry whose revision is at most 40.
        long sourcesRev = firstRevision(copySourcesByRevision);
        if (sourcesRev >= 0 && sourcesRev >= logEntry.getRevision()) {
            Collection copySources = (Collection) copySourcesByRevision.remove(new Long(sourcesRev));
            Log.getInstance().logFormatted("  log locations present since r%s: %s", sourcesRev, copySources);
            for (Iterator paths = copySources.iterator(); paths.hasNext();) {
                PathTree copySource = (PathTree) paths.next();
                trackedLocations.add(copySource);
            }
        }

        long copiedRev = firstRevision(pendingCopies);
        // Only the highest pending revision is checked here. A source already covered by a tracked
        // path is cleared; otherwise the walk stops so fetchHistory can restart the log with that
        // source included.
        if (copiedRev >= 0 && copiedRev >= logEntry.getRevision()) {
            Collection copied = (Collection) pendingCopies.get(new Long(copiedRev));
            if (allLocationsPresent(copied, trackedLocations)) {
                pendingCopies.remove(new Long(copiedRev));
            } else {
                throw new StopLogWalkException();
            }
        }

        for (Iterator logPaths = logEntry.getChangedPaths().values().iterator(); logPaths.hasNext();) {
            SVNLogEntryPath logPath = (SVNLogEntryPath) logPaths.next();
            // Only directories that were added or replaced can end a tracked location's history.
            if (logPath.getKind() == SVNNodeKind.FILE || (logPath.getType() != 'A' && logPath.getType() != 'R')) {
                continue;
            }
            PathTree path = new PathTree(logPath.getPath());
            Collection movedLocations = new HashSet();
            for (Iterator tracked = trackedLocations.iterator(); tracked.hasNext();) {
                PathTree trackedLoc = (PathTree) tracked.next();
                // The added path is the tracked location or one of its ancestors, so the location
                // did not exist there before this revision.
                if (path.equals(trackedLoc) || path.covers(trackedLoc)) {
                    movedLocations.add(trackedLoc);
                }
            }
            if (!movedLocations.isEmpty()) {
                Log.getInstance().logFormatted("  log locations no longer present (before r%s): %s", logEntry.getRevision(), movedLocations);
                trackedLocations.removeAll(movedLocations);
                if (logPath.getCopyPath() != null) {
                    addLocation(copySourcesByRevision,
                            new PathTree(logPath.getCopyPath()), logPath.getCopyRevision());
                }
            }
        }

        // Every directory copy is recorded, whether or not it touches a tracked location.
        for (Iterator copied = logEntry.getChangedPaths().values().iterator(); copied.hasNext();) {
            SVNLogEntryPath logPath = (SVNLogEntryPath) copied.next();
            if (logPath.getKind() == SVNNodeKind.FILE || logPath.getCopyPath() == null) {
                continue;
            }
            addLocation(pendingCopies, new PathTree(logPath.getCopyPath()), logPath.getCopyRevision());
        }

        // The delegate sees the entry only after tracking is updated. lastRevision changes only
        // after the delegate returns, so a failure in the delegate leaves it at the previous
        // entry.
        delegate.handleLogEntry(logEntry);
        lastRevision = logEntry.getRevision();
    }

    private void addLocation(Map locationsByRevision, PathTree path, long revision) {
        if (!locationsByRevision.containsKey(revision)) {
            locationsByRevision.put(revision, new HashSet());
        }
        ((Collection) locationsByRevision.get(revision)).add(path);
    }

    /**
     * Returns the highest revision key because of the reverse ordering, or -1 when the map is
     * empty.
     */
    private long firstRevision(Map locationsByRevision) {
        return locationsByRevision.isEmpty()
           ? -1
           : ((Long) locationsByRevision.keySet().iterator().next()).longValue();
    }

    /**
     * Walks downwards from start to end, so start is expected to be the larger revision. Each pass
     * runs one log. The loop ends when nothing is left to track, when lastRevision reaches end, or
     * when a log finishes with no pending copies.
     */
    public void fetchHistory(final long start, final long end) {
        lastRevision = start;
        SVNRepository repository = null;
        try
        {
            while ((!trackedLocations.isEmpty() || !pendingCopies.isEmpty()) && lastRevision > end) {

                // Each pass follows the tracked paths plus the sources pending at the highest copy
                // revision. The log begins at that revision when one exists, otherwise at
                // lastRevision.
                Collection paths = new HashSet(trackedLocations);
                long revision = firstRevision(pendingCopies);

                Collection pathsDirect = new HashSet();
                if (revision >= 0) {
                    Log.getInstance().logFormatted("  last tracked copy revision: r%s", revision);
                    Log.getInstance().logFormatted("  in-copied paths: %s", pendingCopies.get(new Long(revision)));
                    paths.addAll((Collection) pendingCopies.remove(new Long(revision)));
                }

                // The merged set replaces trackedLocations, so the handler matches entries against
                // everything this log is following.
                repository = prepareRepository(repository, paths, pathsDirect);
                trackedLocations.clear();
                trackedLocations.addAll(paths);

                try {
                    StringBuffer sb = new StringBuffer();
                    for(Iterator ii = pathsDirect.iterator(); ii.hasNext();) {
                        sb.append(" ");
                        sb.append(ii.next());
                    }
                    Log.getInstance().logFormatted(
                            "  log -v -r%s:%s %s%s",
                            new Long(revision >= 0 ? revision : lastRevision),
                            new Long(end),
                            repository.getLocation(),
                            sb.toString());
                    // Changed paths must be discovered because handleLogEntry reads them.
                    // pathsDirect is filled only when several paths share the session location.
                    repository.log(pathsDirect.isEmpty() ? null : (String[]) pathsDirect.toArray(new String[pathsDirect.size()]), revision >= 0 ? revision : lastRevision, end, true, false, -1, false, null, this);
                    // A log that ran to end with no copies left to follow has nothing more to give.
                    if (pendingCopies.isEmpty()) {
                        break;
                    }
                } catch (StopLogWalkException nobetter) {
                    // the handler stopped the walk until pending copies are tracked
                } catch (SVNCancelException e) {
                    // A cancel caused by StopLogWalkException counts as the same stop. Any other
                    // cancel reaches the outer handler, which rethrows a FormattedException cause
                    // as it is.
                    if (e.getCause() instanceof StopLogWalkException == false) {
                        throw e;
                    }
                } catch (SVNException svne) {
                    // A not-found error ends the walk quietly only if the session path does not
                    // exist at start. The delegate gets one empty entry for start when
                    // lastRevision still equals start.
                    if (isNotFound(svne) && repository.checkPath("", start) == SVNNodeKind.NONE) {
                        Log.getInstance().logFormatted("  log root location missing ('%s')", repository.getLocation());
                        if (lastRevision == start) {
                            delegate.handleLogEntry(emptyLogEntry(start));
                        }
                        return; // finish
                    } else {
                        throw svne;
                    }
                }
                if (lastRevision >= 0) {
                    Log.getInstance().logFormatted("  revisions fetched down to r%s", lastRevision);
                }
            }
        }
        catch (SVNCancelException e)
        {
            if (e.getCause() instanceof FormattedException) {
                throw (FormattedException) e.getCause();
            } 
            
            throw TranslatorException.wrap(e);            
        }
        catch (SVNException svne)
        {
            throw TranslatorException.wrap(svne);
        }
        finally
        {
            // A single session is reused across passes and closed however the walk ends.
            if (repository != null)
            {
                repository.closeSession();
            }
        }
    }

    /**
     * Opens the session on the first call and moves it on later ones. A single path becomes the
     * session location and leaves pathsDirect empty. Several paths are condensed: the session
     * moves to the returned common path, and each remaining entry becomes a relative log target
     * with any leading "/" removed.
     */
    private SVNRepository prepareRepository(SVNRepository repository, Collection paths, Collection pathsDirect) throws SVNException {
        if (repository == null) {
            repository = repositoryProvider.openRepository(location.getFullUrl());
        }
        if (paths.size() == 1) {
            PathTree basePath = (PathTree) paths.iterator().next();

            repository.setLocation(location.getUrl().appendPath(basePath.toString(), false), false);
        } else {
            String path[] = new String[paths.size()];
            int pi = 0;
            for(Iterator ii = paths.iterator(); ii.hasNext(); pi++) {
                path[pi] = ii.next().toString();
            }
            Collection entries = new HashSet();
            String commonPath = SVNPathUtil.condencePaths(path, entries, true);
            for(Iterator it = entries.iterator(); it.hasNext();) {
                String p = (String) it.next();
                pathsDirect.add(p.startsWith("/") ? p.substring(1) : p);
            }
            repository.setLocation(location.getUrl().appendPath(commonPath, false), false);
        }
        return repository;
    }

    /**
     * Builds an entry for the given revision with no changed paths, empty author and message
     * strings, and the current time as its date.
     */
    private static SVNLogEntry emptyLogEntry(long revision) {
        return new SVNLogEntry(new HashMap(), revision, "", new Date(), "");
    }

    private static boolean isNotFound(SVNException svne) {
        return svne.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND;
    }

    /**
     * Returns true when each path equals, or is covered by, some path in all; an empty first
     * collection gives true.
     */
    private static boolean allLocationsPresent(Collection invisible, Collection all) {
        for (Iterator ii = invisible.iterator(); ii.hasNext();) {
            PathTree path = (PathTree) ii.next();
            if (!containsLocation(path, all)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsLocation(PathTree what, Collection all) {
        for (Iterator ii = all.iterator(); ii.hasNext();) {
            PathTree allPathFromList = (PathTree) ii.next();
            if(allPathFromList.equals(what) || allPathFromList.covers(what)) {
                return true;
            }
        }
        return false;
    }
}
