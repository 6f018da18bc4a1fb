/*
 * Keeps a local copy of Subversion history as Git commits reachable from refs under
 * refs/svn/history, next to a stored repository location. fetchNewRevisions asks the server for
 * its latest revision, has CommitWriter turn the log entries from the last stored revision up to
 * that one into a temporary chain, then copyCommits relinks that chain in reverse parent order
 * onto the stored history. Descending walks follow parents from LAST_REF, and ascending walks
 * start at FIRST_REF and follow notes under ASCENDING_REF that point from each commit to the next.
 * The location is cached in memory until close or clearLocation.
 */
package org.tmatesoft.translator.history;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

public class HistoryFetcher extends GitRepositoryBase {

    /**
     * Tip of the stored chain; descending walks start here and getLastRevision reads its revision.
     */
    public static final String LAST_REF = "refs/svn/history/last";
    /**
     * Points at the first commit of the latest fetch, whose revision is compared with the server's
     * latest at the start of the next fetch.
     */
    public static final String LAST_KNOWN_REF = "refs/svn/history/last-known";
    /**
     * Parentless root of the stored chain, set only when copying onto empty history; ascending
     * walks start here.
     */
    public static final String FIRST_REF = "refs/svn/history/first";
    public static final String LOCATION_REF = "refs/svn/history/location";
    /**
     * Notes here map a stored commit to the commit copied right after it, the forward link that
     * parent pointers do not give.
     */
    private static final String ASCENDING_REF = "refs/svn/history/ascending";

    private final RepositoryProvider repositoryFactory;

    /**
     * Cached location; null means it has not been read yet or none is stored.
     */
    private SvnLocation location;

    public HistoryFetcher(RepositoryProvider repositoryFactory, File repositoryDir) {
        super(repositoryDir);
        this.repositoryFactory = repositoryFactory;
    }

    public long getLastRevision() throws TranslatorException {
        try {
            return resolveRevision(LAST_REF);
        } catch (IOException ex) {
            throw TranslatorException.wrap(ex);
        }
    }

    public long getFirstRevision() throws TranslatorException {
        try {
            return resolveRevision(FIRST_REF);
        } catch (IOException ex) {
            throw TranslatorException.wrap(ex);
        }
    }

    public SvnLocation getLocation() throws TranslatorException {
        // LOCATION_REF is read only while nothing is cached, so a change written through another
        // instance is not seen until close.
        if (location == null) {
            try {
                ObjectId locationId = resolveRef(LOCATION_REF);
                if (locationId != null) {
                    location = CommitBlobs.readLocation(locationId, getRevWalk().getObjectReader());
                }
            } catch (IOException ex) {
                throw TranslatorException.wrap(ex);
            }
        }
        return location;
    }

    public void setLocation(SvnLocation newLocation) throws TranslatorException {
        SvnLocation oldLocation;
        try {
            ObjectId locationId = resolveRef(LOCATION_REF);
            if (locationId != null) {
                oldLocation = CommitBlobs.readLocation(locationId, getRevWalk().getObjectReader());
            } else {
                // With nothing stored, the new location is compared with itself and always
                // accepted.
                oldLocation = newLocation;
            }
            if (!oldLocation.equals(newLocation)) {
                // Locations that differ only in other fields are accepted and overwrite the stored
                // one; a different path or uuid is refused.
                if (!oldLocation.getPath().equals(newLocation.getPath()) || !oldLocation.getUuid().equals(newLocation.getUuid())) {
                    throw TranslatorException.of("Already existing Subversion location does not match the new one");
                }
            }
            updateRef(LOCATION_REF, null, CommitBlobs.writeLocation(newLocation, getInserter()));
            location = newLocation;
        } catch (IOException ex) {
            throw TranslatorException.wrap(ex);
        }
    }

    public void clearLocation() throws TranslatorException {
        try {
            // The four history refs are reset too, so a later fetch starts from an empty history.
            clearRefs();
            updateRef(LOCATION_REF, null, null);
            location = null;
        } catch (IOException ex) {
            throw TranslatorException.wrap(ex);
        }
    }

    public void clearRefs() throws TranslatorException {
        try {
            updateRef(LAST_REF, null, null);
            updateRef(LAST_KNOWN_REF, null, null);
            updateRef(FIRST_REF, null, null);
            updateRef(ASCENDING_REF, null, null);
        } catch (IOException ex) {
            throw TranslatorException.wrap(ex);
        }
    }

    @Override
    public void close() {
        super.close();
        // Dropping the cache makes the next getLocation read LOCATION_REF again.
        location = null;
    }

