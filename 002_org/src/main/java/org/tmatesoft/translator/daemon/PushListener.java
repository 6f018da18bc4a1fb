/*
 * Copies each sync message produced by a push into the owning PushTask's queue for the waiting
 * caller to replay; if the queue is null, messages are dropped.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.sync.SyncMessageSink;

class PushListener implements SyncMessageSink {

  final PushTask task;

  PushListener(PushTask task) {
    this.task = task;
  }

  @Override
  public void accept(SyncMessage message) {
    if (task.queue != null) {
      task.queue.add(message);
    }
  }

}
