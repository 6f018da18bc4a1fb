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

}
