/*
 * Message sink that discards every message passed to write.
 */
package org.tmatesoft.translator.daemon;

final class NullMessageSink implements MessageSink {

    @Override
    public void write(String message) {
    }
}
