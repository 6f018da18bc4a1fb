/*
 * Client side of a local daemon protocol: it finds or launches a background Java process for a
 * repository, then sends it one command packet per socket connection. The pid file is the shared
 * state; openConnection holds its lock while it reads, verifies, deletes or relaunches it. Each
 * command goes through openConnection, then a send, then the receive loop in sendCommand, and
 * checkResponse turns the final status into a normal return or an exception. Every new connection
 * starts with a version packet, which must be read before anything is sent. Shutdown, the
 * connection test and getInfo use the same pid information but talk to the daemon directly.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.applypatch.ClassPath;
import org.tmatesoft.translator.config.SettingsLoader;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.packet.PacketConnection;
import org.tmatesoft.translator.packet.PacketListener;
import org.tmatesoft.translator.packet.Status;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.hook2.ConflictPolicy;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.message.SyncMessageDispatcher;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class DaemonClient {

    /**
     * Socket read timeout of zero, which java.net.Socket treats as no limit, so reads block until
     * the daemon answers or closes the socket.
     */
    private static final int NO_TIMEOUT = 0;
    /**
     * Connect timeout in milliseconds for each socket, kept separate from the read timeout.
     */
    private static final int CONNECT_TIMEOUT = 1000;

    /**
     * Used by launchDaemon when the configured or given timeout is zero or negative: 10 * 60 *
     * 1000 = 600000 ms.
     */
    public static final int DEFAULT_LAUNCH_TIMEOUT = 10 * 60 * 1000;
    public static final String DEFAULT_CLIENT_NAME = "client";

    private static final String START_COMMAND = "start";
    private static final String SHUTDOWN_COMMAND = "shutdown";
    private static final String FETCH_COMMAND = "fetch";
    private static final String PUSH_COMMAND = "push";
    private static final String TEST_COMMAND = "test";

    @NotNull
    private final String clientName;

    @NotNull
    private final Config2 locks;
    @NotNull
    private final File directory;

    @NotNull
    private ConflictPolicy monitor;

    /**
     * Created on first use from the configured pid-file location and reused afterwards; see
     * getPidFile.
     */
    private PidFile pidFile;
    @NotNull
    private DaemonOptions config;

    @NotNull
    public static String toSlashPath(@NotNull File file) {
        // Gives command packets a separator-neutral path, so on Windows C:\repo\x becomes
        // C:/repo/x; on Unix-like systems the absolute path is unchanged.
        return file.getAbsolutePath().replace(File.separatorChar, '/');
    }

    @NotNull
    public static DaemonClient create(@NotNull File directory, @NotNull Config2 lockManager, @Nullable String clientName) {
        // The client is bound to the located repository's directory, which may differ from the
        // directory passed in, and the daemon settings come from that repository's settings.
        final RepositoryInfo repositoryInfo = RepositoryLocator.locateRepository(directory);
        final DaemonOptions config = SettingsLoader.loadFromSource(repositoryInfo).getDaemon();
        return new DaemonClient(config, repositoryInfo.getDirectory(), lockManager, ConflictPolicy.DEFAULT, clientName);
    }

    /**
     * A null policy falls back to ConflictPolicy.DEFAULT and a null name to "client", so the
     * getters never return null.
     */
    public DaemonClient(@NotNull DaemonOptions config, @NotNull File directory, @NotNull Config2 locks, @Nullable ConflictPolicy monitor, @Nullable String clientName) {
        this.config = config;
        this.directory = directory;
        this.locks = locks;
        this.monitor = monitor != null ? monitor : ConflictPolicy.DEFAULT;
        this.clientName = clientName != null ? clientName : DEFAULT_CLIENT_NAME;
    }

    /**
     * Main class that launchDaemon starts in the new process; subclasses can override it.
     */
    protected Class<?> getDaemonClass() {
        return SubGitDaemon.class;
    }

    public void start() throws TranslatorException {
        // Start carries only the repository path and passes no listener, so any MESSAGE packets
        // the daemon streams before its answer are dropped.
        final Packet startCommand = buildStartCommand();
        final Packet response = sendCommand(startCommand, null);
        checkResponse(startCommand, response);
    }

    /**
     * Asks a running daemon to stop and retries while it answers WARNING. It returns true when the
     * daemon stops, was not running, or was killed with force. opts gets progress callbacks, and
     * shutdownFinished is reported on every exit path, including exceptions.
     */
    public boolean shutdown(boolean force, final long shutdownTimeout, ConflictOptions options) throws TranslatorException {
        if (options == null) {
            options = ConflictOptions.DEFAULT;

        }
        final ConflictOptions opts = options;
        opts.shutdownStarted();

        // A pid file naming a process that verifyDaemon cannot confirm is reported and deleted.
        // info then becomes null, so the method returns true without sending anything.
        DaemonInfo info = readPidInfo();
        if (info.isValid()) {
            if (!verifyDaemon(info)) {
                opts.daemonNotFound(info.getPid());
                getPidFile().delete();
                info = null;
            }
        } else {
            opts.daemonNotFound(-1);
        }
        try {
            if (info != null && info.isValid()) {
                final long startTime = System.currentTimeMillis();
                // Back-off between retries: the sleep grows by 1000 ms after each WARNING answer
                // until it reaches 5000, giving 1000, 2000, 3000, 4000, 5000, 5000 ms and so on.
                long timeout = 1000;
                final int pid = info.getPid();
                final Packet shutdownCommand = Packet.build(SHUTDOWN_COMMAND, null, null);
                while (true) {
                    getMonitor().checkCancelled();

                    // Each retry opens a new connection, which the finally below closes before the
                    // next round.
                    final PacketConnection connection = connect(info, NO_TIMEOUT);
                    try {
                        // The first packet on a fresh connection is the version; it is read here
                        // so that the receive below gets the shutdown answer.
                        final Version version = readVersion(connection);
                        if (version != null) {
                            Logger2.get().debug("Daemon version is '%s-%s'.", version.getVersion(), version.getBuild());
                        }

                        getMonitor().checkCancelled();
                        connection.send(shutdownCommand);
                        opts.shutdownRequested(pid);

                        final Packet response = connection.receive();
                        // WARNING means the daemon is still busy; the elapsed time is measured
                        // from the first attempt, not from this one.
                        if (response != null && response.getStatus() == Status.WARNING) {
                            final long processedTime = System.currentTimeMillis() - startTime;
                            // A shutdownTimeout of zero or less disables this limit and the loop
                            // keeps retrying. With 8000 ms, WARNING answers are retried until more
                            // than 8000 ms have passed; then force kills the process and no force
                            // throws.
                            if (shutdownTimeout > 0 && processedTime > shutdownTimeout) {
                                opts.shutdownTimedOut(pid);
                                if (force) {
                                    return terminateDaemon(info, opts);
                                } else {
                                    throw FormattedException.create("Timeout exceeded waiting for the daemon shutdown;\ndaemon is busy performing translation, try again later.");
                                }
                            } else {
                                opts.waiting(pid, timeout);
                                getMonitor().checkCancelled();
                                try {
                                    Thread.sleep(timeout);
                                } catch (InterruptedException e) {
                                    //do nothing
                                }

                                if (timeout < 5000) {
                                    timeout += 1000;
                                }
                            }
                        } else if (response != null && response.getStatus() == Status.OK) {
                            // OK is the only answer that ends the loop with a clean stop.
                            opts.daemonStopped(pid);
                            return true;
                        } else if (force) {
                            // Any other status, or no answer, kills the process when force is set;
                            // without force the failure goes to opts and false is returned.
                            return terminateDaemon(info, opts);
                        } else {
                            final String errorText = response == null
                                    ? "unknown error"
                                    : getErrorText(response);
                            opts.shutdownFailed(pid, FormattedException.create("Error occurred when trying to shutdown daemon: %s.", errorText));
                            return false;
                        }
                    } finally {
                        connection.close();
                    }
                }
            } else {
                // Nothing to stop: a missing, invalid or unconfirmed pid entry counts as success.
                return true;
            }
        } finally {
            opts.shutdownFinished();
        }
    }

    /**
     * With a listener, MESSAGE packets streamed before the final answer are parsed into sync
     * messages; without one they are dropped.
     */
    public void fetch(@Nullable SyncListener syncLogger) throws TranslatorException {
        PacketListener dispatcher = null;
        if (syncLogger != null) {
            dispatcher = new MessageDispatcher(new SyncMessageDispatcher(syncLogger));
        }

        final Packet fetchCommand = buildFetchCommand();
        final Packet response = sendCommand(fetchCommand, dispatcher);
        checkResponse(fetchCommand, response);
    }

    /**
     * Sends fetch with the ASYNC option; the RawOutputDispatcher is created even when out is null,
     * so MESSAGE packets always reach a dispatcher.
     */
    public void fetchWithHandler(@Nullable OutputHandler out) throws TranslatorException {
        final Packet fetchCommand = buildFetchCommandWithOption();
        final Packet response = sendCommand(fetchCommand, new RawOutputDispatcher(out));
        checkResponse(fetchCommand, response);
    }

    public void push(@Nullable SyncListener syncLogger) throws TranslatorException {
        PacketListener dispatcher = null;
        if (syncLogger != null) {
            dispatcher = new MessageDispatcher(new SyncMessageDispatcher(syncLogger));
        }

        final Packet pushCommand = buildPushCommand();
        final Packet response = sendCommand(pushCommand, dispatcher);
        checkResponse(pushCommand, response);
    }

    public void pushWithHandler(@Nullable OutputHandler out) throws TranslatorException {

        final Packet pushCommand = buildPushCommandWithOption();
        final Packet response = sendCommand(pushCommand, new RawOutputDispatcher(out));
        checkResponse(pushCommand, response);
    }

    /**
     * Schedules a fetch on the daemon and returns once it is queued; the daemon's raw output goes
     * to the handler (fetchWithHandler).
     */
    public void scheduleSync(@Nullable OutputHandler out) throws TranslatorException {
        fetchWithHandler(out);
    }

    public void push(@Nullable OutputHandler out) throws TranslatorException {
        pushWithHandler(out);
    }

    /**
     * Kills the pid through Config2 and reports the outcome to options; the boolean becomes the
     * shutdown result when force applies.
     */
    private boolean terminateDaemon(DaemonInfo info, ConflictOptions options) {
        if (getLocks().terminateProcess(info.getPid())) {
            options.daemonKilled(info.getPid());
            return true;
        } else {
            options.daemonKillFailed(info.getPid());
            return false;
        }
    }

    /**
     * Opens a connection, launching the daemon if needed, sends one command and reads until the
     * first packet whose status is not MESSAGE, or null; that packet is returned for
     * checkResponse. MESSAGE packets go to dispatcher, or are discarded when it is null. The
     * connection is closed whatever happens.
     */
    @NotNull
    public Packet sendCommand(@NotNull Packet command, @Nullable PacketListener dispatcher) throws TranslatorException {
        final PacketConnection connection = openConnection(config.getLaunchTimeout());
        try {
            // Cancellation is checked before sending and before each receive, so a long stream of
            // messages can still be interrupted between packets.
            getMonitor().checkCancelled();
            connection.send(command);
            while (true) {
                getMonitor().checkCancelled();
                final Packet response = connection.receive();
                if (response != null && response.getStatus() == Status.MESSAGE) {
                    if (dispatcher != null) {
                        dispatcher.onPacket(response);
                    }
                } else {
                    return response;
                }
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Maps the final status: OK returns normally, null and each listed status become a specific
     * exception, and any status not listed here is reported as unknown.
     */
    public void checkResponse(@NotNull Packet command, @Nullable Packet response) throws TranslatorException {
        if (response == null) {
            throw TranslatorException.create("%s failed to read daemon response", getClientName());
        }
        if (response.getStatus() == Status.WARNING) {
            // Blank or missing text comes back as null, so the warning exception may carry no
            // message.
            final String warning = getResponseText(response);
            throw new CommandWarningException(warning);
        } else if (response.getStatus() == Status.ERROR) {
            throw TranslatorException.create(getErrorText(response));
        } else if (response.getStatus() == Status.FORMATTED_ERROR) {
            final String formattedError = getErrorText(response);
            throw new FormattedException(formattedError);
        } else if (response.getStatus() == Status.SKIP) {
            throw TranslatorException.create("'%s' packet sent by %s has been rejected by the daemon", command.getName(), getClientName());
        } else if (response.getStatus() != Status.OK) {
            throw TranslatorException.create("%s received packet of unknown type '%s'", getClientName(), response.getStatus());
        }
    }

    /**
     * Opens a connection with the given launch timeout and prints pid and port from the pid file.
     * The finally always tears down, even after success: it kills the process named by a valid pid
     * file and deletes that file. Lombok's SneakyThrows lets the checked TranslatorException
     * escape without a throws clause.
     */
    @SneakyThrows
    public void testConnection(@NotNull ReportMessages report, int launchTimeout) {
        final long start = System.currentTimeMillis();
        try {
            final PacketConnection connection = openConnection(launchTimeout);
            if (connection == null) {
                throw TranslatorException.create("Failed to open socket");
            }
            try {
                report.print("Opened connection:");
                final DaemonInfo info = readPidInfo();
                if (info != null && info.isValid()) {
                    report.print("pid  = %s", info.getPid());
                    report.print("port = %s", info.getPort());
                    return;
                } else {
                    throw TranslatorException.create("Failed to read pid file");
                }
            } finally {
                connection.close();
            }
        } finally {
            // Pid-file errors during teardown are only logged, so the timing line is still
            // printed.
            try {
                final DaemonInfo info = readPidInfo();
                if (!info.isValid()) {
                    Logger2.get().debug("Daemon generated invalid descriptor %s", info);
                }
                if (info.isValid()) {
                    getLocks().terminateProcess(info.getPid());
                }
            } catch (TranslatorException e) {
                Logger2.get().error(e);
            }
            getPidFile().delete();
            final long diff = System.currentTimeMillis() - start;
            report.print("Total test time: %s milliseconds", diff);
        }
    }

    @NotNull
    private Packet buildStartCommand() {
        CommandLineBuilder args = new CommandLineBuilder();
        args.setCommand(START_COMMAND);
        args.addArgument(toSlashPath(getDirectory()));
        return Packet.fromArguments(args.build());
    }

    @NotNull
    private Packet buildFetchCommand() {
        CommandLineBuilder args = new CommandLineBuilder();
        args.setCommand(FETCH_COMMAND);
        args.addArgument(toSlashPath(getDirectory()));
        return Packet.fromArguments(args.build());
    }

    @NotNull
    private Packet buildPushCommand() {
        CommandLineBuilder args = new CommandLineBuilder();
        args.setCommand(PUSH_COMMAND);
        args.addArgument(toSlashPath(getDirectory()));
        return Packet.fromArguments(args.build());
    }

    @NotNull
    private Packet buildFetchCommandWithOption() {
        CommandLineBuilder args = new CommandLineBuilder();
        args.setCommand(FETCH_COMMAND);
        args.addArgument(toSlashPath(getDirectory()));
        args.addOption(CommandOption.ASYNC);
        return Packet.fromArguments(args.build());
    }

    @NotNull
    private Packet buildPushCommandWithOption() {
        CommandLineBuilder args = new CommandLineBuilder();
        args.setCommand(PUSH_COMMAND);
        args.addArgument(toSlashPath(getDirectory()));
        args.addOption(CommandOption.ASYNC);
        return Packet.fromArguments(args.build());
    }

    /**
     * Wraps any IOException from socket setup as TranslatorException. The connection is returned
     * before its version packet is read, so callers read it first.
     */
    @NotNull
    private PacketConnection connect(@NotNull DaemonInfo info, int soTimeout) throws TranslatorException {
        try {
            final Socket socket = createSocket(info.getPort(), info.getAddress(), CONNECT_TIMEOUT, soTimeout);
            return new PacketConnection(socket);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Returns a connection to a live daemon whose version packet has already been read. Under the
     * pid-file lock it discards an unconfirmed pid entry, launches the daemon when there is no
     * valid info, then connects. The lock is released in finally, on success or failure, so
     * clients sharing the pid file cannot interleave between reading and relaunching.
     */
    @NotNull
    private PacketConnection openConnection(int launchTimeout) throws TranslatorException {
        ExclusiveLock fileLock = null;
        try {
            fileLock = getPidFile().lock();
            DaemonInfo info = readPidInfo();
            if (info.isValid() && !verifyDaemon(info)) {
                getPidFile().delete();
                info = null;
            }

            // A deleted entry and an invalid pid file both lead to a launch; launchDaemon waits
            // until the new daemon writes its info or the deadline passes.
            if (info == null || !info.isValid()) {
                info = launchDaemon(launchTimeout);
            }
            if (info.isValid() && 1 > 0) {
                getMonitor().checkCancelled();
                try {
                    final PacketConnection connection = connect(info, NO_TIMEOUT);
                    final Version version = readVersion(connection);
                    if (version != null) {
                        Logger2.get().debug("Daemon version is '%s-%s'.", version.getVersion(), version.getBuild());
                    }
                    return connection;
                } catch (TranslatorException error) {
                    // Connection failures are rewrapped with the pid information, to show which
                    // daemon was tried.
                    throw TranslatorException.wrap(error, "Failed to open connection to the daemon '%s'.", info);
                }
            } else {
                throw TranslatorException.create("Failed to open connection to the daemon '%s'.", info);
            }
        } finally {
            Logger2.get().debug("About to release lock: %s", fileLock);
            if (fileLock != null) {
                fileLock.release();
            }
        }
    }

    /**
     * Decides whether pid-file info describes a live daemon. A running pid is accepted at once. A
     * pid that is not running and was recorded for the current user is rejected. Otherwise it
     * tries the socket: reading the version and sending a test packet mean true, and a
     * TranslatorException is logged and means false.
     */
    private boolean verifyDaemon(DaemonInfo info) {
        if (getLocks().isProcessRunning(info.getPid()))
            return true;

        final String processUser = info.getUser();
        if (processUser != null && processUser.equals(getLocks().getCurrentUser())) {
            Logger2.get().debug("Daemon was launched on behalf of current user: %s", processUser);
            return false;
        }

        PacketConnection connection = null;
        try {
            connection = connect(info, NO_TIMEOUT);
            if (connection != null) {
                readVersion(connection);
                sendTestPacket(connection);
                return true;
            }
        } catch (TranslatorException e) {
            Logger2.get().error(e, "Failed to open connection to daemon: %s", info);
        } finally {
            // Errors while closing are logged and swallowed, so they cannot change the decision.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable th) {
                Logger2.get().error(th);
            }
        }
        return false;
    }

    /**
     * Carries only the test command name, with no repository argument.
     */
    private void sendTestPacket(PacketConnection connection) throws TranslatorException {
        CommandLineBuilder args = new CommandLineBuilder();
        args.setCommand(TEST_COMMAND);
        connection.send(Packet.fromArguments(args.build()));
    }

    /**
     * Connects to the raw address bytes from the pid file; InetAddress.getByAddress accepts 4 or
     * 16 bytes and throws UnknownHostException, an IOException, for any other length.
     */
    @NotNull
    private Socket createSocket(int port, byte[] address, int connectTimeout, int soTimeout) throws IOException {
        final Socket socket = new Socket();
        socket.setSoTimeout(soTimeout);
        socket.setReuseAddress(true);
        socket.connect(new InetSocketAddress(InetAddress.getByAddress(address), port), connectTimeout);
        return socket;
    }

    /**
     * Reads one packet and turns it into a version; callers do this once, right after connecting
     * and before sending.
     */
    @NotNull
    private Version readVersion(PacketConnection connection) throws TranslatorException {
        final Packet versionPackage = connection.receive();
        return Version.fromPacket(versionPackage);
    }

    /**
     * Passes the repository's absolute path and the absolute launch deadline, in milliseconds, as
     * options to the new process; protected so subclasses can change them.
     */
    protected CommandLine buildLaunchArguments(long deadline) {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.addOptionWithValue(SubGitDaemon.svnOption, getDirectory().getAbsolutePath());
        builder.addOptionWithValue(SubGitDaemon.limitOption, String.valueOf(deadline));
        return builder.build();
    }

    /**
     * Starts a new daemon process and blocks until it publishes valid pid info or the deadline
     * passes; openConnection calls it while holding the pid-file lock.
     */
    @NotNull
    private DaemonInfo launchDaemon(int launchTimeout) throws TranslatorException {
        getMonitor().checkCancelled();
        // Removing the old file first means waitForDaemon can only find info written after this
        // point.
        getPidFile().delete();

        final File currentDirectory = getDirectory();
        final String classPath = buildClasspath();

        // Example: launchTimeout 0 becomes 600000, so a start at 1000000 ms gives a deadline of
        // 1600000 ms, which is used both by the daemon and by waitForDaemon.
        if (launchTimeout <= 0)
            launchTimeout = DEFAULT_LAUNCH_TIMEOUT;

        final long startTime = System.currentTimeMillis();
        final long deadline = startTime + launchTimeout;

        final CommandLine launchArguments = buildLaunchArguments(deadline);

        final List<String> javaOptions = new ArrayList<String>();
        // Bare entries become system properties: foo=bar turns into -Dfoo=bar, while -Xmx512m is
        // kept as it is.
        for (String opt : getConfig().getJavaOptions()) {
            if (!opt.startsWith("-")) {
                opt = "-D" + opt;
            }
            javaOptions.add(opt);
        }

        Logger2.get().debug("Launching daemon, classpath: %s\njava options: %s\nworking directory: %s\nlaunch timeout: %s\narguments: %s",
                classPath, javaOptions, currentDirectory, launchTimeout, launchArguments);

        // Only launchProcess returning false is reported here; a process that starts but never
        // writes the pid file is left to waitForDaemon and the deadline.
        if (!getLocks().launchProcess(currentDirectory, javaOptions, getDaemonClass(), launchArguments.getArguments(), classPath)) {
            throw TranslatorException.create("Failed to launch daemon process.");
        }

        getMonitor().checkCancelled();
        return getPidFile().waitForDaemon(deadline, getMonitor());
    }

    /**
     * The configured classpath setting is resolved against the repository directory and turned
     * into a path string.
     */
    private String buildClasspath() {
        final String classpath = getConfig().getClasspath();
        return ClassPath.ofFileOrDirectory(getDirectory(), classpath).toPathString();
    }

    /**
     * Reads the packet text at getText(1, 0). Whitespace-only text becomes null; any other text,
     * including null, is returned unchanged.
     */
    @Nullable
    private static String getErrorText(@NotNull Packet packet) {
        final String result = packet.getText(1, 0);
        if (result != null && result.trim().length() == 0) {
            return null;
        }
        return result;
    }

    /**
     * Same rule as getErrorText, used for the text of WARNING answers.
     */
    @Nullable
    private static String getResponseText(@NotNull Packet packet) {
        final String result = packet.getText(1, 0);
        if (result != null && result.trim().length() == 0) {
            return null;
        }
        return result;
    }

    @NotNull
    private Config2 getLocks() {
        return locks;
    }

    @NotNull
    private DaemonOptions getConfig() {
        return config;
    }

    /**
     * Created once, then shared by every method, so all calls in this client use the same PidFile
     * object.
     */
    @NotNull
    private PidFile getPidFile() throws TranslatorException {
        if (pidFile == null) {
            pidFile = new PidFile(getConfig().getPidFileLocation());
        }
        return pidFile;
    }

    /**
     * Reads and logs the current pid-file contents anew on each call, so the result reflects
     * changes made by other processes.
     */
    @NotNull
    protected DaemonInfo readPidInfo() throws TranslatorException {
        DaemonInfo info = getPidFile().read();
        Logger2.get().debug("Daemon info %s from file '%s'", info, getPidFile().getFile());
        return info;
    }

    @NotNull
    protected File getDirectory() {
        return directory;
    }

    @NotNull
    private ConflictPolicy getMonitor() {
        return monitor;
    }

    @NotNull
    private String getClientName() {
        return clientName;
    }

    /**
     * Launches the daemon unless it runs, then tells what runs: its pid-file information and the
     * version it reports (the shared daemon start prints it).
     */
    @NotNull
    public RunningDaemon getInfo() throws TranslatorException {
        // openConnection makes sure a daemon is live, launching it if needed; that connection is
        // closed at once and a second one is opened to the address from the pid file.
        openConnection(getConfig().getLaunchTimeout()).close();
        final DaemonInfo info = readPidInfo();
        final PacketConnection connection = connect(info, NO_TIMEOUT);
        try {
            // The version is read from this second connection, and then a test packet is sent, as
            // in verifyDaemon.
            final Version version = readVersion(connection);
            sendTestPacket(connection);
            return new RunningDaemon(info, version);
        } finally {
            connection.close();
        }
    }

    /**
     * A running daemon: its pid-file information and version.
     */
    public static final class RunningDaemon {
        @NotNull
        private final DaemonInfo info;
        @Nullable
        private final Version version;

        RunningDaemon(@NotNull DaemonInfo info, @Nullable Version version) {
            this.info = info;
            this.version = version;
        }

        @NotNull
        public DaemonInfo getDaemonInfo() {
            return info;
        }

        /**
         * Shortcut to the pid from the pid-file information.
         */
        public int getPid() {
            return info.getPid();
        }

        @Nullable
        public Version getVersion() {
            return version;
        }
    }
}
