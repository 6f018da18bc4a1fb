/*
 * Callback interface for the stages of a sync run. There is one method per SyncMessage type, plus
 * failedTranslation, which takes an error and has no message type of its own. EMPTY_LISTENER is a
 * shared NoOpSyncListener.
 */
package org.tmatesoft.translator.message;

import org.jetbrains.annotations.NotNull;

public interface SyncListener {

  SyncListener EMPTY_LISTENER = new NoOpSyncListener();

  void startTranslation(@NotNull TranslationStart start);

  void onProgressRange(@NotNull RevisionProgress range);

  void onTranslation(@NotNull TranslationMarker translation);

  void onSkipCommit(@NotNull SkippedCommit commit);

  void startConflictResolution(@NotNull UnsyncedCommitsStart start);

  void doneConflictResolution(@NotNull UnsyncedCommitsDone done);

  void doneTranslation(@NotNull TranslationDone done);

  void syncDone(@NotNull SyncDone done);

  void failedTranslation(TranslationDone translationDone, Throwable error);

}
