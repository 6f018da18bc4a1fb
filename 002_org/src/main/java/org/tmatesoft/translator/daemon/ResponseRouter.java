/*
 * Packet handler that parses each MESSAGE packet's text into a sync message and hands recognized
 * messages to the sync listener. Lines the parser does not recognize go to the listener as plain
 * text when it also implements MessageSink, and to the default sink otherwise.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.protocol.PacketHandler;
import org.tmatesoft.translator.packet.Status;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.sync.SyncMessageParser;
import org.tmatesoft.translator.sync.SyncMessageSink;

public class ResponseRouter implements PacketHandler {

  private final SyncMessageSink eventListener;
  private final MessageSink textSink;

  public ResponseRouter(SyncMessageSink eventListener) {
    this.eventListener = eventListener;

    if (eventListener instanceof MessageSink) {
      this.textSink = (MessageSink) eventListener;
    } else {
      this.textSink = MessageSink.DEFAULT;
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

    // The line is trimmed only for parsing; an unrecognized line is written with its original
    // spacing.
    SyncMessage message = SyncMessageParser.parse(line.trim());
    if (message != null) {
      eventListener.accept(message);
    } else {
      textSink.write(line);
    }
  }
}
