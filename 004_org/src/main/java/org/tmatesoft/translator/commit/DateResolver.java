/*
 * Supplies the author, commit and merge dates of a commit relative to a lead Ref2.
 */
package org.tmatesoft.translator.commit;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.Ref2;

public interface DateResolver {
  /**
   * The default ignores leadRef: the author date and the commit date are both the commit's own
   * commit date, and a merged date is the commit date of fromCommit rather than of mergedCommit.
   */
  DateResolver DEFAULT = new DateResolver() {
    @Override
    @NotNull
    public Date getAuthorDate(@NotNull Ref2 leadRef, @NotNull CommitInfo commit) {
      return commit.getCommitDate();
    }

    @Override
    @NotNull
    public Date getCommitDate(@NotNull Ref2 leadRef, @NotNull CommitInfo commit) {
      return commit.getCommitDate();
    }

    @Override
    @NotNull
    public Date getMergedDate(@NotNull Ref2 leadRef, @NotNull CommitInfo mergedCommit,
        @NotNull CommitInfo fromCommit) {
      return fromCommit.getCommitDate();
    }
  };

  @NotNull
  Date getAuthorDate(@NotNull Ref2 leadRef, @NotNull CommitInfo commit);

  @NotNull
  Date getCommitDate(@NotNull Ref2 leadRef, @NotNull CommitInfo commit);

  @NotNull
  Date getMergedDate(@NotNull Ref2 leadRef, @NotNull CommitInfo mergedCommit,
      @NotNull CommitInfo fromCommit);
}
