/*
 * Supplies the author, committer and merged-author identities of a commit relative to a lead Ref2;
 * any of them may be null.
 */
package org.tmatesoft.translator.commit;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.Ref2;

public interface PersonResolver {
  /**
   * The default ignores leadRef and returns the commit's committer-or-author identity for both
   * roles, so the author and the committer come out the same.
   */
  PersonResolver DEFAULT = new PersonResolver() {
    @Override
    @Nullable
    public PersonIdent getAuthor(@NotNull Ref2 leadRef, @NotNull CommitInfo commit) {
      return commit.getCommitterOrAuthor();
    }

    @Override
    @Nullable
    public PersonIdent getCommitter(@NotNull Ref2 leadRef, @NotNull CommitInfo commit) {
      return commit.getCommitterOrAuthor();
    }

    @Override
    @Nullable
    public PersonIdent getMergedAuthor(Ref2 leadRef, @NotNull CommitInfo mergedCommit,
        @NotNull CommitInfo fromCommit) {
      // Delegates to getAuthor on fromCommit; mergedCommit is not consulted.
      return getAuthor(leadRef, fromCommit);
    }
  };

  @Nullable
  PersonIdent getAuthor(@NotNull Ref2 leadRef, @NotNull CommitInfo commit);

  @Nullable
  PersonIdent getCommitter(@NotNull Ref2 leadRef, @NotNull CommitInfo commit);

  @Nullable
  PersonIdent getMergedAuthor(Ref2 leadRef, @NotNull CommitInfo mergedCommit,
      @NotNull CommitInfo fromCommit);
}
