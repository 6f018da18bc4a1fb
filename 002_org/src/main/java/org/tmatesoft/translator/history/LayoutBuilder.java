/*
 * Builds and stores a per-revision layout of tracked Subversion locations in a Git metadata
 * repository, one RepositoryLayout blob attached as a note under NOTES_REF to each revision commit
 * that the HistoryFetcher supplies. updateLayout can fetch first, then seeds a layout from the
 * stored origin and replays later revisions through LayoutCommitListener, which calls
 * computeLayout and storeNotes for each one and keeps a LayoutCache for copy sources. The
 * FIRST_REF and LAST_REF refs point at the first and last revision commits processed, so a later
 * run resumes from LAST_REF. An origin must already be stored through setOrigin before the first
 * updateLayout. Readers fetch a layout through getLayoutAt or getNotes.
 */
package org.tmatesoft.translator.history;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.translator.util.TranslatorException;

/*
 * refs/svn/history/layout/last -- last revision processed
 * refs/svn/history/layout/first -- first revision processed
 * refs/svn/history/layout/notes -- notes about revision layout
 * refs/svn/history/layout/origin -- blob with the layout origin
 *
 */
public class LayoutBuilder  extends GitRepositoryBase {

    private static final String LAST_REF = "refs/svn/history/layout/last";
    private static final String FIRST_REF = "refs/svn/history/layout/first";
    private static final String NOTES_REF = "refs/svn/history/layout/notes";
    private static final String ORIGIN_REF = "refs/svn/history/layout/origin";

    /**
     * Supplies revision commits, the latest fetched revision and revision replay; shutdown(true)
     * also closes it.
     */
    private final HistoryFetcher source;

    public LayoutBuilder(HistoryFetcher source, File gitMetaDirectory) {
        super(gitMetaDirectory);
        this.source = source;
    }

