/*
 * Wraps an open socket and builds a PacketStream over it on first use, with character readers and
 * writers in the configured encoding, UTF-8 by default. send, receive and readRequest all go
 * through that stream. handshake sends the version packet. close shuts the stream and then the
 * socket, and clears the stream reference.
 */
package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketException;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

/**
 * A socket connection transferring packets.
 */
public class ClientConnection {

    private Socket socket;
    private PacketStream stream;
    private String encoding;

    /**
     * Create connection with socket opened
     */
    public ClientConnection(Socket socket) {
        // The encoding is read only when the stream is first built, so setEncoding must be called
        // before the first send or receive to take effect.
        setSocket(socket);
        setEncoding("UTF-8");
    }

    private void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Limits how long a receive blocks. A timed-out read fails with a TranslatorException.
     */
    public void setTimeout(int millis) {
        try {
            // A SocketException is logged rather than thrown, so the caller is not told when the
            // timeout was not applied.
            getSocket().setSoTimeout(millis);
        } catch (SocketException e) {
            Log.getInstance().logException(e);
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void send(CommandResponse response) throws TranslatorException {
        getStream().send(response);
    }

    public CommandResponse receive() throws TranslatorException {
        return getStream().receive();
    }

    public void close() {
        try {
            // If no stream exists yet, getStream builds one here just to close it. A failure while
            // doing so is logged and the socket is still closed.
            getStream().close();
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
        }
        if (getSocket() != null) {
            try {
                getSocket().close();
            } catch (IOException e) {
                Log.getInstance().logException(e);
            }
        }
        // Clearing the reference means a later send or receive builds a new stream over the
        // already closed socket.
        stream = null;
    }

    private Socket getSocket() {
        return socket;
    }

    /**
     * Created once and cached, so every packet on this connection shares the same reader and
     * writer and their buffered state.
     */
    private PacketStream getStream() throws TranslatorException {
        if (stream == null) {
            Reader reader;
            Writer writer;
            try {
                reader = new InputStreamReader(getSocket().getInputStream(), getEncoding());
                writer = new OutputStreamWriter(getSocket().getOutputStream(), getEncoding());
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }
            stream = new PacketStream(reader, writer);
        }
        return stream;
    }

    private String getEncoding() {
        return encoding;
    }

    /**
     * Sends the greeting the client reads first: ("version" (buildVersion buildNumber)).
     */
    public void handshake(String buildVersion) throws TranslatorException {
        // Through CommandResponse.build this produces text such as "(version (1.0 42 ))" for build
        // version 1.0 and build number 42.
        send(CommandResponse.build("version", null, buildVersion, Version.getInstance().getBuildNumber()));
    }

    public CommandResponse readRequest() throws TranslatorException {
        return receive();
    }
}
