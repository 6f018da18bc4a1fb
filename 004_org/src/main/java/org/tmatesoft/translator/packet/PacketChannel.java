/*
 * Sends and receives packets over one reader/writer pair. send writes a packet's tuple text and
 * flushes it; receive parses exactly one tuple from the reader. The same reader serves every
 * receive, so text after one packet's closing parenthesis is left for the next call.
 */
package org.tmatesoft.translator.packet;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.TranslatorException;

public class PacketChannel {
    private Writer writer;
    private Reader reader;

    public PacketChannel(@NotNull Reader reader, @NotNull Writer writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public void send(@NotNull Packet packet) throws TranslatorException {
        try {
            packet.write(getWriter());
            // Flushing makes the peer see the packet at once rather than when the writer's buffer
            // fills.
            getWriter().flush();
            Log2.getInstance().debug("Sent '%s'.", packet);
        } catch (IOException ex) {
            throw TranslatorException.wrapCause(ex);
        }
    }

    @NotNull
    public Packet receive() throws TranslatorException {
        final Node root = parse(getReader());
        Log2.getInstance().debug("Read '%s'.", root);
        return new Packet(root);
    }

    /**
     * Close errors are logged, not thrown, and the writer is still closed when closing the reader
     * fails.
     */
    public void close() {
        closeQuietly(getReader());
        closeQuietly(getWriter());
    }

    @NotNull
    private Node parse(@NotNull Reader reader) throws TranslatorException {
        return new TupleCodec().parseReader(reader);
    }

    @NotNull
    private Writer getWriter() {
        return writer;
    }

    @NotNull
    private Reader getReader() {
        return reader;
    }

    private void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                Log2.getInstance().error(ex);
            }
        }
    }
}
