/*
 * Cleanup hook that receives an optional GitExecutor, an SVN revision range and a PositionTracker;
 * neither implementation here reads the range or the tracker. NOOP does nothing. GC_CLEANUP, when
 * given an executor, runs "git gc --prune --aggressive" and then "git prune". Each command carries
 * -c overrides that disable gc auto-detach, expire reflog and rerere entries immediately and set
 * the prune expiry to now.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.cli.GitExecutor;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CleanupListener {
  CleanupListener NOOP = new CleanupListener() {
    @Override
    public void runGarbageCollection(@Nullable GitExecutor executor, long from, long to, @NotNull PositionTracker errorTracker) {
    }
  };

  CleanupListener GC_CLEANUP = new CleanupListener() {
    @Override
    public void runGarbageCollection(@Nullable GitExecutor executor, long from, long to, @NotNull PositionTracker errorTracker) {
      // Without an executor, nothing runs.
      if (executor != null) {
        executor.run(Arrays.asList("-c", "gc.autoDetach=0",
            "-c", "gc.reflogExpire=0",
            "-c", "gc.reflogExpireUnreachable=0",
            "-c", "gc.rerereresolved=0",
            "-c", "gc.rerereunresolved=0",
            "-c", "gc.pruneExpire=now",
            "-c", "gc.pruneExpire=now",
            "gc", "--prune",
            "--aggressive"), null, null
        );
        // A separate prune pass, issued after the gc call, with the same config overrides.
        executor.run(Arrays.asList("-c", "gc.autoDetach=0",
            "-c", "gc.reflogExpire=0",
            "-c", "gc.reflogExpireUnreachable=0",
            "-c", "gc.rerereresolved=0",
            "-c", "gc.rerereunresolved=0",
            "-c", "gc.pruneExpire=now",
            "-c", "gc.pruneExpire=now",
            "prune"), null, null
        );
      }
    }
  };

  void runGarbageCollection(@Nullable GitExecutor executor, long fromRev, long toRev, @NotNull PositionTracker errorTracker);
}
