package org.tmatesoft.translator.daemon;

import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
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

import org.tmatesoft.translator.protocol.ClientConnection;
import org.tmatesoft.translator.protocol.CommandResponse;
import org.tmatesoft.translator.packet.Status;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandExecution;
import org.tmatesoft.translator.process.CommandDispatcher;
import org.tmatesoft.translator.process.DaemonConfig;
import org.tmatesoft.translator.process.DaemonFile;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.SyncQueueFactory;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Accept loop of the client daemon: it owns the pid file while running and answers each connection
 * on a thread pool. Shutdown is driven by idle checks, the pid file vanishing or commands, and
 * happens only when no commands are counted and all sync queues are idle.
 */
public class Daemon implements Runnable {

    public static final String LICENSE_CHECK_INTERVAL_PROPERTY = "subgit.licenseCheckMinimalInterval";

    public static final String FETCHED_REFS_MESSAGE = "fetched refs:";
    public static final String UNSYNCED_COMMITS_MESSAGE = "unsynced commits:";
    public static final String SYNC_UNSYNCED_MESSAGE = "Trying to synchronize unsynced commits:";
    public static final String TRANSLATING_GIT_MESSAGE = "translating Git commits to SVN revisions...";
    public static final String TRANSLATING_SVN_MESSAGE = "translating SVN revisions to Git commits...";

    /**
     * Delay between shutdown retries when daemon cannot shutdown due to open
     * client connection or unfinished synchronization.
     */
    public static final long SHUTDOWN_RETRY_DELAY_MS = 1500L;

    /**
     * Default and upper bound of the interval between two consecutive license
     * checks.
     */
    private static final long MAX_LICENSE_CHECK_INTERVAL_MS = 1L * 60L * 60L * 1000L;

    /**
     * Delay before the first idle shutdown check after the accept loop starts.
     */
    private static final int IDLE_SHUTDOWN_DELAY_MS = 60 * 1000;
    private static final int THREAD_KEEP_ALIVE_MS = 10 * 60 * 1000;
    /**
     * Threads kept alive even when idle; the pool grows without bound beyond this because the
     * SynchronousQueue holds no tasks.
     */
    private static final int CORE_POOL_SIZE = 4;

    private final CommandDispatcher dispatcher;
    private final DaemonInfo daemonInfo;
    private final DaemonFile pidFile;
    private final long pidFileTimeout;
    private final DaemonConfig config;
    private final long idleTimeout;

    private ServerSocket serverSocket;
    private ExecutorService executor;

    private ShutdownHook shutdownHook;

    private final Map syncQueues;

    /**
     * Count of accepted connections plus scheduled async tasks. It is incremented before a task is
     * submitted and decremented in the task's finally, so shutdown sees work that is queued but
     * not yet running.
     */
    final AtomicInteger runningCommands;
    /**
     * Single permit, so only one shutdown attempt runs at a time. Competing requests are dropped
     * or, for IDLE, rescheduled.
     */
    private final Semaphore shutdownSemaphore = new Semaphore(1);

    private final AtomicLong lastLicenseCheck;
    private final Semaphore licenseCheckSemaphore;

    private final AtomicLong lastActivity;
    private final ShutdownScheduler shutdownScheduler;

    private PollScheduler svnWorker;

    public Daemon(DaemonInfo daemonInfo, File pidFile, ServerSocket serverSocket, long pidFileTimeout, long idleTimeout, DaemonConfig config, CommandDispatcher dispatcher) throws TranslatorException {
        this.dispatcher = dispatcher;
        this.daemonInfo = daemonInfo;
        this.pidFile = new DaemonFile(pidFile);
        this.pidFileTimeout = pidFileTimeout;
        this.serverSocket = serverSocket;
        this.config = config;
        this.syncQueues = new HashMap();
        this.runningCommands = new AtomicInteger(0);
        this.idleTimeout = idleTimeout;
        this.lastLicenseCheck = new AtomicLong(0L);
        this.licenseCheckSemaphore = new Semaphore(1);
        this.lastActivity = new AtomicLong(0L);
        this.shutdownScheduler = new ShutdownScheduler(this);
    }

    /**
     * @return DaemonFile object for the pid file.
     */
    public DaemonFile getPidFile() {
        return pidFile;
    }

