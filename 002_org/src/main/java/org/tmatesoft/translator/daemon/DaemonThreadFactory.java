/*
 * Creates the threads for the shutdown scheduler's executor. Each thread is named after the
 * product name plus "-shutdown-scheduler" and is marked as a daemon thread.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.ThreadFactory;

import org.tmatesoft.translator.util.Version;

class DaemonThreadFactory implements ThreadFactory {
  
  final ShutdownScheduler owner;
  
  DaemonThreadFactory(ShutdownScheduler owner) {
    this.owner = owner;
  }
  
  @Override
  public Thread newThread(Runnable runnable) {
    final Thread thread = new Thread(runnable);
    
    thread.setName(Version.getInstance().getName() + "-shutdown-scheduler");
    // A daemon thread does not keep the JVM alive, so a pending shutdown check never delays exit.
    thread.setDaemon(true);
    
    return thread;
  }

}
