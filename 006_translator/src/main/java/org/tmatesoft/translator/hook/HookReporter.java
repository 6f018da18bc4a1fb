package org.tmatesoft.translator.hook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.packet.PacketListener;
import org.tmatesoft.translator.packet.Status;
import org.tmatesoft.translator.process.ReportMessages;

/**
 * Shows the daemon's progress lines while a hook waits for its response: every MESSAGE packet's
 * text goes to the hook's error stream, which git and svn show to the pushing or committing user.
 */
public class HookReporter implements PacketListener {

    @NotNull
    private final ReportMessages reporter;

    public HookReporter(@NotNull ReportMessages reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onPacket(@Nullable Packet packet) {
        // Null packets and every status other than MESSAGE are ignored here.
        if (packet == null || packet.getStatus() != Status.MESSAGE) {
            return;
        }
        final String line = packet.getText(1, 0);
        if (line != null) {
            // Written to the error stream, the one the hook's caller shows the user. A packet with
            // no text prints nothing.
            reporter.printErrLine(line);
        }
    }
}