    /**
     * @return Config for the daemon.
     */
    public DaemonConfig getConfig() {
        return config;
    }

    /**
     * Syntax sugar for <code>getConfig().getSettings()</code>.
     *
     * @return A {@link PlatformSupport} object defining all relevant repositorySync settings.
     */
    public PlatformSupport getSettings() {
        return getConfig().getContext();
    }

    /**
     * Lazily starts one shared SVN worker. Later calls return the same instance whatever baseDir
     * they pass.
     */
    public synchronized PollScheduler startSvnWorker(File baseDir) {
        if (svnWorker == null) {
            svnWorker = new PollScheduler(this, baseDir);
            svnWorker.start();
        }

        return svnWorker;
    }

    /**
     * One queue per absolute base directory path. A queue is started before it is published, so
     * callers never receive an unstarted queue.
     */
    public synchronized SyncQueue getSyncQueue(SyncQueueFactory syncQueueFactory) {
        String baseDir = syncQueueFactory.getBaseDir().getAbsolutePath();
        if (!syncQueues.containsKey(baseDir)) {
            SyncQueue syncQueue = createSyncQueue(syncQueueFactory);
            syncQueue.start();
            syncQueues.put(baseDir, syncQueue);
            Log.getInstance().log("Added new sync queue for repositorySync %s", baseDir);
            Log.getInstance().log("Total count of sync queues: %s", syncQueues.size());
        }
        return (SyncQueue) syncQueues.get(baseDir);
    }

    private SyncQueue createSyncQueue(SyncQueueFactory syncQueueFactory) {
        return syncQueueFactory.createSyncQueue(this);
    }

    /**
     * Checks whether all sync queues and the SVN worker are idle.
     *
     * @return <code>true</code> if all sync queues are idle
     */
    private synchronized boolean allSyncQueuesIdle() {
        for (SyncQueue syncQueue : (Collection<SyncQueue>) syncQueues.values()) {
            if (!syncQueue.isIdle()) {
                return false;
            }
        }

        if (svnWorker != null && !svnWorker.isIdle()) {
            return false;
        }

        return true;
    }

