package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.applypatch.SignalThread;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.packet.PacketConnection;
import org.tmatesoft.translator.packet.Status;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.ExecutionEnvironment;
import org.tmatesoft.translator.process.Session;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The environment one daemon request runs in: the daemon's session, the daemon that accepted the
 * request and the connection to the client. Lines written here reach the client as MESSAGE packets
 * while the command runs; the final status packet is written by the daemon.
 */
public class CommandRequest implements ExecutionEnvironment {

    /**
     * The same session instance the daemon passed in; setUp and tearDown act on it directly.
     */
    @NotNull
    private final Session session;
    @NotNull
    private final CommandDaemon daemon;
    @NotNull
    private final PacketConnection connection;

    public CommandRequest(@NotNull Session session, @NotNull CommandDaemon daemon, @NotNull PacketConnection connection) {
        this.session = session;
        this.daemon = daemon;
        this.connection = connection;
    }

    @NotNull
    @Override
    public Platform2 getContext() {
        return session.getContext();
    }

    @NotNull
    @Override
    public ConsolePrinter getOutput() {
        return session.getOutput();
    }

    @Override
    public void setUp() {
        session.setUp();
    }

    @Override
    public void tearDown() {
        session.tearDown();
    }

    /**
     * The signal thread of the daemon's session; null until the session has been set up.
     */
    @Nullable
    public SignalThread getSignalThread() {
        return session.getSignalThread();
    }

    @NotNull
    public CommandDaemon getDaemon() {
        return daemon;
    }

    @NotNull
    public PacketConnection getConnection() {
        return connection;
    }

    /**
     * Sends one line of output to the client. A failure to send is logged only, so progress output
     * cannot fail the command.
     */
    public void write(@Nullable String line) {
        // The packet is built outside the try so the error log can show it.
        final Packet packet = Packet.of(Status.MESSAGE, line);
        try {
            connection.send(packet);
        } catch (TranslatorException e) {
            Log2.getInstance().error(e, "Failed to send message packet %s", packet);
        }
    }

    /**
     * Same as write(): one MESSAGE packet per call.
     */
    public void writeLine(@Nullable String line) {
        write(line);
    }

    /**
     * Same as write(); there is no distinct message type.
     */
    public void printMessage(@Nullable String message) {
        write(message);
    }
}
