/*
 * Calls the owning syncer's fetch with the no-op listener; SyncTask's call wrapper clears the
 * directory cache afterwards, whether fetch succeeds or throws.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Task that runs an SVN-to-Git sync with no listener.
 */
class SendAllTask extends SyncTask {

  SendAllTask(SyncThread owner) {
    super(owner);
  }

  protected Void runSendAll() throws TranslatorException {
    owner.syncer.fetch(SyncListener.NULL_LISTENER);
    return null;
  }

  @Override
  protected Object execute() throws TranslatorException {
    return runSendAll();
  }

}
