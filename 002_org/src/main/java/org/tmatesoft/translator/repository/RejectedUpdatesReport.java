/*
 * Turns a NonFastForwardException into a warning whose message lists each rejected ref update as a
 * GitLayoutChange of ref name, old commit and new commit. When the layout has options whose SVN
 * pattern is empty or ".", the message first lists those options and presents the rejections as
 * their result; otherwise it lists only the rejections. The layout and the converted list are kept
 * for callers.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.graph.NonFastForwardException;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.ReferenceModification;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.util.CommandWarningException;

public class RejectedUpdatesReport extends CommandWarningException {

  private final RepositoryLayout layout;
  private final List rejectedUpdates;

  public RejectedUpdatesReport(RepositoryLayout layout, NonFastForwardException exception) {
    // The message has to exist before super runs, so the update list is converted here in a static
    // call and again for the field; both come from the same map.
    super(buildMessage(layout, toUpdateList(exception.getRejectedUpdates())));
    this.layout = layout;
    rejectedUpdates = toUpdateList(exception.getRejectedUpdates());
  }

  /**
   * A missing old or new commit becomes the zero id, so a created or deleted ref still prints as a
   * change between two ids. The list follows the map's iteration order.
   */
  private static List toUpdateList(Map updates) {
    final List result = new ArrayList();
    for (Iterator<Map.Entry<RefKey, ReferenceModification>> iterator = updates.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<RefKey, ReferenceModification> entry = iterator.next();
      CommitId oldCommit = entry.getValue().getOldCommit();
      if (oldCommit == null) {
        oldCommit = CommitId.zero();
      }
      CommitId newCommit = entry.getValue().getNewCommit();
      if (newCommit == null) {
        newCommit = CommitId.zero();
      }
      result.add(new GitLayoutChange(entry.getKey().getName(), oldCommit, newCommit));
    }
    return result;
  }

  public RepositoryLayout getLayout() {
    return layout;
  }

  public List getRejectedUpdates() {
    return rejectedUpdates;
  }

  private static String buildMessage(RepositoryLayout layout, List rejectedUpdates) {
    final List emptyOptions = findEmptySvnPaths(layout);
    final StringBuilder message = new StringBuilder();
    if (!emptyOptions.isEmpty()) {
      message.append("Repository layout has an option with empty SVN part:");
      message.append("\n");
      for (Iterator iterator = emptyOptions.iterator(); iterator.hasNext(); ) {
        BranchBinding option = (BranchBinding) iterator.next();
        message.append("\n");
        message.append("  ");
        message.append(option);
      }

      message.append("\n");
      message.append("\n");
      message.append("As result ");
      message.append(Version.getInstance().getReadableName());
      message.append(" has to reject the following non-fast-forward updates:");
      message.append("\n");
      for (Iterator iterator = rejectedUpdates.iterator(); iterator.hasNext(); ) {
        GitLayoutChange update = (GitLayoutChange) iterator.next();
        message.append("\n");
        message.append("  ");
        message.append(update.toString());
      }
    } else {
      message.append("The following non-fast-forward updates were rejected:");
      message.append("\n");
      for (Iterator iterator = rejectedUpdates.iterator(); iterator.hasNext(); ) {
        GitLayoutChange update = (GitLayoutChange) iterator.next();
        message.append("\n");
        message.append("  ");
        message.append(update.toString());
      }
    }
    return message.toString();
  }

  /**
   * An option counts as empty only when its SVN pattern is exactly "" or "."; every other pattern
   * is left out of the report.
   */
  private static List findEmptySvnPaths(RepositoryLayout layout) {
    final List result = new ArrayList();

    final List options = layout.getLayoutPaths();
    for (Iterator iterator = options.iterator(); iterator.hasNext(); ) {
      BranchBinding option = (BranchBinding) iterator.next();
      final String path = option.getSvnPattern();
      if ("".equals(path) || ".".equals(path)) {
        result.add(option);
      }
    }

    return result;
  }
}
