/*
 * Sync listener that ignores both events. RepositorySyncListener uses an instance as
 * DEFAULT_LISTENER, so tasks can call their listener without null checks.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.listener.NoOpListener;

public class NoOpRepositorySyncListener extends NoOpListener implements RepositorySyncListener {
    @Override
    public void onRepositorySyncStart(File path, String id) {
    }

    @Override
    public void onRepositorySyncDone(File path, SyncResult result, @Nullable Throwable error) {
    }
}
