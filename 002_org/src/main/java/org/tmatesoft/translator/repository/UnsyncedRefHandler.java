package org.tmatesoft.translator.repository;

import java.util.List;

/**
 * An event sink that also follows unsynced commits: it is told the groups of unsynced commits
 * found before a push and each stored unsynced ref removed once its commit is in SVN.
 */
public interface UnsyncedRefHandler {

    /**
     * A shared handler that does nothing, for callers that do not follow unsynced commits. It
     * accepts any argument, null included.
     */
    UnsyncedRefHandler NONE = new UnsyncedRefHandler() {
        @Override
        public void registerConflicts(List conflicts) {
        }

        @Override
        public void onRefRemoved(UnsyncedCommit unsyncedCommit) {
        }
    };

    /**
     * The SyncConflict groups of unsynced commits.
     */
    void registerConflicts(List conflicts);

    void onRefRemoved(UnsyncedCommit unsyncedCommit);
}
