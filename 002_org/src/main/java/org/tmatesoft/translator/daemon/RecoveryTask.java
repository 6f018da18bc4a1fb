/*
 * Calls the owning SyncThread syncer's push with a null second argument and relays progress
 * through a RecoveryListener into the queue. SyncThread awaits it with a queue in onSyncEnd and
 * enqueues it without one in removeSink; SyncTask clears the directory cache afterwards.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;

import org.tmatesoft.translator.sync.DelegatingSyncListener;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.util.TranslatorException;

class RecoveryTask extends SyncTask {

  final BlockingQueue<SyncMessage> queue;

  RecoveryTask(SyncThread owner, BlockingQueue<SyncMessage> queue) {
    super(owner);
    this.queue = queue;
  }

  protected Void runRecovery() throws TranslatorException {
    DelegatingSyncListener targetListener = new DelegatingSyncListener(new RecoveryListener(this));
    owner.syncer.push(targetListener, null);
    return null;
  }

  @Override
  protected Object execute() throws TranslatorException {
    return runRecovery();
  }
}
