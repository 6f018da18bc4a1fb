/*
 * Callbacks around each replayed node, each given the current CommitMap: before it, after it, or
 * when it is skipped. beforeReplay, afterReplay and replaySkipped forward to beginNode, endNode
 * and skipNode, so implementations override only those three.
 */
package com.miratra.svngitkit.core.fetch;

public interface ReplayListener {

    ReplayListener NOOP = new ReplayListener() {
        @Override
        public void beginNode(CommitMap commitMap) {
        }

        @Override
        public void endNode(CommitMap commitMap) {
        }

        @Override
        public void skipNode(CommitMap commitMap) {
        }
    };

    void beginNode(CommitMap commitMap);

    void endNode(CommitMap commitMap);

    void skipNode(CommitMap commitMap);

    /**
     * NOOP under the name the replay (CommitReplay) uses.
     */
    ReplayListener NONE = NOOP;

    default void beforeReplay(CommitMap commitMap) {
        beginNode(commitMap);
    }

    default void afterReplay(CommitMap commitMap) {
        endNode(commitMap);
    }

    default void replaySkipped(CommitMap commitMap) {
        skipNode(commitMap);
    }
}
