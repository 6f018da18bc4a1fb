package com.miratra.svngitkit.core.fetch;

public interface CommitOption {

    /**
     * Ignores every callback. Use it where no per-range or per-node reaction is needed.
     */
    CommitOption NOOP = new CommitOption() {
        @Override
        public void onRange(long start, long end) {
        }

        @Override
        public void onEntry(long revision, String path, boolean added, NotificationMessage notificationMessage, long evalPeg) {
        }

        @Override
        public void checkCancelled() {
        }
    };

    /**
     * The option used where none is given.
     */
    CommitOption DEFAULT = NOOP;

    void onRange(long start, long end);

    void onEntry(long revision, String path, boolean added, NotificationMessage notificationMessage, long evalPeg);

    /**
     * Throws CancelledException once the operation has been cancelled.
     */
    void checkCancelled();

    /**
     * The progress and cancellation callbacks under the other names their callers use: onNode
     * and report are onEntry, onEnd is checkCancelled.
     */
    default void onNode(long revision, String path, boolean added, NotificationMessage notificationMessage, long evalPeg) {
        onEntry(revision, path, added, notificationMessage, evalPeg);
    }

    default void report(long revision, String path, boolean added, NotificationMessage notificationMessage, long evalPeg) {
        onEntry(revision, path, added, notificationMessage, evalPeg);
    }

    default void onEnd() {
        checkCancelled();
    }

}
