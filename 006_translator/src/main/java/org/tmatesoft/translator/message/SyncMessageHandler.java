/*
 * Single-method sink for SyncMessage objects; NO_OP_HANDLER is a shared handler that discards
 * every message.
 */
package org.tmatesoft.translator.message;

import org.jetbrains.annotations.NotNull;

public interface SyncMessageHandler {

  SyncMessageHandler NO_OP_HANDLER = new SyncMessageHandler() {
    @Override
    public void handle(@NotNull SyncMessage message) {
      // do nothing
    }
  };

  void handle(@NotNull SyncMessage message);

}