    /**
     * Reads the revision from the commit FIRST_REF points at; I/O failures come back wrapped in a
     * TranslatorException, as in every method here that catches IOException.
     */
    public long getFirstRevision() {
        try {
            return resolveRevision(FIRST_REF);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public long getLastRevision() {
        try {
            return resolveRevision(LAST_REF);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * The first call always passes, because existing falls back to pr. Later calls pass only with
     * an equal origin, and then the ref is rewritten to a newly written blob. A different origin
     * throws and leaves the ref unchanged.
     */
    public void setOrigin(BranchOrigin pr) {
        try {
            ObjectId existingId = resolveRef(ORIGIN_REF);

            BranchOrigin existing;
            if (existingId != null) {
                existing = CommitBlobs.readPathRevision(existingId, getRevWalk().getObjectReader());
            } else {
                existing = pr;
            }
            if (existing.equals(pr)) {
                updateRef(ORIGIN_REF, null, CommitBlobs.writePathRevision(pr, getInserter()));
            } else {
                throw TranslatorException.of("Already existing Subversion layout origin does not match the new one");
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public BranchOrigin getOrigin() {
        try {
            ObjectId id = resolveRef(ORIGIN_REF);
            if (id == null) {
                return null;
            } else {
                return CommitBlobs.readPathRevision(id, getRevWalk().getObjectReader());
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Drops the layout refs and the origin but leaves the fetcher's refs alone, because clearRefs
     * is called with false; cascade clears only the fetcher's stored location.
     */
    public void reset(boolean cascade) {
        try
        {
            clearRefs(false);
            // clear origin
            updateRef(ORIGIN_REF, null, null);
            if (cascade)
            {
                getSource().clearLocation();
            }
        }
        catch (IOException e)
        {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Leaves ORIGIN_REF in place, so a later updateLayout starts again from the same origin;
     * cascade also clears the fetcher's refs.
     */
    public void clearRefs(boolean cascade) throws TranslatorException {
        try {
            updateRef(LAST_REF, null, null);
            updateRef(FIRST_REF, null, null);
            updateRef(NOTES_REF, null, null);
            if (cascade) {
                getSource().clearRefs();
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Progress callbacks bracket the work with onPathStart and onPathEnd, and checkInterrupted
     * runs before any ref is read. Both refs move only after a walk completes and its notes are
     * flushed.
     */
    public void updateLayout(boolean fetch) {
        try {
            if (fetch) {
                getSource().fetchNewRevisions();
            }

            onPathStart(this);
            checkInterrupted();

            CommitInfo start;
            long startRev;
            long lastRev;

            // LAST_REF is absent until a run has completed, so its absence marks a first run even
            // when FIRST_REF was already written.
            final boolean firstTime = resolveRef(LAST_REF) == null;
            if (firstTime) {
                // getOrigin returns null when setOrigin was never called, and the next line then
                // dereferences it. The root layout holds the origin as its only entry, and
                // addAddedPath puts that entry into the newPaths list.
                BranchOrigin origins = getOrigin();
                RepositoryLayout root = new RepositoryLayout();
                root.addAddedPath(origins.getPathRevision());
                CommitInfo first = getSource().getRevision(origins.getRevision());
                // This return skips onPathEnd and leaves both FIRST_REF and LAST_REF unset.
                if (first == null) {
                    // no commit stored for the origin revision
                    return;
                }
                storeNotes(first, root);
                startRev = origins.getRevision();
                start = first;
                // FIRST_REF is written before the walk. If the run stops before LAST_REF is set,
                // the next run goes down the first-run branch again and rewrites FIRST_REF.
                updateRef(FIRST_REF, null, first.getCommit());
            } else {
                start = readCommit(resolveRef(LAST_REF));
                startRev = start.getRevision();
            }
            lastRev = source.getLastRevision();
            // For example, with startRev 100 and lastRev 150 the walk replays revisions 101
            // through 150.
            if (startRev < lastRev) {
                CommitInfo last = walkHistory(source, start, lastRev);
                // The identity check shows whether the listener handled at least one revision. A
                // first run writes LAST_REF even when none was handled, so the seed note is
                // flushed.
                if (last != start || firstTime) {
                    updateRef(LAST_REF, null, last.getCommit());
                    flushNoteMap(NOTES_REF, true);
                }
            } else if (firstTime) {
                // already processed all the revisions.
                updateRef(LAST_REF, null, start.getCommit());
                flushNoteMap(NOTES_REF, true);
            }
            onPathEnd(this);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public HistoryFetcher getSource() {
        return source;
    }

    /**
     * Returns null when the fetcher has no commit for the revision or that commit carries no
     * layout note.
     */
    public RepositoryLayout getLayoutAt(long version) {
        final CommitInfo commit = getSource().getRevision(version);
        if (commit == null) {
            return null;
        }
        return getNotes(commit);
    }

    /**
     * Returns the last commit the listener handled, or startCommit when none arrived.
     */
    private CommitInfo walkHistory(final HistoryFetcher source, final CommitInfo startCommit, final long end) {
        final long startRevision = startCommit.getRevision();
        // The cache holds at least 1024 layouts, or the whole range plus two. For example, start
        // 100 and end 5000 gives 4902, while start 100 and end 150 gives 1024.
        final LayoutCache cache = new LayoutCache(this, (int) Math.max(1024, end - startRevision + 2));
        // A one-element array lets the listener hand the most recently handled commit back to this
        // method.
        final CommitInfo lastCommit[] = new CommitInfo[] {startCommit};
        // The last argument is the number of revisions in the range, end minus startRevision; for
        // example, 50 for revisions 101 through 150.
        source.replayRevisions(startRevision + 1, end, -1, new LayoutCommitListener(this, startCommit, source, cache, lastCommit, startRevision, end - (startRevision + 1) + 1));
        return lastCommit[0];
    }

    /*packg*/ final RepositoryLayout computeLayout(final HistoryFetcher source, final RepositoryLayout previous, final CommitInfo svnCommit, final LayoutCache cache, final CommitInfo lastCommit) {
        // Builds a commit's layout from the previous one in two rounds. First, each location from
        // previous (both lists) that equals or lies under a path deleted or replaced in this
        // commit is recorded as deleted, stamped with lastCommit's revision or -1. Every other
        // location is carried over through addAddedPath. Second, for each changed path that has a
        // copy source, the layout at the copy revision is taken from the cache, and each of its
        // locations at or under the source is re-rooted under the copy target and added through
        // addNewPath.
        List knownAddressable = new ArrayList();
        knownAddressable.addAll(previous.getAddedPaths());
        knownAddressable.addAll(previous.getNewPaths());

        List newAddressable = new ArrayList(svnCommit.getPaths());

        RepositoryLayout currentLayout = new RepositoryLayout();
        List toRemove = new ArrayList();
        for(Iterator removed = knownAddressable.iterator(); removed.hasNext();) {
            PathRevision prevPathRev = (PathRevision) removed.next();
            boolean match = false;
            for(Iterator news = newAddressable.iterator(); news.hasNext();) {
                LogPathEntry lep = (LogPathEntry) news.next();
                // Added or modified files cannot be copy targets of tracked locations, so they are
                // queued to be dropped before the second round.
                if (lep.isFile() && !lep.isDeleted() && !lep.isReplaced()) {
                    // added or modified files are ignored in the second round
                    toRemove.add(lep);
                }
                if (!lep.isFile() && lep.isDeleted() || lep.isReplaced()) {
                    // The appended "/" keeps a sibling such as "/a/bc" from counting as lying
                    // under "/a/b".
                    if (prevPathRev.getPath().equals(lep.getPath()) || prevPathRev.getPath().startsWith(lep.getPath() + "/")) {
                        // Deleted entries are dropped from the copy round, but replaced ones stay.
                        // A replace that carries a copy source therefore both deletes the old
                        // locations and adds the copied ones.
                        if (lep.isDeleted()) {
                            toRemove.add(lep);
                        }
                        match = true;
                        currentLayout.addDeletedPath(new PathRevision(prevPathRev.getPath(), prevPathRev.getPath(), lastCommit != null ? lastCommit.getRevision() : -1));
                    }
                }
            }
            if (!match) { // not removed
                currentLayout.addAddedPath(prevPathRev);
            }
        }
        List newList = new ArrayList(newAddressable);
        // removeAll drops every occurrence of each queued entry, so an entry queued once per outer
        // iteration is still removed only once from the list.
        newList.removeAll(toRemove);
        newAddressable = newList;
        for(Iterator news = newAddressable.iterator(); news.hasNext();) {
            LogPathEntry entry = (LogPathEntry) news.next();
            String copyPath = entry.getCopyPath();
            if (copyPath == null) {
                continue;
            }
            long copyRev = entry.getCopyRevision();
            RepositoryLayout copiedFrom = cache.getLayout(copyRev);
            // When no layout is known for the copy revision, the copy adds no locations.
            if (copiedFrom == null) {
                continue;
            }
            List copiedAddressable = new ArrayList();
            copiedAddressable.addAll(copiedFrom.getAddedPaths());
            copiedAddressable.addAll(copiedFrom.getNewPaths());
            for(Iterator copiedLocations = copiedAddressable.iterator(); copiedLocations.hasNext();) {
                PathRevision location = (PathRevision) copiedLocations.next();
                String copyToPath = mapPath(location, entry);
                if (copyToPath == null) {
                    continue;
                }
                currentLayout.addNewPath(new PathRevision(copyToPath, location.getPath(), copyRev));
            }
        }
        return currentLayout;
    }

    /**
     * Rebuilds a CommitInfo from a stored commit, reading the revision and changed paths back from
     * the commit's data.
     */
    private CommitInfo readCommit(ObjectId id) throws IOException {
        RevCommit svnCommit = getRevWalk().parseCommit(id);
        long revision = CommitBlobs.getRevision(svnCommit);

        return new CommitInfo(svnCommit, revision, CommitBlobs.readChangedPaths(svnCommit, getRevWalk().getObjectReader()));
    }

    /**
     * Re-roots a location under the copy target. For example, location "/x/a/b" with a copy from
     * "/x/a" to "/y" maps to "/y/b". A location equal to the source maps to the target itself, and
     * a location outside the source gives null.
     */
    private String mapPath(PathRevision copiedLocation, LogPathEntry copySourceEntry) {
        String copySourcePath = copySourceEntry.getCopyPath();
        if (copySourcePath == null) {
            return null;
        }
        if (copiedLocation.getPath().equals(copySourcePath)) {
            return copySourceEntry.getPath();
        }
        if (copiedLocation.getPath().startsWith(copySourcePath + "/")) {
            return copySourceEntry.getPath() + copiedLocation.getPath().substring(copySourcePath.length());
        }
        return null;
    }

    /**
     * Returns null for a null commit or for a commit without a note under NOTES_REF.
     */
    public RepositoryLayout getNotes(CommitInfo svnCommit) {
        if (svnCommit == null) {
            return null;
        }
        try {
            ObjectId blob = getNote(NOTES_REF, svnCommit.getCommit());
            if (blob == null) {
                return null;
            }
            return CommitBlobs.readNodeChanges(blob, getRevWalk().getObjectReader());
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /*package*/ RepositoryLayout storeNotes(CommitInfo svnCommit, RepositoryLayout layout) {
        // Returns null and writes nothing when either argument is null. Otherwise the layout blob
        // is attached as a note, and updateLayout writes the notes out with flushNoteMap after the
        // walk.
        if (svnCommit == null || layout == null) {
            return null;
        }
        try {
            ObjectId blob = CommitBlobs.writeNodeChanges(layout, getInserter());
            setNote(NOTES_REF, svnCommit.getCommit(), blob);
            return layout;
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public SvnLocation getRepositoryInfo() {
        return getSource().getLocation();
    }

    /**
     * Closes this repository first, then the fetcher when cascade is set; close() always cascades.
     */
    public void shutdown(boolean cascade) {
        super.close();
        if (cascade) {
            source.close();
        }
    }

    @Override
    public void close() {
        shutdown(true);
    }

    // The names the 004 layout engine (history.HistoryQuery, tree.HistoryTraversal) uses.

    public HistoryFetcher getHistory() {
        return getSource();
    }

    public long getLatestRevision() {
        return getLastRevision();
    }

    public long getEarliestRevision() {
        return getFirstRevision();
    }

    public RepositoryLayout getChangeSet(long revision) {
        return getLayoutAt(revision);
    }

    public RepositoryLayout getChangeSet(CommitInfo commit) {
        return getNotes(commit);
    }
}
