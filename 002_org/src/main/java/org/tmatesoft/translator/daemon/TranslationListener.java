/*
 * Sync listener for polling fetches. It logs each translated revision with its commit id at debug
 * level and inherits every other callback from NullSyncListener.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.sync.NullSyncListener;
import org.tmatesoft.translator.sync.TranslationRecord;

class TranslationListener extends NullSyncListener {
  
  final PollScheduler scheduler;
  
  TranslationListener(PollScheduler scheduler) {
    this.scheduler = scheduler;
  }
  
  @Override
  public void handle(TranslationRecord record) {
    Log.get().debug("translated: r%s => %s", record.getRevision(), record.getCommitId());
  }

}
