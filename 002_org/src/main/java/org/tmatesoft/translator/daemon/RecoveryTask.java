package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;

import org.tmatesoft.translator.sync.DelegatingSyncListener;
import org.tmatesoft.translator.sync.SyncMessage;
import org.tmatesoft.translator.util.TranslationException;

/**
 * Task that runs a Git-to-SVN sync with no layout changes. A null queue, as used by
 * submitRecoveryTask, discards its messages.
 */
class RecoveryTask extends SyncTask {

  final BlockingQueue<SyncMessage> queue;

  RecoveryTask(SyncThread owner, BlockingQueue<SyncMessage> queue) {
    super(owner);
    this.queue = queue;
  }

  protected Void runRecovery() throws TranslationException {
    DelegatingSyncListener targetListener = new DelegatingSyncListener(new RecoveryListener(this));
    owner.syncer.syncGitToSvn(targetListener, null);
    return null;
  }

  @Override
  protected Object execute() throws TranslationException {
    return runRecovery();
  }
}
