/*
 * Callback interface with one handle overload per sync message type, plus handleError for a failed
 * end of syncing. SyncMessageDispatcher calls the overloads, and DelegatingSyncListener implements
 * them by feeding a sink.
 */
package org.tmatesoft.translator.sync;

public interface SyncListener {

    public static final SyncListener NULL_LISTENER = new NullSyncListener();

    public void handle(TryingToSync message);

    public void handle(RevisionProgress message);

    public void handle(TranslationRecord message);

    public void handle(SkippedCommit message);

    public void handle(TryingUnsyncedCommits message);

    public void handle(DoneUnsyncedCommits message);

    public void handle(DoneSyncing message);

    public void handle(SyncCompleted message);

    public void handleError(DoneSyncing message, Throwable error);
}
