/*
 * Defines three ready-made garbage-collection commands, each run synchronously through the given
 * GitExecutor, with null for run's other two arguments. Every command passes gc.autoDetach=0 so
 * git gc stays in the foreground instead of detaching, and the caller's run returns only after
 * collection ends. The aggressive variant also zeroes reflog and rerere expiry and sets prune
 * expiry to now, then runs a separate prune.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.cli.GitExecutor;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Garbage collector operation to run.
 *
 */
public interface GcCommand {

  /**
   * Runs {@code git gc --auto}.
   */
  GcCommand AUTO_GC = new GcCommand() {
    @Override
    public void run(@NotNull GitExecutor git) {
      git.run(
          Arrays.asList(
              "-c", "gc.autoDetach=0",
              "gc", "--auto"),
          null,
          null);
    }
  };

  /**
   * Runs {@code git gc}.
   */
  GcCommand FULL_GC = new GcCommand() {
    @Override
    public void run(@NotNull GitExecutor git) {
      git.run(
          Arrays.asList(
              "-c", "gc.autoDetach=0",
              "gc"),
          null,
          null);
    }
  };

  /**
   * Runs {@code git gc --prune --aggressive} followed by {@code git prune}.
   */
  GcCommand AGGRESSIVE_GC = new GcCommand() {
    @Override
    public void run(@NotNull GitExecutor git) {
      // Zero expiry settings make reflog entries and rerere records eligible for removal at once,
      // and pruneExpire=now lets unreachable loose objects go regardless of their age.
      git.run(
          Arrays.asList(
              "-c", "gc.autoDetach=0", "-c", "gc.reflogExpire=0", "-c", "gc.reflogExpireUnreachable=0",
              "-c", "gc.rerereresolved=0", "-c", "gc.rerereunresolved=0", "-c", "gc.pruneExpire=now",
              "gc",
              "--prune",
              "--aggressive"),
          null,
          null);

      // A second call with the same settings runs prune on its own after gc has returned.
      git.run(
          Arrays.asList(
              "-c", "gc.autoDetach=0", "-c", "gc.reflogExpire=0", "-c", "gc.reflogExpireUnreachable=0",
              "-c", "gc.rerereresolved=0", "-c", "gc.rerereunresolved=0", "-c", "gc.pruneExpire=now",
              "prune"),
          null,
          null);
    }
  };

  void run(@NotNull GitExecutor git);

}
