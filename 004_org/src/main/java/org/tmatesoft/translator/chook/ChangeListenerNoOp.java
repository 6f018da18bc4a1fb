package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.model.TreeEntry;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.committers.CommitterSet;

/**
 * Implements every callback as an empty method, for callers that need no notifications.
 */
final class ChangeListenerNoOp implements ChangeListener {
    @Override
    public void onProgress(int percentage) {
    }

    @Override
    public void onEntry(int level, TreeEntry entry, RepositoryKey repository) {
    }

    @Override
    public void onCommitter(@NotNull CommitterSet committer) {
    }
}
