/*
 * Copies each recovery sync message into its RecoveryTask's queue; background recoveries pass a
 * null queue, so their messages are dropped.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.sync.SyncMessageSink;

class RecoveryListener implements SyncMessageSink {

  final RecoveryTask task;

  RecoveryListener(RecoveryTask task) {
    this.task = task;
  }

  @Override
  public void accept(SyncMessage message) {
    if (task.queue != null) {
      task.queue.add(message);
    }
  }

}
