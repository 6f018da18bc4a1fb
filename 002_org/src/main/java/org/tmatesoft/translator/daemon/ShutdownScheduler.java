package org.tmatesoft.translator.daemon;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Delays daemon shutdown; a pending shutdown is cancelled by any activity recorded after it was
 * scheduled.
 */
public class ShutdownScheduler {
  
  final Daemon context;
  
  private ScheduledExecutorService executor;
  
  public ShutdownScheduler(Daemon context) {
    this.context = context;
  }

  public synchronized void scheduleShutdown(long delay, boolean force) {
    // The executor is created on first use; synchronized keeps this to a single executor.
    if (executor == null) {
      executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(this));
    }
    
    // Records this moment as the last activity; ShutdownTask compares against it later.
    final long scheduledAt = context.updateLastActivity();
    
    executor.schedule(new ShutdownTask(this, scheduledAt, force), delay, TimeUnit.MILLISECONDS);
  }

  final Daemon getContext() {
    return context;
  }

  // The 006 CommandDaemon (the daemon server SubGitDaemon runs) schedules its idle shutdowns
  // through this class as well: same rule, a pending shutdown is dropped by later activity.

  private CommandDaemon commandDaemon;

  public ShutdownScheduler(CommandDaemon daemon) {
    this.context = null;
    this.commandDaemon = daemon;
  }

  public synchronized void schedule(long delay, final boolean force) {
    if (commandDaemon == null) {
      scheduleShutdown(delay, force);
      return;
    }
    if (executor == null) {
      executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(this));
    }

    final long scheduledAt = commandDaemon.markActivity();

    executor.schedule(new Runnable() {
      @Override
      public void run() {
        // Only the newest scheduled check can still match the last activity.
        if (scheduledAt == commandDaemon.getLastActivity()) {
          commandDaemon.requestShutdown(force);
        }
      }
    }, delay, TimeUnit.MILLISECONDS);
  }
}
