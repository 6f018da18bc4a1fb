/*
 * Prints progress lines for a sync run to the daemon environment's output as SyncListener
 * callbacks arrive. Each callback checks the direction of its activity or item. GIT_TO_SVN selects
 * the Git-to-SVN wording, and any other direction selects the SVN-to-Git wording, except conflict
 * resolution, which prints only for GIT_TO_SVN. Activity lines are indented by two spaces and
 * per-item lines by four. When the sync is done, its messages are printed only if there are any.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.process.CliOutput;
import org.tmatesoft.translator.sync.ConflictResolutionActivity;
import org.tmatesoft.translator.sync.ProcessActivity;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.TranslationActivity;
import org.tmatesoft.translator.sync.TranslationItem;

public class ConsoleSyncListener extends SyncListener {

  /**
   * The only destination for every line, used solely through print.
   */
  private final DaemonEnvironment output;

  public ConsoleSyncListener(DaemonEnvironment output) {
    this.output = output;
  }

  @Override
  public void startTranslation(@NotNull TranslationActivity translationActivity) {
    if (translationActivity.getDirection() == SyncDirection.GIT_TO_SVN) {
      output.print("  translating Git commits to SVN revisions...");
    } else {
      output.print("  translating SVN revisions to Git commits...");
    }
  }

  @Override
  public void startConflictResolution(@NotNull ConflictResolutionActivity conflictActivity) {
    // Conflict resolution in any other direction prints nothing.
    if (conflictActivity.getDirection() == SyncDirection.GIT_TO_SVN) {
      output.print("  recovering unsynced Git commits...");
    }
  }

  @Override
  public void onTranslation(@NotNull TranslationItem item) {
    if (item.getDirection() == SyncDirection.GIT_TO_SVN) {
      output.print("    translated commit " + item.getCommitId() + " to revision " + item.getRevision());
    } else {
      output.print("    translated revision " + item.getRevision() + " to commit " + item.getCommitId());
    }
  }

  @Override
  public void syncDone(@NotNull ProcessActivity processActivity) {
    // Nothing is printed when the finished activity carries no messages, so a quiet sync adds no
    // extra output.
    if (!processActivity.getMessages().isEmpty()) {
      output.print(CliOutput.formatMessages(processActivity.getMessages()));
    }
  }
}
