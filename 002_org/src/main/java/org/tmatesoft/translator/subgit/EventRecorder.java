/*
 * Collects the events of a sync pass and forwards them to one SyncListener. begin or beginUnsynced
 * records the pass's direction and announces it, accept buffers layout changes in pendingEvents,
 * and finish, fail or finishUnsynced hand the buffer to the listener, start a new one and clear
 * the direction. Commits reported through onRefRemoved are dropped from the unsynced lists that
 * finishUnsynced and complete report. Progress, translated entries and skipped revisions are not
 * buffered but forwarded at once.
 */
package org.tmatesoft.translator.subgit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.repository.EditorSink;
import org.tmatesoft.translator.repository.RefEventListener;
import org.tmatesoft.translator.repository.UnsyncedRefHandler;
import org.tmatesoft.translator.repository.SkippedRevisionEvent;
import org.tmatesoft.translator.repository.SyncConflict;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.RepositoryEvent;
import org.tmatesoft.translator.repository.UnsyncedCommit;
import org.tmatesoft.translator.sync.DoneSyncing;
import org.tmatesoft.translator.sync.DoneUnsyncedCommits;
import org.tmatesoft.translator.sync.SkippedCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.RevisionProgress;
import org.tmatesoft.translator.sync.TranslationRecord;
import org.tmatesoft.translator.sync.TryingToSync;
import org.tmatesoft.translator.sync.TryingUnsyncedCommits;

public class EventRecorder implements UnsyncedRefHandler, RefEventListener, EditorSink {

    private final SyncListener repository;

    /**
     * Null between passes; onRange then reports SVN_TO_GIT.
     */
    private SyncDirection currentLocation = null;

    /**
     * Holds the GitLayoutChange objects added by accept; it is replaced rather than cleared after
     * each pass, so the list already inside a sent event is not emptied by this class.
     */
    private List pendingEvents = new ArrayList();
    /**
     * Starts as an immutable empty list, so complete before any registerConflicts reports no
     * commits.
     */
    private List pendingLocks = Collections.emptyList();
    /**
     * Holds UnsyncedCommit objects matched by their equals and hashCode; never cleared, so a
     * removed commit stays excluded for this recorder's lifetime.
     */
    private Set ignoredPaths = new HashSet();

    public EventRecorder(SyncListener repository) {
        this.repository = repository;
    }

    public void begin(SyncDirection location) {
        this.currentLocation = location;
        repository.handle(new TryingToSync(currentLocation));
    }

    public void finish(SyncDirection location) {
        repository.handle(new DoneSyncing(location, pendingEvents));
        pendingEvents = new ArrayList();
        currentLocation = null;
    }

    public void fail(SyncDirection location, Throwable error) {
        // Same payload as finish, but delivered through handleError together with the cause.
        repository.handleError(new DoneSyncing(location, pendingEvents), error);
        pendingEvents = new ArrayList();
        currentLocation = null;
    }

    /**
     * The locks go only into the start event; complete works from what registerConflicts stored.
     */
    public void beginUnsynced(SyncDirection location, List locks) {
        this.currentLocation = location;
        repository.handle(new TryingUnsyncedCommits(currentLocation, locks));
    }

    public void finishUnsynced(SyncDirection location, List unsynced) {
        repository.handle(new DoneUnsyncedCommits(location, pendingEvents, filterIgnored(unsynced)));
        pendingEvents = new ArrayList();
        currentLocation = null;
    }

    public void complete() {
        // Runs over whatever locks were set last; commits ignored after registerConflicts are still
        // filtered out here.
        List unsyncedEvents = collectUnsynced(pendingLocks);
        repository.handle(new SyncCompleted(unsyncedEvents));
        // pendingLocks and ignoredPaths are kept, so calling complete twice reports the same
        // conflicts again.
        currentLocation = null;
    }

    // Gathers the commits of all conflicts, leaving out the ignored ones.
    private List collectUnsynced(List locks) {
        if (locks.isEmpty()) {
            return Collections.emptyList();
        }

        List events = new ArrayList();
        for (Iterator it = locks.iterator(); it.hasNext();) {
            // Each lock must be a SyncConflict and each ref an UnsyncedCommit, or the cast throws
            // ClassCastException.
            SyncConflict lock = (SyncConflict) it.next();
            for (Iterator jt = lock.getRefs().iterator(); jt.hasNext();) {
                UnsyncedCommit commit = (UnsyncedCommit) jt.next();
                if (!ignoredPaths.contains(commit)) {
                    events.add(commit);
                }
            }
        }
        return events;
    }

    /**
     * Copies the unsynced commits not in ignoredPaths; an empty input gives an immutable empty
     * list.
     */
    private List filterIgnored(List unsynced) {
        if (unsynced.isEmpty()) {
            return Collections.emptyList();
        }

        List events = new ArrayList();
        for (Iterator it = unsynced.iterator(); it.hasNext();) {
            UnsyncedCommit commit = (UnsyncedCommit) it.next();
            if (!ignoredPaths.contains(commit)) {
                events.add(commit);
            }
        }
        return events;
    }

    @Override
    public void registerConflicts(List pendingLocks) {
        // Keeps the caller's list by reference, so later changes to it show in complete; a null
        // list makes complete fail on isEmpty.
        this.pendingLocks = pendingLocks;
    }

    @Override
    public void onRefRemoved(UnsyncedCommit commit) {
        // Only marks the commit; lists already sent to the listener are unchanged.
        ignoredPaths.add(commit);
    }

    @Override
    public void accept(GitLayoutChange change) {
        pendingEvents.add(change);
    }

    @Override
    public void onRange(long revision, long headRevision) {
        SyncDirection location = currentLocation == null
                ? SyncDirection.SVN_TO_GIT
                : currentLocation;
        repository.handle(new RevisionProgress(location, revision, headRevision));
    }

    @Override
    public void onEntry(RepositoryEvent event) {
        repository.handle(TranslationRecord.fromResult(event));
    }

    @Override
    public void onEvent(SkippedRevisionEvent event) {
        repository.handle(SkippedCommit.of(event));
    }

}
