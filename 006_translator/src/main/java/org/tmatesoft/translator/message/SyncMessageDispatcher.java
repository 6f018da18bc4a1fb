/*
 * Works the opposite way to DelegatingSyncListener: it takes generic SyncMessage objects and calls
 * the matching typed callback on a wrapped SyncListener. Text output goes to the listener when it
 * also implements OutputHandler, and otherwise to OutputHandler.NO_OP.
 */
package org.tmatesoft.translator.message;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.OutputHandler;

public class SyncMessageDispatcher implements OutputHandler, SyncMessageHandler {

  @NotNull
  private final SyncListener listener;

  @NotNull
  private final OutputHandler delegate;

  public SyncMessageDispatcher(@NotNull SyncListener listener) {
    this.listener = listener;
    if (listener instanceof OutputHandler) {
      this.delegate = (OutputHandler) listener;
    } else {
      this.delegate = OutputHandler.NO_OP;
    }
  }

  @Override
  public void handle(@NotNull SyncMessage message) {
    // The first matching instanceof test wins, so the order of the checks matters if one message
    // class ever extends another.
    if (message instanceof TranslationMarker) {
      listener.onTranslation((TranslationMarker) message);
    } else if (message instanceof SkippedCommit) {
      listener.onSkipCommit((SkippedCommit) message);
    } else if (message instanceof SyncDone) {
      listener.syncDone((SyncDone) message);
    } else if (message instanceof UnsyncedCommitsDone) {
      listener.doneConflictResolution((UnsyncedCommitsDone) message);
    } else if (message instanceof TranslationDone) {
      listener.doneTranslation((TranslationDone) message);
    } else if (message instanceof UnsyncedCommitsStart) {
      listener.startConflictResolution((UnsyncedCommitsStart) message);
    } else if (message instanceof TranslationStart) {
      listener.startTranslation((TranslationStart) message);
    } else if (message instanceof RevisionProgress) {
      listener.onProgressRange((RevisionProgress) message);
    } else {
      // Any SyncMessage type not listed above fails here with an AssertionError, so each new
      // message class needs its own branch.
      throw new AssertionError("Unknown sync message type: " + message);
    }
  }

  @Override
  public void print(String message) {
    // Unlike DelegatingSyncListener, null text is passed straight to the delegate without a check.
    delegate.print(message);
  }

}