    public void fetchNewRevisions() throws TranslatorException, FormattedException {
        // Cleanup runs first, so a failing cleaner aborts before any network call.
        cleanup();
        long top = getLatestRemoteRevision();
        try {
            onSyncStart(this);
            long lastKnown = resolveRevision(LAST_KNOWN_REF);
            // An unchanged server top means the previous fetch already covered everything.
            if (lastKnown == top) {
                onSyncSkipped(this);
                return;
            }
            long lastRevision = getLastRevision();
            // A negative last revision means no stored history, so the log is read from revision
            // 0; otherwise the range starts at the last stored revision itself.
            long base = lastRevision >= 0 ? lastRevision : 0;
            CommitWriter writer = new CommitWriter(this, top, base);
            replayLog(top, base, writer);

            onSyncSkipped(this);
            onBeforeReplay(this);

            ObjectId lastId = resolveRef(LAST_REF);
            // Nothing is relinked when the writer produced no commits.
            if (writer.getLastCommitId() != null) {
                RevCommit newTip = getRevWalk().parseCommit(writer.getLastCommitId());
                RevCommit oldTip = lastId == null ? null : getRevWalk().parseCommit(lastId);
                // the oldest fetched revision repeats the known last one, so copying starts after it
                boolean treeUnchanged = oldTip != null ? (oldTip.getTree().equals(newTip.getTree())) : true;
                // When the old tip's tree differs from the writer's last commit, nothing is copied
                // and LAST_REF stays where it was.
                if (treeUnchanged) {
                    // Onto empty history the whole chain is copied, starting from the writer's
                    // last commit.
                    RevCommit copyFrom = oldTip == null ? newTip : (newTip.getParentCount() > 0 ? newTip.getParent(0) : null);
                    if (copyFrom != null) {
                        copyCommits(lastId, copyFrom, writer.getCommitCount());
                    }
                }
            }

            if (writer.getFirstCommitId() != null) {
                // Recording the first id lets the next call compare its revision with the server's
                // latest.
                updateRef(LAST_KNOWN_REF, null, writer.getFirstCommitId());
            }
            onSyncEnd(this);
        } catch (IOException ex) {
            throw TranslatorException.wrap(ex);
        }
    }

    /**
     * Walks source and its first parents and inserts a copy of each, whose parent is the previous
     * copy, so the order is reversed. Example: writer chain A<-B<-C with source C and previous P
     * gives P<-C'<-B'<-A', notes P->C', C'->B' and B'->A', and LAST_REF moves from P to A'.
     */
    private void copyCommits(ObjectId previous, ObjectId source, long count) throws IOException, FormattedException {
        RevCommit current = getRevWalk().parseCommit(source);
        ObjectId result = null;
        ObjectId parent = previous;
        // One builder serves every copy; setParentId replaces the earlier parent, and only the
        // first copy onto empty history has none.
        CommitBuilder builder = new CommitBuilder();
        long i = 1;
        while (current != null) {
            cleanup();
            builder.setAuthor(current.getAuthorIdent());
            builder.setCommitter(current.getCommitterIdent());
            builder.setMessage(current.getFullMessage());
            builder.setTreeId(current.getTree());
            if (parent != null) {
                builder.setParentId(parent);
            }
            ObjectId inserted = getInserter().insert(builder);
            if (parent != null) {
                // The note is keyed by the parent so the ascending walk can step from it to this
                // copy.
                setNote(ASCENDING_REF, parent, inserted, true);
            } else {
                // Reached only for the first copy when previous is null; that copy becomes
                // FIRST_REF.
                result = inserted;
            }
            parent = inserted;
            if (current.getParentCount() > 0) {
                current = getRevWalk().parseCommit(current.getParent(0));
            } else {
                current = null;
            }
            // Reports i copies done against count, the number of commits the writer inserted.
            onRevisionRange(this, i, count);
            i++;
        }
        if (result != null) {
            updateRef(FIRST_REF, null, result);
        }
        // If nothing was copied, parent still equals previous and no notes or refs are written.
        if (parent != previous) {
            flushNoteMap(ASCENDING_REF, true);
            updateRef(LAST_REF, previous, parent);
        }
    }

    public CommitInfo getRevision(long revision) throws TranslatorException {
        // The walk runs from revision down to 0 with a limit of one, so it returns the nearest
        // stored revision at or below the one asked for: with 5, 8 and 12 stored, asking for 10
        // skips 12 and returns 8. The slot stays null when nothing matches.
        CommitInfo[] result = new CommitInfo[1];
        replayRevisions(revision, 0, 1, new SingleResultHandler(this, result));
        return result[0];
    }

