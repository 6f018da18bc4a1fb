/*
 * Sends a packet by writing its S-expression text to the writer and flushing. Receives by parsing
 * exactly one top-level S-expression from the reader. Each packet sent or read is logged.
 */
package org.tmatesoft.translator.protocol;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads and writes packets.
 */
public class PacketStream {

    private Writer writer;
    private Reader reader;

    public PacketStream(Reader reader, Writer writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public void send(CommandResponse response) throws TranslatorException {
        try {
            response.writeTo(getWriter());
            // Without the flush the text could stay in the writer's buffer while the peer blocks
            // waiting for it.
            getWriter().flush();
            Log.getInstance().logFormatted("Sent '%s'.", response);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public CommandResponse receive() throws TranslatorException {
        // Blocks until the outermost list of one packet closes. If the stream ends first, a
        // "Malformed data." TranslatorException is thrown.
        SExpr tree = parseFrom(getReader());
        Log.getInstance().logFormatted("Read '%s'.", tree);
        return new CommandResponse(tree);
    }

    public void close() {
        closeQuietly(getReader());
        closeQuietly(getWriter());
    }

    private SExpr parseFrom(Reader reader) throws TranslatorException {
        // parseList stops right after the closing parenthesis and leaves nothing pushed back, so
        // the characters of the next packet stay in the shared reader for the next receive.
        SExprCodec codec = new SExprCodec();
        return codec.parseReader(reader);
    }

    private Writer getWriter() {
        return writer;
    }

    private Reader getReader() {
        return reader;
    }

    /**
     * A failure while closing is logged, so closing the writer is still attempted after the reader
     * fails to close.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.getInstance().logException(e);
            }
        }
    }
}
