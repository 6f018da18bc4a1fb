/*
 * Background sync that SyncThread enqueues for periodic runs, for addSink, and after an
 * out-of-date push; it calls synchronize with no listener and no changes.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

class SendTask extends SyncTask {

  SendTask(SyncThread owner) {
    super(owner);
  }

  protected Void runSend() throws TranslatorException {
    owner.syncer.synchronize(SyncListener.NULL_LISTENER, null);
    return null;
  }

  @Override
  protected Object execute() throws TranslatorException {
    return runSend();
  }

}
