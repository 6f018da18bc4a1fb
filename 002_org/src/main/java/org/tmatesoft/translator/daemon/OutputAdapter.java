/*
 * Sends both sync messages and plain strings to one CommandContext, so a single object can serve
 * as either kind of sink.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.sync.SyncMessageSink;

public class OutputAdapter implements MessageSink, SyncMessageSink {

    private final CommandContext target;

    public OutputAdapter(CommandContext target) {
        this.target = target;
    }

    @Override
    public void accept(SyncMessage message) {
        target.write(message.toString());
    }

    @Override
    public void write(String string) {
        // Null strings are dropped rather than written.
        if (string != null) {
            target.write(string);
        }
    }

}
