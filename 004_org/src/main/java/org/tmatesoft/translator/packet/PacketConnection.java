/*
 * Wraps a socket as a packet connection. The first send or receive opens a reader and a writer on
 * the socket streams in the chosen encoding (UTF-8 by default) and keeps them in one PacketChannel
 * for later calls. setEncoding therefore only takes effect when it is called before that first
 * use. closeQuietly closes the channel and the socket, then drops the channel.
 */
package org.tmatesoft.translator.packet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.TranslatorException;

public class PacketConnection {
    private PacketChannel channel;
    private Socket socket;
    private String encoding;

    public PacketConnection(@NotNull Socket socket) {
        setSocket(socket);
        setEncoding("UTF-8");
    }

    private void setSocket(@NotNull Socket socket) {
        this.socket = socket;
    }

    /**
     * Socket read time-out in milliseconds, with 0 meaning wait without limit. A timed-out read
     * surfaces from receive as a TranslatorException. A failure to set the time-out is only
     * logged.
     */
    public void setTimeout(int soTimeout) {
        try {
            getSocket().setSoTimeout(soTimeout);
        } catch (SocketException e) {
            Log2.getInstance().error(e);
        }
    }

    public void setEncoding(@NotNull String encoding) {
        this.encoding = encoding;
    }

    public void send(Packet packet) throws TranslatorException {
        getChannel().send(packet);
    }

    @NotNull
    public Packet receive() throws TranslatorException {
        return getChannel().receive();
    }

    public void closeQuietly() {
        try {
            // getChannel may open the streams here only to close them. A failure is logged, and
            // the socket is still closed.
            getChannel().close();
        } catch (TranslatorException ex) {
            Log2.getInstance().error(ex);
        }

        if (getSocket() != null) {
            try {
                getSocket().close();
            } catch (IOException e) {
                Log2.getInstance().error(e);
            }
        }

        // A later send or receive would open new streams on the closed socket, which fails with a
        // TranslatorException.
        this.channel = null;
    }

    @NotNull
    private Socket getSocket() {
        return socket;
    }

    @NotNull
    private PacketChannel getChannel() throws TranslatorException {
        if (this.channel == null) {
            final InputStreamReader in;
            final OutputStreamWriter out;
            try {
                in = new InputStreamReader(getSocket().getInputStream(), getEncoding());
                out = new OutputStreamWriter(getSocket().getOutputStream(), getEncoding());
            } catch (IOException e) {
                throw TranslatorException.wrapCause(e);
            }
            this.channel = new PacketChannel(in, out);
        }
        return channel;
    }

    @NotNull
    private String getEncoding() {
        return encoding;
    }

    /**
     * The names the 006 daemon and client use for send, receive and closeQuietly.
     */
    public void write(Packet packet) throws TranslatorException {
        send(packet);
    }

    @NotNull
    public Packet read() throws TranslatorException {
        return receive();
    }

    public void close() {
        closeQuietly();
    }
}
