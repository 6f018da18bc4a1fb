/*
 * A SyncListener whose callbacks all return without acting, so a caller that needs a listener can
 * pass one that discards every sync event, failures included. It holds no state, and
 * SyncListener.EMPTY_LISTENER is a single shared instance of it.
 */
package org.tmatesoft.translator.message;

import org.jetbrains.annotations.NotNull;

public class NoOpSyncListener implements SyncListener {

  @Override
  public void startTranslation(@NotNull TranslationStart message) {
    // do nothing
  }

  @Override
  public void onProgressRange(@NotNull RevisionProgress message) {
    // do nothing
  }

  @Override
  public void onTranslation(@NotNull TranslationMarker message) {
    // do nothing
  }

  @Override
  public void onSkipCommit(@NotNull SkippedCommit message) {
    // do nothing
  }

  @Override
  public void startConflictResolution(@NotNull UnsyncedCommitsStart message) {
    // do nothing
  }

  @Override
  public void doneConflictResolution(@NotNull UnsyncedCommitsDone message) {
    // do nothing
  }

  @Override
  public void doneTranslation(@NotNull TranslationDone done) {
    // do nothing
  }

  /**
   * These parameters carry no NotNull marker, and the body ignores them, so null values are
   * accepted.
   */
  @Override
  public void failedTranslation(TranslationDone translationDone, Throwable error) {
    //do nothing
  }

  @Override
  public void syncDone(@NotNull SyncDone done) {
    // do nothing
  }

}
