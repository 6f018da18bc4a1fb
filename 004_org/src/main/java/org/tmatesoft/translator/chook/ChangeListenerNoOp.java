/*
 * Empty ChangeListener whose four callbacks ignore their arguments; ChangeListener.NOOP holds an
 * instance for callers that need a listener but no reactions.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.license.CommitterRegistry;

final class ChangeListenerNoOp implements ChangeListener {
    @Override
    public void onProgress(int percentage) {
    }

    @Override
    public void onStart(int repositoryCount) {
    }

    @Override
    public void onEntry(int level, Ref2 entry, RepositoryKey repository) {
    }

    @Override
    public void onCommitter(@NotNull CommitterRegistry committer) {
    }
}
