package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.fetch.PositionTracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A strategy that controls when to run garbage collector on the Git repository.
 *
 */
public interface GcPolicy {

  /**
   * Runs GC each time the revision crosses a multiple of 1000, for example 999 to 1000, or 1500 to
   * 2100.
   */
  GcPolicy DEFAULT = new ThresholdGcPolicy(1000);

  /**
   * Checks if the GC should run.
   *
   * @param git             the Git command runner, or {@code null}
   * @param lastRevision    the previous revision
   * @param latestRevision  the latest revision
   * @param branches        the updated branches
   * @return {@code true} if the GC should run, {@code false} otherwise
   */
  boolean shouldRun(@Nullable GitExecutor git, long lastRevision, long latestRevision,
                    @NotNull PositionTracker branches);

}
