/*
 * Callback that receives a repository key, a Git object id, the committer identity and an optional
 * message for a commit. NONE is a shared handler that ignores every call.
 */
package org.tmatesoft.translator.chook;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommitHandler {

    CommitHandler NONE = new NoOpCommitHandler();

    void handleCommit(@NotNull RepositoryKey repository,
                      @NotNull ObjectId objectId,
                      @NotNull PersonIdent committer,
                      @Nullable String message);
}
