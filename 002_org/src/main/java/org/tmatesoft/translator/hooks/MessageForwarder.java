package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.protocol.ResponseHandler;
import org.tmatesoft.translator.packet.Status;

/**
 * Forwards only MESSAGE-status daemon responses to the error console; everything else is ignored.
 */
class MessageForwarder implements ResponseHandler {

  private final ConsolePrinter reporter;

  public MessageForwarder(final ConsolePrinter reporter) {
    this.reporter = reporter;
  }

  @Override
  public void handleMessage(CommandResponse message) {
    if (message != null && message.getStatus() == Status.MESSAGE) {
      // Replies with no text are skipped.
      String value = message.getText(new int[]{1, 0});
      if (value != null) {
        this.reporter.printErrText(value);
      }
    }
  }

}
