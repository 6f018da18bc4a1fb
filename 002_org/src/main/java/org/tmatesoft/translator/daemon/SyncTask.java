/*
 * Base for tasks run on a SyncThread. call runs the subclass's execute, then clears the syncer's
 * directory cache through finish, even if execute throws; subclasses may override finish.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.Callable;

import org.tmatesoft.translator.util.TranslatorException;

abstract class SyncTask implements Callable {

  final SyncThread owner;

  SyncTask(SyncThread owner) {
    this.owner = owner;
  }

  @Override
  public Object call() throws TranslatorException {
    try {
      return execute();
    } finally {
      finish();
    }
  }

  protected abstract Object execute() throws TranslatorException;

  protected void finish() {
    owner.syncer.clearDirectoryCache();
  }

}
