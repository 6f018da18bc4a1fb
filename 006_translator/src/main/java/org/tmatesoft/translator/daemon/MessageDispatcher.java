/*
 * Turns MESSAGE packets streamed by the daemon into sync messages: each line is parsed, recognized
 * messages go to the handler, and other lines are printed as plain output.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.packet.PacketListener;
import org.tmatesoft.translator.packet.Status;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.message.SyncMessageHandler;
import org.tmatesoft.translator.message.SyncMessageParser;

class MessageDispatcher implements PacketListener {

    private final SyncMessageHandler listener;
    private final OutputHandler defaultHandler;

    MessageDispatcher(@NotNull SyncMessageHandler listener) {
        this.listener = listener;
        // A handler that can also print, such as OutputForwarder, receives unparsed lines too; any
        // other handler falls back to OutputHandler.DEFAULT.
        if (listener instanceof OutputHandler) {
            defaultHandler = (OutputHandler) listener;
        } else {
            defaultHandler = OutputHandler.DEFAULT;
        }
    }

    @Override
    public void onPacket(@Nullable Packet packet) {
        if (packet == null || packet.getStatus() != Status.MESSAGE)
            return;

        final String line = packet.getText(1, 0);
        if (line == null)
            return;

        // Parsing uses the trimmed line, but an unparsed line is printed untrimmed.
        final SyncMessage message = SyncMessageParser.parse(line.trim());
        if (message != null) {
            listener.handle(message);
        } else {
            defaultHandler.print(line);
        }
    }
}
