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

    /**
     * DEFAULT is NOOP.
     */
    DiffListener DEFAULT = NOOP;

    // A listener is told when the walk enters a change and when it leaves it. Each of the two
    // callbacks stands under several names; an implementation overrides one name of each, and
    // the others reach it through these defaults.

    default void onChangesBegin(FileChange change) {
        onEntry(change);
    }

    default void onEntry(FileChange change) {
        visit(change);
    }

    default void visit(FileChange change) {
        enter(change);
    }

    default void enter(FileChange change) {
        onChangesBegin(change);
    }

    default void onChangesEnd(FileChange change) {
        onIgnore(change);
    }

    default void onIgnore(FileChange change) {
        leave(change);
    }

    default void leave(FileChange change) {
        onChangesEnd(change);
    }
}
