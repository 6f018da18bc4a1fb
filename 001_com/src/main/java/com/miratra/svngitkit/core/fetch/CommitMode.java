package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Prepares the session a commit runs on: once before the commit editor is opened (readOnly false)
 * and once before revision properties are changed after the commit (readOnly true).
 */
public interface CommitMode {
  /**
   * Leaves the session as it is in both calls, for commits that need no preparation.
   */
  CommitMode DEFAULT = new CommitMode() {
    @Override
    public void apply(@NotNull SVNRepository repository, boolean readOnly) {
    }
  };

  void apply(@NotNull SVNRepository repository, boolean readOnly);
}
