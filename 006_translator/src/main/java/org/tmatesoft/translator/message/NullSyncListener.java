/*
 * A SyncListener whose callbacks all ignore their arguments, so it behaves the same as
 * NoOpSyncListener. It keeps no state, so one instance can serve any number of callers.
 */
package org.tmatesoft.translator.message;

import org.jetbrains.annotations.NotNull;

public class NullSyncListener implements SyncListener {

  @Override
  public void startTranslation(@NotNull TranslationStart message) {
    // ignore
  }

  @Override
  public void onProgressRange(@NotNull RevisionProgress message) {
    // ignore
  }

  @Override
  public void onTranslation(@NotNull TranslationMarker message) {
    // ignore
  }

  @Override
  public void onSkipCommit(@NotNull SkippedCommit message) {
    // ignore
  }

  @Override
  public void startConflictResolution(@NotNull UnsyncedCommitsStart message) {
    // ignore
  }

  @Override
  public void doneConflictResolution(@NotNull UnsyncedCommitsDone message) {
    // ignore
  }

  @Override
  public void doneTranslation(@NotNull TranslationDone done) {
    // ignore
  }

  @Override
  public void syncDone(@NotNull SyncDone done) {
    // ignore
  }

  /**
   * The parameters carry no NotNull marker, and the body never reads them, so null values are
   * accepted.
   */
  @Override
  public void failedTranslation(TranslationDone translationDone, Throwable error) {
    //ignore
  }

}
