package org.tmatesoft.translator.repository;

import java.util.List;

/** Receives a list and single unsynced commits. */
public interface ResultListener {

    /**
     * Shared instance that ignores lists and commits.
     */
    ResultListener NONE = new NoOpResultListener();

    void onList(List list);

    void onItem(UnsyncedCommit commit);
}
