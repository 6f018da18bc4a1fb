/*
 * Hook that may replace a commit message. It receives the author and committer, an optional Git
 * ref, a commit id string, the SVN revision and the message. NOOP returns the last argument
 * unchanged, null included.
 */
package com.miratra.svngitkit.core.fetch;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommitMessageRewriter {
  CommitMessageRewriter NOOP = new CommitMessageRewriter() {
    @Override
    public String rewriteCommitMessage(@NotNull PersonIdent author,
                                       @NotNull PersonIdent committer,
                                       @Nullable String gitRef,
                                       @NotNull String commitId,
                                       long svnRev,
                                       @Nullable String rawMessage) {
      return rawMessage;
    }
  };

  String rewriteCommitMessage(@NotNull PersonIdent author,
                              @NotNull PersonIdent committer,
                              @Nullable String gitRef,
                              @NotNull String commitMessage,
                              long svnRev,
                              @Nullable String message);
}
