/*
 * Runs one synchronize call for the given layout changes on the owning SyncThread's syncer;
 * SyncThread.reportRefUpdates enqueues this Callable and awaits it. Progress reaches the shared
 * queue through a PushListener wrapped in a DelegatingSyncListener, and the caller drains that
 * queue while the task runs. PushTask does not extend SyncTask, so no directory-cache clearing
 * follows it.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.sync.DelegatingSyncListener;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.util.TranslatorException;

class PushTask implements Callable {

  private final List<GitLayoutChange> layoutChanges;
  final BlockingQueue<SyncMessage> queue;
  final SyncThread owner;

  PushTask(SyncThread owner, List<GitLayoutChange> layoutChanges, BlockingQueue<SyncMessage> queue) {
    this.owner = owner;
    this.layoutChanges = layoutChanges;
    this.queue = queue;
  }

  public Void runPush() throws TranslatorException {
    DelegatingSyncListener targetListener = new DelegatingSyncListener(new PushListener(this));
    owner.syncer.synchronize(targetListener, layoutChanges);
    return null;
  }

  @Override
  public Object call() throws TranslatorException {
    return runPush();
  }

}
