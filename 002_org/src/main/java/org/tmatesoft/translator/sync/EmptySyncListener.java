/*
 * SyncListener whose every callback, handleError included, has an empty body, so any message or
 * error passed to it is dropped.
 */
package org.tmatesoft.translator.sync;

public class EmptySyncListener implements SyncListener {

    @Override
    public void handle(TryingToSync message) {

    }

    @Override
    public void handle(RevisionProgress message) {

    }

    @Override
    public void handle(TranslationRecord message) {

    }

    @Override
    public void handle(SkippedCommit message) {

    }

    @Override
    public void handle(TryingUnsyncedCommits message) {

    }

    @Override
    public void handle(DoneUnsyncedCommits message) {

    }

    @Override
    public void handle(DoneSyncing message) {

    }

    @Override
    public void handle(SyncCompleted message) {

    }

    /**
     * Errors reported at the end of syncing are dropped as well.
     */
    @Override
    public void handleError(DoneSyncing message, Throwable error) {

    }

}
