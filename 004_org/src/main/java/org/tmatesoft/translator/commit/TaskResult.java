/*
 * Pairs a CommitTask with the SVN commit infos produced for it, as a value whose equality and hash
 * use both parts.
 */
package org.tmatesoft.translator.commit;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNCommitInfo;

public class TaskResult {
   @NotNull
   private final CommitTask task;
   @NotNull
   private final List<SVNCommitInfo> commitInfos;

   public TaskResult(CommitTask task, List<SVNCommitInfo> commitInfos) {
      this.task = task;
      // The list is stored as given, so later changes the caller makes to it show through
      // getCommitInfos and affect equality.
      this.commitInfos = commitInfos;
   }

   @NotNull
   public CommitTask getTask() {
      return task;
   }

   @NotNull
   public List<SVNCommitInfo> getCommitInfos() {
      return commitInfos;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TaskResult other = (TaskResult) o;

      // Task equality follows CommitTask.equals, which ignores the task's context.
      return commitInfos.equals(other.commitInfos) && task.equals(other.task);
   }

   @Override
   public int hashCode() {
      int result = task.hashCode();
      result = 31 * result + commitInfos.hashCode();
      return result;
   }

   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();
      result.append("TaskResult");
      result.append("[task=").append(task);
      // The list is printed using its own toString.
      result.append(", svn info=").append(commitInfos);
      result.append(']');
      return result.toString();
   }
}
