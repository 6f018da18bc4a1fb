/*
 * Package-private handler behind CommitHandler.NONE. handleCommit ignores every argument,
 * including a null message, and returns without side effects.
 */
package org.tmatesoft.translator.chook;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/* package */
final class NoOpCommitHandler implements CommitHandler {

    @Override
    public void handleCommit(@NotNull RepositoryKey repository,
                             @NotNull ObjectId objectId,
                             @NotNull PersonIdent committer,
                             @Nullable String message) {
    }
}
