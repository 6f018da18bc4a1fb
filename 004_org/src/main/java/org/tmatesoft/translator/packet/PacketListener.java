/*
 * Callback that receives one packet, which may be null.
 */
package org.tmatesoft.translator.packet;

import org.jetbrains.annotations.Nullable;

public interface PacketListener {
    void onPacket(@Nullable Packet packet);
}
