/*
 * Adapts SyncListener callbacks into SyncMessageHandler calls. Each typed callback passes its
 * message unchanged to the one handler chosen at construction, so code that reports progress
 * through the listener interface can feed a consumer that takes generic messages. It is also an
 * OutputHandler: non-null text goes to the handler when that handler also implements
 * OutputHandler, and otherwise to OutputHandler.NO_OP. failedTranslation forwards nothing.
 */
package org.tmatesoft.translator.message;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.daemon.OutputHandler;

public class DelegatingSyncListener implements OutputHandler, SyncListener {

  @NotNull
  private final SyncMessageHandler messageHandler;

  @NotNull
  private final OutputHandler delegate;

  public DelegatingSyncListener(@Nullable SyncMessageHandler messageHandler) {
    // A null argument is replaced by the no-op handler, so the callbacks below can call
    // messageHandler without a null check.
    this.messageHandler = messageHandler == null ? SyncMessageHandler.NO_OP_HANDLER : messageHandler;
    // The test uses the original argument, so a null argument fails it and gets NO_OP for text
    // output.
    if (messageHandler instanceof OutputHandler) {
      this.delegate = (OutputHandler) messageHandler;
    } else {
      this.delegate = OutputHandler.NO_OP;
    }
  }

  @Override
  public void startTranslation(@NotNull TranslationStart start) {
    messageHandler.handle(start);
  }

  @Override
  public void onProgressRange(@NotNull RevisionProgress range) {
    messageHandler.handle(range);
  }

  @Override
  public void onTranslation(@NotNull TranslationMarker translation) {
    messageHandler.handle(translation);
  }

  @Override
  public void onSkipCommit(@NotNull SkippedCommit commit) {
    messageHandler.handle(commit);
  }

  @Override
  public void startConflictResolution(@NotNull UnsyncedCommitsStart resolution) {
    messageHandler.handle(resolution);
  }

  @Override
  public void doneConflictResolution(@NotNull UnsyncedCommitsDone done) {
    messageHandler.handle(done);
  }

  @Override
  public void doneTranslation(@NotNull TranslationDone done) {
    messageHandler.handle(done);
  }

  @Override
  public void syncDone(@NotNull SyncDone done) {
    this.messageHandler.handle(done);
  }

  @Override
  public void failedTranslation(TranslationDone translationDone, Throwable error) {
    //nothing to do
  }

  @Override
  public void print(String message) {
    // Null text is dropped here rather than passed on to the delegate.
    if (message != null) {
      delegate.print(message);
    }
  }

}
