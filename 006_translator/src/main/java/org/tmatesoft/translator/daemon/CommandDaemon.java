/*
 * Runs a background daemon that claims a pid file, accepts client sockets and runs each client's
 * command on a thread pool, answering with a status packet. serve() writes and checks the pid
 * file, installs a JVM shutdown hook, then loops on accept. For each connection, the accept thread
 * sends a version greeting and reads the request, and the command runs on a pool thread.
 * runningCommands counts open connections and async tasks, and together with the per-repository
 * sync sessions and the optional poller it decides whether requestShutdown may stop the daemon.
 * Every finished command or task calls requestShutdown. That call either shuts the daemon down
 * fully (pool, pid file, hook, socket, listeners), schedules a later attempt, or declines.
 */
package org.tmatesoft.translator.daemon;

import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.packet.PacketConnection;
import org.tmatesoft.translator.packet.Status;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.hook2.RepositoryAccess;
import org.tmatesoft.translator.process.CommandArguments;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ProcessCommand;
import org.tmatesoft.translator.process.Session;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class CommandDaemon implements Runnable {

    // Common constants applicable to everything
    // -------------------------------------------------------------------------------------------------------------------------------------------

    public static final String FETCHED_REFS_MSG = "fetched refs:";
    public static final String UNSYNCED_COMMITS_MSG = "unsynced commits:";
    public static final String SYNC_UNSYNCED_MSG = "Trying to synchronize unsynced commits:";

    public static final String TRANSLATING_GIT_TO_SVN_MSG = "translating Git commits to SVN revisions...";
    public static final String TRANSLATING_SVN_TO_GIT_MSG = "translating SVN revisions to Git commits...";

    /**
     * Delay before another attempt when an IDLE request finds a shutdown already in progress or
     * connections still open.
     */
    public static final long SHUTDOWN_RETRY_DELAY_MS = 1500;

    /**
     * Delay of the first shutdown check that serve schedules in non-standalone mode: 60000 ms, one
     * minute.
     */
    private static final int LICENSE_CHECK_DELAY_MS = 60000;
    /**
     * Pool threads beyond the core ones end after 600000 ms (ten minutes) without work, while core
     * threads stay alive.
     */
    private static final int THREAD_KEEP_ALIVE_MS = 600000;
    private static final int CORE_POOL_SIZE = 4;

    private final CommandRegistry<CommandRequest> commandRegistry;
    private final DaemonInfo daemonInfo;
    private final PidFile pidFile;
    private final long pidLockTimeout;
    private final Session settings;
    private final long idleShutdownDelay;

    private ServerSocket serverSocket;
    private ExecutorService executor;
    private ShutdownHook shutdownHook;

    /**
     * Sync sessions keyed by absolute directory path, so each directory has at most one session.
     */
    private final Map<String, DaemonSession> syncQueues;
    /**
     * Open client connections plus pending async tasks. It is raised before work is handed to the
     * pool, lowered when that work ends, and read by requestShutdown to decide whether the daemon
     * is busy.
     */
    final AtomicInteger runningCommands;
    /**
     * One permit, so only one requestShutdown runs its checks at a time. A competing call does not
     * wait: it either retries later or gives up.
     */
    private final Semaphore shutdownSemaphore = new Semaphore(1);
    /**
     * One permit, so at most one license check runs at a time.
     */
    final Semaphore licenseSemaphore;
    /**
     * Time in milliseconds of the last markActivity call, and 0 until the first one.
     */
    private final AtomicLong lastActivity;
    private final ShutdownScheduler shutdownScheduler;
    /**
     * Created by the first startPoller call and null until then, which allQueuesIdle treats as
     * idle.
     */
    private TaskScheduler repositoryPoller;

    /**
     * Guarded by synchronizing on the set itself. LinkedHashSet keeps registration order for
     * notifications and ignores a listener added twice.
     */
    private final Set<DaemonListener> listeners;
    /**
     * In standalone mode the daemon skips license checks and the first shutdown check, and leaves
     * the logger open when run returns.
     */
    private final boolean standalone;

    // ===========================================================================================================================================
    // LIFECYCLE [INITIALIZE]
    // ===========================================================================================================================================

    public CommandDaemon(@NotNull DaemonInfo daemonInfo,
                         @NotNull File pidFile,
                         @NotNull ServerSocket serverSocket,
                         long pidLockTimeout,
                         long shutdownDelay,
                         @NotNull Session daemonSettings,
                         @NotNull CommandRegistry<CommandRequest> commandRegistry,
                         boolean standalone) throws TranslatorException {
        // Only stores state; the pid file is written and the socket served later, in run.
        this.commandRegistry = commandRegistry;
        this.daemonInfo = daemonInfo;
        this.pidFile = new PidFile(pidFile);
        this.pidLockTimeout = pidLockTimeout;
        this.serverSocket = serverSocket;
        this.settings = daemonSettings;
        this.syncQueues = new HashMap<String, DaemonSession>();
        this.runningCommands = new AtomicInteger(0);
        this.idleShutdownDelay = shutdownDelay;
        this.licenseSemaphore = new Semaphore(1);
        this.lastActivity = new AtomicLong(0);
        this.shutdownScheduler = new ShutdownScheduler(this);
        this.standalone = standalone;
        this.listeners = new LinkedHashSet<DaemonListener>();
    }

    public void addListener(@NotNull DaemonListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(@NotNull DaemonListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // ===========================================================================================================================================
    // GETTERS
    // ===========================================================================================================================================

    /** Gets pid file */
    @NotNull
    public PidFile getPidFile() {
        return pidFile;
    }

    /** Gets settings of this daemon */
    @NotNull
    public Session getSettings() {
        return settings;
    }

    /** Gets daemon configuration */
    @NotNull
    public Platform2 getConfig() {
        return getSettings().getContext();
    }

    // ===========================================================================================================================================
    // SYNC QUEUES
    // ===========================================================================================================================================

    public synchronized TaskScheduler startPoller(File directory) {
        // Only the first call's directory is used; later calls return the existing poller whatever
        // directory they pass.
        if (this.repositoryPoller == null) {
            this.repositoryPoller = new TaskScheduler(this, directory);
            this.repositoryPoller.start();
        }
        return repositoryPoller;
    }

    @Nullable
    public TaskScheduler getPoller() {
        return repositoryPoller;
    }

    /** Gets the sync queue for the specified repository and creates one if none exists. */
    public synchronized DaemonSession getSyncQueue(@NotNull RepositoryAccess repository) {

        // Keying by absolute path makes two repository objects for the same folder share one
        // session. For example, "repo" and "<cwd>/repo" both resolve to "<cwd>/repo".
        String directoryPath = repository.getDirectory().getAbsolutePath();

        if (!syncQueues.containsKey(directoryPath)) {
            DaemonSession queue = createSyncQueue(repository);
            // The session is started before it is stored in the map, and the method lock keeps a
            // second caller from creating a duplicate in the meantime.
            queue.start();
            syncQueues.put(directoryPath, queue);

            // debug logging
            Logger2.getInstance().debug("Added new sync queue for repositorySync %s", directoryPath);
            Logger2.getInstance().debug("Total count of sync queues: %s", syncQueues.size());
        }

        return syncQueues.get(directoryPath);
    }

    @NotNull
    private DaemonSession createSyncQueue(@NotNull RepositoryAccess repository) {
        return repository.openSession(this);
    }

    /**
     * Returns true only if every sync session and the poller, when one exists, report idle, and
     * also returns true when there are no sessions and no poller. requestShutdown calls it while
     * already holding this lock.
     */
    private synchronized boolean allQueuesIdle() {

        // check syncQueues for idle

        for (DaemonSession queue : syncQueues.values()) {
            if (!queue.isIdle()) {
                return false;
            }
        }

        // check poller, if created
        if (repositoryPoller != null && !repositoryPoller.isIdle()) {
            return false;
        }

        return true;
    }

    // ===========================================================================================================================================
    // DAEMON MAIN THREAD
    // ===========================================================================================================================================

    private void closeServerSocket() {
        // Setting the field to null after closing is what ends the accept loop in serve, and it
        // makes a second call do nothing.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ioe) {
                Logger2.getInstance().error(ioe);
            }
            serverSocket = null;
        }
    }

    @Override
    public void run() {

        Logger2.getInstance().info("Daemon thread started");

        try {
            serve();
        } finally {

            // A standalone daemon leaves the shared logger open; otherwise the logger is closed
            // however serving ends.
            if (!standalone) {
                Logger2.getInstance().close();
            }
        }
    }

    private void serve() {

        DaemonInfo actualDaemonInfo;

        try {
            // write the pid file and make sure it refers to this daemon
            actualDaemonInfo = getPidFile().write(getDaemonInfo(), pidLockTimeout);
            // A mismatch means another daemon's info ended up in the file, so this one returns
            // without serving and without installing a shutdown hook.
            if (actualDaemonInfo == null || !actualDaemonInfo.equals(getDaemonInfo())) {
                Logger2.getInstance().debug("Cannot read pid file back from '%s', exiting.", getPidFile().getFile());
                return;
            }

            if (actualDaemonInfo != null) {
                installShutdownHook(actualDaemonInfo);
            }

        } catch (TranslatorException pidException) {
            Logger2.getInstance().logError(pidException, "Cannot write pid file to '%s', exiting.", getPidFile().getFile());
            return;
        }

        // Non-standalone only: the first shutdown check comes after one minute, even if no client
        // ever connects.
        scheduleShutdownCheck();

        // preload JNA's Native class
        initializeClass(Native.class);

        // signal daemon started
        fireDaemonStart();

        while (true) {

            // wait for incoming client connections
            Socket socket = null;
            // A shutdown from another thread closes the socket and sets the field to null, maybe
            // before this thread first reaches accept: then the loop is over.
            final ServerSocket server = serverSocket;
            if (server == null) {
                break;
            }
            try {
                // If the socket has a timeout set, a timeout leaves socket null and falls through,
                // so the pid file check below still runs on each round.
                socket = server.accept();
            } catch (SocketTimeoutException nio) {
                // ignore
            } catch (IOException ioe) {
                // Any other accept failure ends the loop, including the one raised when a shutdown
                // closes the socket.
                Logger2.getInstance().error(ioe);
                break;
            }

            // shut down if the pid file is gone or another daemon has taken this one's place
            if (!getPidFile().exists() || !actualDaemonInfo.equals(getPidFile().read())) {
                // NO_PID_FILE skips the lock, connection and queue checks in requestShutdown and
                // goes straight to a full shutdown.
                requestShutdown(true, ShutdownReason.NO_PID_FILE);
                break;
            }

            // accept timed out, no client connected
            if (socket == null) {
                continue;
            }

            // ok, record activity and serve the socket
            markActivity();
            try {
                handleSocket(socket);
            } catch (TranslatorException ptle) {
                Logger2.getInstance().error(ptle);
            } catch (RejectedExecutionException ree) {
                // A pool that refuses the task ends the accept loop.
                Logger2.getInstance().error(ree);
                break;
            }
        }
    }

    private DaemonInfo getDaemonInfo() {
        return daemonInfo;
    }

    /**
     * Returns each sync session's directory as an absolute File, in HashMap iteration order rather
     * than the order the sessions were created.
     */
    public Set<File> getSyncDirectories() {
        Set<File> directories = new LinkedHashSet<File>();
        for (String dir : syncQueues.keySet()) {
            directories.add(new File(dir).getAbsoluteFile());
        }

        return directories;
    }

    // ===========================================================================================================================================
    // SHUTDOWN HOOKS
    // ===========================================================================================================================================

    private void installShutdownHook(DaemonInfo daemonInfo) {
        // On JVM exit the hook deletes the pid file if it still names this daemon.
        shutdownHook = new ShutdownHook(this, daemonInfo);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Called during a full shutdown so the hook no longer runs at exit. Removing it after the JVM
     * has started shutting down would throw IllegalStateException.
     */
    private void removeShutdownHook() {
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdownHook = null;
        }
    }

    // ===========================================================================================================================================
    // SOCKET OPERATIONS
    // ===========================================================================================================================================

    final void releasePidFile() {
        // ensure that the pid file still refers to this daemon
        PidFile pidFile = getPidFile();
        // Reads the file again rather than trusting memory. If another daemon has since written
        // its own info there, equals fails and that file is left in place.
        DaemonInfo info = pidFile.read();
        Logger2.getInstance().debug("Daemon info %s from file '%s'", daemonInfo, pidFile.getFile());
        if (getDaemonInfo() != null && info != null && info.equals(getDaemonInfo())) {
            // and remove the file
            pidFile.delete();
        }
    }

    /**
     * Runs on the accept thread, so the greeting and the request read delay the next accept; only
     * executing the command is handed to the pool.
     */
    private void handleSocket(@NotNull final Socket socket) throws TranslatorException {
        final PacketConnection client = new PacketConnection(socket);
        Packet request;

        // prepare client
        int runningCommands = this.runningCommands.incrementAndGet();
        // The count was raised before any I/O, so a concurrent requestShutdown already sees this
        // connection as open.
        Logger2.getInstance().debug("Command started, commands running: %s.", runningCommands);

        // send greeting and read request from client
        try {
            sendGreeting(client);
            request = client.read();
        } catch (Throwable error) {
            // On a failed greeting or read, the count is lowered, the connection closed and a
            // non-forced shutdown attempted; the error is then rethrown wrapped for the caller.
            runningCommands = this.runningCommands.decrementAndGet();
            Logger2.getInstance().logError(error, "Command failed, commands running: %s.", runningCommands);
            client.close();
            requestShutdown(false);
            throw TranslatorException.wrap(error);
        }

        //
        // schedule command execution from another thread
        //

        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    executeCommand(client, request);
                } finally {
                    // Whatever executeCommand does, this lowers the count, closes the connection
                    // and tries a non-forced shutdown. On an otherwise idle daemon this either
                    // schedules the idle shutdown or, with a zero idle timeout, stops the daemon.
                    final int commands = CommandDaemon.this.runningCommands.decrementAndGet();
                    Logger2.getInstance().debug("Command completed, commands running: %s.", commands);

                    client.close();
                    requestShutdown(false);
                }
            }
        });
    }

    private void sendGreeting(@NotNull PacketConnection client) throws TranslatorException {
        // The first packet on every connection is this build's version.
        client.write(Version.getInstance().toPacket());
    }

    private void executeCommand(@NotNull PacketConnection client, @NotNull Packet request) {
        String commandHash = request.getCommandName();
        // Defaults to SKIP naming the command, which is what the client gets when no factory
        // matches the name or createCommand returns null.
        Packet response = Packet.of(Status.SKIP, new String[]{commandHash});

        // A CommandWarningException becomes WARNING carrying its message without a stack dump. Any
        // other Throwable becomes FORMATTED_ERROR if it is a FormattedException, and ERROR
        // otherwise.
        try {
            if (commandRegistry.hasFactory(request.getCommandName())) {
                final CommandArguments task = commandRegistry.parseArguments(request);

                // execute command with specified parameters
                final ProcessCommand<?, ?> commandExecution = commandRegistry.createCommand(new CommandRequest(getSettings(), this, client), task);
                if (commandExecution != null) {
                    commandExecution.execute();
                    // OK is set only after execute returns without throwing.
                    response = Packet.of(Status.OK, new String[]{commandHash});
                }
            }
        } catch (CommandWarningException warning) {
            // do not dump stack on warning
            response = Packet.of(Status.WARNING, new String[]{warning.getMessage()});
        } catch (Throwable error) {
            // report error in response
            response = Packet.ofException(error instanceof FormattedException
                    ? Status.FORMATTED_ERROR
                    : Status.ERROR, error);
        } finally {
            // One response packet is written per request whatever happened above; a write failure
            // is only logged.
            try {
                client.write(response);
            } catch (TranslatorException ex) {
                Logger2.getInstance().error(ex);
            }
        }
    }

    protected void runAsync(@NotNull final Runnable runnable) {
        // Async tasks count as running commands, so a pending task blocks a shutdown just as an
        // open connection does. The count is raised here, before the task is submitted, and
        // lowered in the task's finally.
        int runningCommands = this.runningCommands.incrementAndGet();
        Logger2.getInstance().debug("Async command scheduled, commands running: %s.", runningCommands);

        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    // Errors are logged and swallowed, so the count is still lowered and the
                    // shutdown attempt still made.
                    Logger2.getInstance().error(e);
                } finally {
                    int commands = CommandDaemon.this.runningCommands.decrementAndGet();
                    Logger2.getInstance().debug("Async command completed, commands remains: %s.", commands);
                    requestShutdown(false);
                }
            }
        });
    }

    // ===========================================================================================================================================
    // ACTIVITIES
    // ===========================================================================================================================================

    public void scheduleLicenseCheck() {

        if (standalone) {
            return;
        }

        runAsync(new Runnable() {
            @Override
            public void run() {
                // tryAcquire rather than acquire: a check arriving while another one runs is
                // dropped, not queued.
                if (!licenseSemaphore.tryAcquire()) {
                    Logger2.getInstance().info("Skipping license check request; license check is already in progress");
                    return;
                }

                try {
                    // Checks each known sync directory in turn on this pool thread; with no sync
                    // sessions the loop does nothing.
                    for (File dir : getSyncDirectories()) {
                        LicenseCheckTask task = new LicenseCheckTask(dir, getConfig(), false);
                        task.run();
                    }
                } finally {
                    try {
                        licenseSemaphore.release();
                    } catch (Throwable e) {
                        Logger2.getInstance().logError(e, "Failed to release license check semaphore");
                        // ignore
                    }
                }
            }
        });
    }

    private void scheduleShutdownCheck() {
        if (!standalone) {
            getShutdownScheduler().schedule(LICENSE_CHECK_DELAY_MS, true);
        }
    }

    private static <T> void initializeClass(Class<T> cls) {

        // Passing true runs the class's static initializers now, on the daemon thread; a failure
        // is only logged and startup goes on.
        try {
            // use the class's own loader
            Class.forName(cls.getName(), true, cls.getClassLoader());
        } catch (Throwable e) {
            Logger2.getInstance().error(e);
        }
    }

    // ===========================================================================================================================================
    // SHUTDOWN
    // ===========================================================================================================================================

    public boolean requestShutdown(boolean forceShutdown) {
        // UNKNOWN goes through all checks: the pid file lock must be obtained, no command may be
        // running and every sync queue must be idle.
        return requestShutdown(forceShutdown, ShutdownReason.UNKNOWN);
    }

    public boolean requestShutdown(boolean forceShutdown, ShutdownReason reason) {

        // Failing to get the permit means another shutdown request is running its checks at this
        // moment.
        final boolean shutdownAllowed = shutdownSemaphore.tryAcquire();

        // An IDLE request that loses the race is tried again after 1500 ms; any other losing
        // request just returns false.
        if (!shutdownAllowed && !forceShutdown && reason == ShutdownReason.IDLE) {
            Logger2.getInstance().debug("Shutdown is in progress; next shutdown attempt is scheduled in %d milliseconds.", SHUTDOWN_RETRY_DELAY_MS);
            getShutdownScheduler().schedule(SHUTDOWN_RETRY_DELAY_MS, false);
            return false;
        }

        if (!shutdownAllowed) {
            Logger2.getInstance().info("Skipping daemon shutdown request: shutdown is in progress.");
            return false;
        }

        Logger2.getInstance().debug("Executing daemon shutdown request, the reason is %s.", reason);

        try {
            // Holding this lock also blocks getSyncQueue, startPoller and getExecutor while the
            // decision is made, so no new session, poller or pool appears in the middle of the
            // checks.
            synchronized (this) {

                ExclusiveLock lock = null;

                try {
                    // tryLock does not wait. A null lock means the pid file lock is held
                    // elsewhere, which blocks shutdown unless the reason is SHUTDOWN_COMMAND or
                    // NO_PID_FILE.
                    lock = getPidFile().tryLock();

                    if (reason != ShutdownReason.NO_PID_FILE) {

                        if (lock == null && reason != ShutdownReason.SHUTDOWN_COMMAND) {
                            Logger2.getInstance().info("Daemon failed to obtain lock on a pid file, will not shutdown unless forced.");
                            return false;
                        }

                        // SHUTDOWN_COMMAND allows one connection, because the command that asked
                        // for the shutdown is itself counted. With 1 running it goes on; with 2 it
                        // falls to the last branch and refuses. IDLE with any running work retries
                        // after 1500 ms, and the other reasons refuse.
                        int openConnections = runningCommands.get();
                        if (openConnections <= 1 && reason == ShutdownReason.SHUTDOWN_COMMAND) {
                            Logger2.getInstance().info("Force shutdown with single connection.");
                        } else if (openConnections > 0 && reason == ShutdownReason.IDLE) {
                            Logger2.getInstance().debug("There are %s open connections; next shutdown attempt is scheduled in %d milliseconds.", openConnections, SHUTDOWN_RETRY_DELAY_MS);
                            getShutdownScheduler().schedule(SHUTDOWN_RETRY_DELAY_MS, false);
                            return false;
                        } else if (openConnections > 0) {
                            Logger2.getInstance().debug("Daemon will not shut down, there are %s open connections.", openConnections);
                            return false;
                        }

                        if (!allQueuesIdle()) {
                            Logger2.getInstance().info("Daemon will not shut down, not all synchronization queues are idle.");
                            return false;
                        }
                    }

                    // A full shutdown happens when it is forced, when the pid file was lost, or
                    // when the idle timeout is 0. For example, a daemon with delay 0 stops as soon
                    // as the last command's finally calls requestShutdown(false) with no work
                    // left.
                    if (forceShutdown || reason == ShutdownReason.NO_PID_FILE || getIdleTimeout() == 0) {

                        //
                        // FULL DAEMON SHUTDOWN
                        //

                        // kill thread pool
                        shutdownThreadPool();

                        // delete pid file to notify client that we're down
                        releasePidFile();

                        // remove shutdown hook
                        removeShutdownHook();
                        // Closing the socket below sets the field to null and makes a blocked
                        // accept in serve fail, which ends the main loop.
                        Logger2.getInstance().info("Pid file deleted, daemon will be shut down NOW.");

                        // closing server socket to notify client that we're down
                        closeServerSocket();
                        Logger2.getInstance().info("Server socket closed.");

                        // notify listeners
                        fireDaemonShutdown();
                        Logger2.getInstance().info("HTTP server shut down.");

                        return true;

                    } else if (getIdleTimeout() > 0) {

                        //
                        // SCHEDULE DAEMON SHUTDOWN
                        //

                        Logger2.getInstance().debug("Daemon shutdown is scheduled in %d milliseconds.", getIdleTimeout());
                        // A positive timeout only schedules another attempt after that many
                        // milliseconds, yet still returns true.
                        getShutdownScheduler().schedule(getIdleTimeout(), true);
                        return true;

                    } else {
                        // A negative timeout means the daemon never stops for being idle: activity
                        // is refreshed and false returned.
                        Logger2.getInstance().info("Daemon will not shut down, it has been configured to remain idle.");
                        markActivity();
                        return false;
                    }

                } finally {
                    // The lock is released whichever branch returned, and a failed release is only
                    // logged.
                    if (lock != null && !lock.release()) {
                        Logger2.getInstance().info("Failed to release pid file lock.");
                    }
                }
            }
        } finally {
            // The permit is given back on every path, including the early returns and exceptions
            // above.
            shutdownSemaphore.release();
        }
    }

    // ===========================================================================================================================================
    // ACTIVITY MONITORING
    // ===========================================================================================================================================

    public long markActivity() {
        long timeMillis = System.currentTimeMillis();
        lastActivity.set(timeMillis);
        return timeMillis;
    }

    public long getLastActivity() {
        return lastActivity.get();
    }

    // ===========================================================================================================================================
    // HELPERS
    // ===========================================================================================================================================

    private void shutdownThreadPool() {
        // shutdown lets tasks already running finish but rejects new ones. The field is then set
        // to null, so a later getExecutor call builds a fresh pool.
        getExecutor().shutdown();
        Logger2.getInstance().info("Thread pool shutdown scheduled.");
        executor = null;
    }

    @NotNull
    private ShutdownScheduler getShutdownScheduler() {
        return shutdownScheduler;
    }

    private long getIdleTimeout() {
        return idleShutdownDelay;
    }

    // ===========================================================================================================================================
    // INTERNALS
    // ===========================================================================================================================================

    @NotNull
    synchronized private ExecutorService getExecutor() {
        if (executor == null) {
            // A SynchronousQueue holds no tasks, so each task goes to an idle thread or a newly
            // created one. Thread count has no practical limit, and threads beyond the 4 core ones
            // end after ten idle minutes.
            executor = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE, THREAD_KEEP_ALIVE_MS, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
        }

        return executor;
    }

    protected void fireDaemonStart() {
        for (DaemonListener listener : snapshotListeners()) {
            listener.onDaemonStart(this);
        }
    }

    protected void fireDaemonShutdown() {
        for (DaemonListener listener : snapshotListeners()) {
            listener.onDaemonShutdown();
        }
    }

    /**
     * Listeners are copied under the lock, so callbacks run without holding it and may add or
     * remove listeners safely during notification.
     */
    private Collection<DaemonListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<DaemonListener>(listeners);
        }
    }
}
