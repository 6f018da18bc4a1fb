package org.tmatesoft.translator.hook2;

import org.tmatesoft.translator.hook.CommitRecord;

/**
 * Hook options that are also told each ref update a sync makes.
 */
public interface ProgressObserver {

    /**
     * Ignores the records.
     */
    ProgressObserver DEFAULT = new ProgressObserver() {
        @Override
        public void onCommitRecord(CommitRecord commitRecord) {
        }
    };

    /**
     * Called for each ref update the sync makes; DEFAULT does nothing.
     */
    void onCommitRecord(CommitRecord commitRecord);
}
