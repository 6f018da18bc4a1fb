package org.tmatesoft.translator.protocol;

/**
 * Implement to handle packets.
 */
public interface PacketHandler {

    /**
     * Called with each decoded packet.
     */
    void handle(CommandResponse packet);
}
