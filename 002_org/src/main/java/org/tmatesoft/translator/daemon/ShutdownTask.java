package org.tmatesoft.translator.daemon;

/**
 * Delayed shutdown check that runs on the scheduler thread.
 */
class ShutdownTask implements Runnable {

  final long scheduledAt;
  final boolean force;
  final ShutdownScheduler owner;
  
  ShutdownTask(ShutdownScheduler owner, long scheduledAt, boolean force) {
    this.owner = owner;
    this.scheduledAt = scheduledAt;
    this.force = force;
  }
  
  @Override
  public void run() {
    // Shut down only if there was no activity since this task was scheduled.
    final boolean shouldShutdown = scheduledAt == owner.context.getLastActivity();
    
    // A later scheduleShutdown or other activity changes the timestamp, so only the newest task
    // can still match.
    if (shouldShutdown) {
      owner.getContext().requestShutdown(force);
    }
  }

}
