package com.miratra.svngitkit.core.fetch;

public interface DiffListener {

    /**
     * Ignores the begin and end callbacks around each file change.
     */
    DiffListener NOOP = new DiffListener() {
        @Override
        public void onChangesBegin(FileChange change) {
        }

        @Override
        public void onChangesEnd(FileChange change) {
        }
    };

    void onChangesBegin(FileChange change);

    void onChangesEnd(FileChange change);

}
