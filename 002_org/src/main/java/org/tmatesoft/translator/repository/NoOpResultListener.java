/*
 * Backs ResultListener.NONE, discarding lists and single unsynced commits.
 */
package org.tmatesoft.translator.repository;

import java.util.List;

final class NoOpResultListener implements ResultListener {

    @Override
    public void onList(List list) {
    }

    @Override
    public void onItem(UnsyncedCommit commit) {
    }
}
