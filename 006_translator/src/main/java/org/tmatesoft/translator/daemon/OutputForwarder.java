/*
 * Adapter that writes both sync messages, via toString, and plain lines to a CommandRequest, so
 * one object serves as message handler and as output handler.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.message.SyncMessageHandler;

public class OutputForwarder implements OutputHandler, SyncMessageHandler {

    @NotNull
    private final CommandRequest output;

    public OutputForwarder(@NotNull CommandRequest output) {
        this.output = output;
    }

    @Override
    public void handle(@NotNull SyncMessage message) {
        output.writeLine(message.toString());
    }

    @Override
    public void print(@Nullable String line) {
        // Null lines are dropped rather than written.
        if (line != null) {
            output.writeLine(line);
        }
    }
}
