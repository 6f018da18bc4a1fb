package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.fetch.PositionTracker;
import com.miratra.svngitkit.core.fetch.CleanupListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.ConfigEntry;
import org.tmatesoft.translator.logging.Log2;

/**
 * Runs the Git garbage collector when the configured policy allows it.
 *
 */
public class GcRunner implements CleanupListener {

  @NotNull
  private final GcCommand command;

  @NotNull
  private final GcPolicy policy;

  /**
   * Creates the garbage collector runner.
   *
   * @param command   the command to run
   * @param policy    the policy to control the GC
   */
  public GcRunner(@NotNull GcCommand command, @NotNull GcPolicy policy) {
    this.command = command;
    this.policy = policy;
  }

  /**
   * Runs the garbage collector if the policy allows it; otherwise does nothing.
   * If no Git command is available, only logs a message.
   *
   * @param git             the Git command runner, or {@code null}
   * @param lastRevision    the previous revision
   * @param latestRevision  the latest revision
   * @param branches        the updated branches
   */
  @Override
  public void runGarbageCollection(@Nullable GitExecutor git, long lastRevision, long latestRevision,
                          @NotNull PositionTracker branches) {
    // The policy is asked first, even when git is null. The missing-command message is therefore
    // logged only when a run would have happened.
    if (!policy.shouldRun(git, lastRevision, latestRevision, branches)) {
      return;
    }

    if (git == null) {
      Log2.getInstance().logFormatted("No usable Git command configured neither in '%s' option nor in PATH, not running Git garbage collector.",
          ConfigEntry.GIT_COMMAND);
      return;
    }

    Log2.getInstance().info("Running periodical Git garbage collector.");
    // Runs synchronously: runGarbageCollection returns only when the command's run returns.
    command.run(git);
  }

}
