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
        public void onNode(long revision, String path, boolean added, NotificationMessage notificationMessage, long evalPeg) {
        }

        @Override
        public void onEnd() {
        }
    };

    void onRange(long start, long end);

    void onNode(long revision, String path, boolean added, NotificationMessage notificationMessage, long evalPeg);

    void onEnd();

}
