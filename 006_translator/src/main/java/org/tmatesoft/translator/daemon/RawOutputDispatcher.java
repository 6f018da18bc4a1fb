package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.packet.PacketListener;
import org.tmatesoft.translator.packet.Status;

/**
 * Writes the text of the MESSAGE packets a daemon sends to an output handler, unparsed. Other
 * kinds of packet and packets without text are dropped; a null handler becomes
 * OutputHandler.DEFAULT.
 */
class RawOutputDispatcher implements PacketListener {

    private final OutputHandler output;

    RawOutputDispatcher(@Nullable OutputHandler output) {
        this.output = output != null ? output : OutputHandler.DEFAULT;
    }

    @Override
    public void onPacket(@Nullable Packet packet) {
        if (packet == null || packet.getStatus() != Status.MESSAGE) {
            return;
        }

        // This is the same text field HookReporter reads. A MESSAGE packet with no text there
        // prints nothing.
        final String line = packet.getText(1, 0);
        if (line == null) {
            return;
        }

        output.print(line);
    }
}