    private void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.getInstance().error(e);
            }
            serverSocket = null;
        }
    }

    @Override
    public void run() {
        Log.getInstance().info("Daemon thread started");
        try {
            runServer();
        } finally {
            Log.getInstance().flush();
        }
    }

    private void runServer() {
        DaemonInfo daemonInfo;
        try {
            // Reading the info back after writing it detects another daemon that wrote the same
            // pid file concurrently. Only a matching read means this daemon owns the file.
            daemonInfo = getPidFile().write(getDaemonInfo(), pidFileTimeout);
            if (daemonInfo == null || !daemonInfo.equals(getDaemonInfo())) {
                Log.getInstance().log("Cannot read pid file back from '%s', exiting.", getPidFile().getFile());
                return;
            }
            if (daemonInfo != null) {
                registerShutdownHook(daemonInfo);
            }
        } catch (TranslatorException e) {
            Log.getInstance().error(e, "Cannot write pid file to '%s', exiting.", getPidFile().getFile());
            return;
        }

        scheduleShutdownCheck();
        // Loads JNA classes up front so native support is initialized before commands run on
        // worker threads; any failure is only logged.
        preloadClass(Native.class);

        for (; ; ) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
            } catch (SocketTimeoutException e) {
                // it's ok, checks below will handle the situation
                // this means that serverSocket is still good but need to be checked whether daemon.pid file is good
            } catch (IOException e) {
                // serverSocket is not usable anymore, exit
                Log.getInstance().error(e);
                return;
            }

            // Checked after every accept, including timeouts. If the pid file was removed or
            // rewritten by another daemon, this one stops serving and forces shutdown.
            if (!getPidFile().exists() || !daemonInfo.equals(getPidFile().read())) {
                requestShutdown(true, ShutdownReason.NO_PID_FILE);
                break;
            }

            // A null socket here means accept timed out; the pid check above still ran.
            if (socket == null) {
                continue;
            }

            updateLastActivity();
            try {
                handleConnection(socket);
            } catch (TranslatorException e) {
                Log.getInstance().error(e);
            } catch (RejectedExecutionException e) {
                Log.getInstance().error(e);
                // The executor rejects tasks only after shutdownExecutor, so the loop ends once
                // the pool is closed.
                return;
            }
        }
    }

    /**
     * Returns daemon info that describes the entity that created a daemon
     * lock. If the info matches this one, the daemon owns the lock.
     *
     * @return the daemon info object
     */
    private DaemonInfo getDaemonInfo() {
        return daemonInfo;
    }

    /**
     * Returns tracked repositories dirs.
     *
     * @return tracked repositories dirs
     */
    public Set getRepositoryFiles() {
        Set repositories = new LinkedHashSet();
        for (String dir : (Set<String>) syncQueues.keySet()) {
            repositories.add(new File(dir).getAbsoluteFile());
        }
        return repositories;
    }

    private void registerShutdownHook(DaemonInfo daemonInfo) {
        shutdownHook = new ShutdownHook(this, daemonInfo);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    private void unregisterShutdownHook() {
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdownHook = null;
        }
    }

    /**
     * Removes the pid file if it holds this daemon's info.
     */
    final void deletePidFileIfOwned() {
        DaemonFile pidFile = getPidFile();
        // read the file's contents and compare them to the expected daemon
        // info (obtained when daemon was starting)
        DaemonInfo actualInfo = pidFile.read();
        Log.getInstance().log("Daemon info %s from file '%s'", daemonInfo, pidFile.getFile());

        // Deletes only when the file still matches; a file rewritten by a newer daemon is left
        // alone.
        if (getDaemonInfo() == null || actualInfo == null || !actualInfo.equals(getDaemonInfo())) {
            // the file is not owned by this daemon
            return;
        }

        pidFile.delete();
    }

    private void handleConnection(Socket socket) throws TranslatorException {

        ClientConnection connection = new ClientConnection(socket);
        // Incremented before the handshake so a concurrent shutdown sees this connection. Each
        // failure path below must decrement exactly once.
        int commandsRunning = runningCommands.incrementAndGet();
        Log.getInstance().log("Command started, commands running: %s.", commandsRunning);

        CommandResponse response;

        try {
            initConnection(connection);
            response = connection.readRequest();
        } catch (Throwable e) {
            commandsRunning = runningCommands.decrementAndGet();
            Log.getInstance().error(e, "Command failed, commands running: %s.", commandsRunning);
            connection.close();
            // Re-evaluates shutdown now that this connection no longer counts.
            requestShutdown(false);
            throw TranslatorException.wrap(e);
        }

        CommandTask task = new CommandTask(this, connection, response);
        getExecutor().execute(task);
    }

    private void initConnection(ClientConnection connection) throws TranslatorException {
        connection.handshake(Version.getInstance().getBuildVersion());
    }

    void processCommand(ClientConnection connection, CommandResponse request) {
        // SKIP is sent for unsupported commands or a null execution; a response is always sent,
        // even after an exception.
        CommandResponse response = CommandResponse.create(Status.SKIP, new String[]{request.getCommandName()});
        try {
            if (dispatcher.isSupported(request.getCommand())) {
                CommandDescriptor descriptor = dispatcher.dispatch(request);
                CommandContext context = new CommandContext(getConfig(), this, connection);
                CommandExecution execution = dispatcher.dispatch(context, descriptor);
                if (execution != null) {
                    execution.execute();
                    response = CommandResponse.create(Status.OK, new String[]{request.getCommandName()});
                }
            }
        } catch (MessageException2 e) {
            response = CommandResponse.create(Status.WARNING, new String[]{e.getMessage()});
        } catch (Throwable e) {
            response = CommandResponse.create(Status.ERROR, e);
        } finally {
            try {
                connection.send(response);
            } catch (TranslatorException e) {
                Log.getInstance().error(e);
            }
        }
    }

    protected void submitAsync(Runnable task) {
        int commandsRunning = runningCommands.incrementAndGet();
        Log.getInstance().log("Async command scheduled, commands running: %s.", commandsRunning);
        Runnable asyncTask = new AsyncTask(this, task);
        getExecutor().execute(asyncTask);
    }

    public void requestLicenseCheck() {
        // Concurrent callers skip rather than wait. The interval check and timestamp update thus
        // run under one permit.
        if (!licenseCheckSemaphore.tryAcquire()) {
            Log.getInstance().info("Skipping license check request; license check is already in progress");
            return;
        }
        try {
            long now = System.currentTimeMillis();
            // abs() also throttles when the clock moved backwards. With the default 3,600,000 ms,
            // a check 10 minutes after the last one is skipped.
            if (Math.abs(now - lastLicenseCheck.get()) < getLicenseCheckInterval()) {
                // do not check license that often if the previous check was quite recently
                return;
            }

            Set repositories = getRepositoryFiles();
            // The licence check task checks one repository, with the platform of the configured
            // Git repository access (as the 006 CommandDaemon runs it).
            final org.tmatesoft.translator.util.Config2 platform = org.tmatesoft.translator.util.Config2.forConfiguredAccess();
            for (File repository : (Set<File>) repositories) {
                LicenseCheckTask licenseTask = new LicenseCheckTask(repository, platform, false);
                submitAsync(licenseTask);
            }

            // Recorded only after the task was submitted; if submission throws, the next request
            // retries at once.
            lastLicenseCheck.set(now);
        } finally {
            licenseCheckSemaphore.release();
        }
    }

    private void scheduleShutdownCheck() {
        getShutdownScheduler().scheduleShutdown(IDLE_SHUTDOWN_DELAY_MS, true);
    }

    /**
     * Forces the given class to be loaded and initialized.
     */
    private static void preloadClass(Class type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (Throwable t) {
            Log.getInstance().error(t);
        }
    }

    /**
     * Requests a daemon shutdown for an unknown reason.
     *
     * @param force
     *            true if the shutdown must be performed without scheduling it
     *            after the idle timeout, false otherwise
     * @return true if the daemon has been shut down or the shutdown has been
     *         scheduled, false otherwise
     */
    public boolean requestShutdown(boolean force) {
        return requestShutdown(force, ShutdownReason.UNKNOWN);
    }

    /**
     * Requests a daemon shutdown. Unless the reason is
     * {@link ShutdownReason#NO_PID_FILE}, the shutdown requires the lock on the
     * pid file (or the {@link ShutdownReason#SHUTDOWN_COMMAND} reason), no other
     * open connections and idle synchronization queues. With the
     * {@link ShutdownReason#IDLE} reason and open connections, the attempt is
     * rescheduled.
     *
     * @param force
     *            true if the shutdown must be performed without scheduling it
     *            after the idle timeout, false otherwise
     * @param reason
     *            one of the {@link ShutdownReason} values describing the
     *            reason for the request
     * @return true if the daemon has been shut down or the shutdown has been
     *         scheduled, false otherwise
     */
    public boolean requestShutdown(boolean force, ShutdownReason reason) {
        boolean acquired = shutdownSemaphore.tryAcquire();
        // An IDLE check that loses the race is retried later instead of being lost, so idle
        // shutdown still happens eventually.
        if (!acquired && !force && reason == ShutdownReason.IDLE) {
            Log.getInstance().log("Shutdown is in progress; next shutdown attempt is scheduled in %d milliseconds.", SHUTDOWN_RETRY_DELAY_MS);
            getShutdownScheduler().scheduleShutdown(SHUTDOWN_RETRY_DELAY_MS, false);
            return false;
        }
        if (!acquired) {
            // nope, we are not the one to do the shutdown
            Log.getInstance().info("Skipping daemon shutdown request: shutdown is in progress.");
            return false;
        } else {
            Log.getInstance().log("Executing daemon shutdown request, the reason is %s.", reason);
            try {
                synchronized (this) {
                    LockHandle daemonLockHandle = null;
                    try {
                        // The lock is required unless the pid file is gone or a shutdown command
                        // was received; it is released in the finally below.
                        daemonLockHandle = getPidFile().tryLock();

                        if (reason == ShutdownReason.NO_PID_FILE) {
                            // the pid file is gone, proceed straight to the shutdown
                            // of the thread pool and the server socket
                        } else {
                            if (daemonLockHandle == null && reason != ShutdownReason.SHUTDOWN_COMMAND) {
                                Log.getInstance().info("Daemon failed to obtain lock on a pid file, will not shutdown unless forced.");
                                return false;
                            }

                            // how many open connections do we have?
                            int connections = runningCommands.get();
                            // A SHUTDOWN_COMMAND arrives over its own connection, which is itself
                            // counted, so one running command means no other clients.
                            if (connections <= 1 && reason == ShutdownReason.SHUTDOWN_COMMAND) {
                                Log.getInstance().info("Force shutdown with single connection.");
                            } else if (connections > 0 && reason == ShutdownReason.IDLE) {
                                Log.getInstance().log("There are %s open connections; next shutdown attempt is scheduled in %d milliseconds.", connections, SHUTDOWN_RETRY_DELAY_MS);
                                getShutdownScheduler().scheduleShutdown(SHUTDOWN_RETRY_DELAY_MS, false);
                                return false;
                            } else if (connections > 0) {
                                Log.getInstance().log("Daemon will not shut down, there are %s open connections.", connections);
                                return false;
                            }

                            // are we idle at all?
                            if (!allSyncQueuesIdle()) {
                                Log.getInstance().info("Daemon will not shut down, not all synchronization queues are idle.");
                                return false;
                            }
                        }

                        // Order matters: stop accepting tasks, remove the pid file, drop the hook
                        // so it does not run later, and close the socket last so the accept loop
                        // exits.
                        if (force || reason == ShutdownReason.NO_PID_FILE || getIdleTimeout() == 0) {
                            shutdownExecutor();
                            deletePidFileIfOwned();
                            unregisterShutdownHook();
                            Log.getInstance().info("Pid file deleted, daemon will be shut down NOW.");
                            closeServerSocket();
                            Log.getInstance().info("Server socket closed.");
                            return true;
                        } else if (getIdleTimeout() > 0) {
                            Log.getInstance().log("Daemon shutdown is scheduled in %d milliseconds.", getIdleTimeout());
                            // Returns true although nothing is shut down yet; the scheduled IDLE
                            // attempt repeats all checks.
                            getShutdownScheduler().scheduleShutdown(getIdleTimeout(), true);
                            return true;
                        } else { // getIdleTimeout() < 0 configures us to stay forever idle
                            Log.getInstance().info("Daemon will not shut down, it has been configured to remain idle.");
                            // Refreshes activity so idle tracking restarts from now.
                            updateLastActivity();
                            return false;
                        }
                    } finally {
                        if (daemonLockHandle != null && !daemonLockHandle.release()) {
                            Log.getInstance().info("Failed to release pid file lock.");
                        }
                    }
                }
            } finally {
                shutdownSemaphore.release();
            }
        }
    }

    public long updateLastActivity() {
        long now = System.currentTimeMillis();
        lastActivity.set(now);
        return now;
    }

    public long getLastActivity() {
        return lastActivity.get();
    }

    private void shutdownExecutor() {
        // shutdown the executor so that no more tasks are accepted
        getExecutor().shutdown();
        Log.getInstance().info("Thread pool shutdown scheduled.");
        // Cleared so a later getExecutor call builds a new pool.
        executor = null;
    }

    private ShutdownScheduler getShutdownScheduler() {
        return shutdownScheduler;
    }

    private long getIdleTimeout() {
        return idleTimeout;
    }

    private synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE, THREAD_KEEP_ALIVE_MS, TimeUnit.MILLISECONDS, new SynchronousQueue());
        }
        return executor;
    }

    /**
     * Reads an override in ms from the system property. A missing, non-numeric, negative or
     * over-one-hour value yields one hour; 0 disables throttling.
     */
    static long getLicenseCheckInterval() {
        String property = System.getProperty(LICENSE_CHECK_INTERVAL_PROPERTY);
        int value;
        try {
            value = Integer.parseInt(property);
        } catch (NumberFormatException e) {
            return MAX_LICENSE_CHECK_INTERVAL_MS;
        }

        if (value < 0 || value > MAX_LICENSE_CHECK_INTERVAL_MS) {
            return MAX_LICENSE_CHECK_INTERVAL_MS;
        }

        return value;
    }

    /**
     * Starts the shared daemon scheduler polling the repositories registered in this directory.
     */
    public PollScheduler startSharedDaemon(File baseDir) {
        return startSvnWorker(baseDir);
    }
}