    public void replayRevisions(long top, long bottom, long maxCount, RevisionHandler handler) throws TranslatorException {
        if (handler == null) {
            return;
        }
        // A null handler or a negative bound ends the call without visiting anything.
        if (top < 0 || bottom < 0) {
            return;
        }
        try {
            // top at or above bottom gives a descending walk; a smaller top gives an ascending
            // walk over top..bottom.
            if (top >= bottom) {
                replayDescending(top, bottom, maxCount, handler);
            } else {
                replayAscending(top, bottom, maxCount, handler);
            }
        } catch (IOException ex) {
            throw TranslatorException.wrap(ex);
        }
    }

    private void replayAscending(long top, long bottom, long maxCount, RevisionHandler handler) throws IOException {
        Ref firstRef = getRepository().findRef(FIRST_REF);
        Ref lastRef = getRepository().findRef(LAST_REF);
        if (firstRef == null || lastRef == null) {
            return;
        }
        
        RevCommit current = getRevWalk().parseCommit(firstRef.getObjectId());
        // A negative maxCount never reaches zero, so it sets no limit.
        while (current != null && maxCount != 0) {
            long revision = CommitBlobs.getRevision(current);
            // Here top is the lower bound and bottom the upper; commits below top are passed over,
            // and the first one above bottom ends the walk.
            if (revision >= top && revision <= bottom) {
                CommitInfo commitInfo = new CommitInfo(current, revision, CommitBlobs.readChangedPaths(current, getRevWalk().getObjectReader()));
                try {
                    handler.handle(commitInfo);
                    maxCount--;
                } catch (FormattedException ex) {
                    break;
                }
            } else if (revision > bottom) {
                break;
            }
            // Stopping at LAST_REF keeps the walk from following notes past the stored tip.
            if (maxCount == 0 || current.getId().equals(lastRef.getObjectId())) {
                break;
            }
            ObjectId nextId = getNote(ASCENDING_REF, current.getId(), true);
            if (nextId != null) {
                current = getRevWalk().parseCommit(nextId);
            } else {
                current = null;
            }
        }
        removeNoteMap(ASCENDING_REF);
    }

    private void replayDescending(long top, long bottom, long maxCount, RevisionHandler handler) throws IOException {
        Ref lastRef = getRepository().findRef(LAST_REF);
        Ref firstRef = getRepository().findRef(FIRST_REF);
        if (lastRef == null || firstRef == null) {
            return;
        }
        RevCommit current = getRevWalk().parseCommit(lastRef.getObjectId());
        while (current != null && maxCount != 0) {
            long revision = CommitBlobs.getRevision(current);
            if (revision <= top && revision >= bottom) {
                CommitInfo commitInfo = new CommitInfo(current, revision, CommitBlobs.readChangedPaths(current, getRevWalk().getObjectReader()));
                try {
                    handler.handle(commitInfo);
                    maxCount--;
                } catch (FormattedException ex) {
                    break;
                }
            } else if (revision < bottom) {
                break;
            }
            // FIRST_REF is the root, so the walk stops there even if parents continue.
            if (maxCount == 0 || current.getId().equals(firstRef.getObjectId())) {
                break;
            }
            current = current.getParentCount() > 0 ? getRevWalk().parseCommit(current.getParent(0).getId()) : null;
        }
    }

    private void replayLog(long top, long bottom, ISVNLogEntryHandler handler) throws TranslatorException {
        LogCopyTracker logCopyTracker = new LogCopyTracker(getLocation(), handler, repositoryFactory);
        logCopyTracker.fetchHistory(top, bottom);
    }

    private long getLatestRemoteRevision() throws TranslatorException {
        long latest;
        SVNRepository svnRepository = null;
        try {
            svnRepository = repositoryFactory.openRepository(getLocation().getFullUrl());
            latest = svnRepository.getLatestRevision();
        } catch (SVNException ex) {
            throw TranslatorException.wrap(ex);
        } finally {
            // The session is closed whether or not reading the revision failed.
            if (svnRepository != null) {
                svnRepository.closeSession();
            }
        }
        return latest;
    }

    static SVNLogEntry createEmptyLogEntry(long revision) {
        // Placeholder entry with no changed paths, an empty author and message, and the current
        // time.
        return new SVNLogEntry(new HashMap<String, Object>(), revision, "", new Date(), "");
    }

    /**
     * replayRevisions under the name the 004 layout engine calls it by.
     */
    public void walkHistory(long top, long bottom, long maxCount, RevisionHandler handler) throws TranslatorException {
        replayRevisions(top, bottom, maxCount, handler);
    }
}
