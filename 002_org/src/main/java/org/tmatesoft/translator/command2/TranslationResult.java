package org.tmatesoft.translator.command2;

import java.util.List;

import org.tmatesoft.svn.core.SVNCommitInfo;

/**
 * What the commit translator made of one commit task: the task and the svn commits it produced
 * (empty when nothing was committed). The push planner builds the next translation plan from it.
 */
public class TranslationResult {
  private final CommitTask task;
  private final List<SVNCommitInfo> commitInfos;

  /**
   * commitInfos is kept as given, not copied, so later changes by the caller show through.
   */
  public TranslationResult(CommitTask task, List<SVNCommitInfo> commitInfos) {
    this.task = task;
    this.commitInfos = commitInfos;
  }

  public CommitTask getTask() {
    return task;
  }

  /**
   * Returns the stored list itself. An empty list means nothing was committed.
   */
  public List<SVNCommitInfo> getCommitInfos() {
    return commitInfos;
  }

  @Override
  public String toString() {
    return "TranslationResult[task=" + task + ", svn info=" + commitInfos + ']';
  }
}
