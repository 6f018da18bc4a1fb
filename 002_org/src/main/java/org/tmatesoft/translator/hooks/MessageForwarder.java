/*
 * Prints to the console's error stream the text of each MESSAGE-kind response the daemon sends
 * during a hook request.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.protocol.PacketHandler;
import org.tmatesoft.translator.packet.Status;

class MessageForwarder implements PacketHandler {

  private final ConsolePrinter reporter;

  public MessageForwarder(final ConsolePrinter reporter) {
    this.reporter = reporter;
  }

  @Override
  public void handle(CommandResponse message) {
    // Null messages and every other kind are ignored.
    if (message != null && message.getKind() == Status.MESSAGE) {
      // Reads the value at path {1, 0} of the response; a missing value prints nothing.
      String value = message.getAt(new int[]{1, 0});
      if (value != null) {
        this.reporter.printErrText(value);
      }
    }
  }

}
