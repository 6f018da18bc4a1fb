package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.fetch.PositionTracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Policy that runs the garbage collector each time the revision number crosses a multiple of the threshold.
 */
public class ThresholdGcPolicy implements GcPolicy {

  /**
   * Zero or negative disables GC entirely; shouldRun then always returns false.
   */
  private final int threshold;

  /**
   * Creates a policy to run the git garbage collector every {@code threshold} revisions.
   * If the threshold is 0 or negative, the garbage collection never runs.
   *
   * @param threshold the threshold to define when to run the git garbage collector
   */
  public ThresholdGcPolicy(int threshold) {
    this.threshold = threshold;
  }

  /**
   * Checks if the GC should run according to a simple "number of revisions" algorithm with respect to the threshold.
   * @param git             the Git command runner, or {@code null}
   * @param lastRevision    the previous revision
   * @param latestRevision  the latest revision
   * @param branches        the updated branches
   *
   * @return {@code true} if a multiple of the threshold has been crossed, {@code false} otherwise
   */
  @Override
  public boolean shouldRun(@Nullable GitExecutor git, long lastRevision, long latestRevision,
                           @NotNull PositionTracker branches) {
    if (threshold <= 0) {
      return false;
    }

    // Integer division counts the multiples of threshold at or below each revision. With threshold
    // 1000: 999 to 1000 gives 0 < 1, so it runs. 1000 to 1999 gives 1 = 1, so it does not. 500 to
    // 3200 gives one run, not three.
    return latestRevision / threshold > lastRevision / threshold;
  }
}
