/*
 * Packet handler for the client's request loop that passes the text of each MESSAGE packet to a
 * MessageSink, using the default sink when given null. Other packets, and MESSAGE packets without
 * text, are ignored.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.protocol.PacketHandler;
import org.tmatesoft.translator.packet.Status;

public class MessageForwarder implements PacketHandler {

  private final MessageSink listener;

  public MessageForwarder(MessageSink listener) {
    if (listener != null) {
      this.listener = listener;
    } else {
      this.listener = MessageSink.DEFAULT;
    }
  }

  @Override
  public void handle(CommandResponse response) {
    if (response == null ||
        response.getKind() != Status.MESSAGE) {
      return;
    }

    String line = response.getAt(1, 0);
    if (line == null) {
      return;
    }

    listener.write(line);
  }
}
