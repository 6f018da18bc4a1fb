/*
 * Runs a background worker that serializes repository synchronization between Git hook calls and
 * queued Subversion transactions. preReceive, postReceive and addTransaction run on caller
 * threads, change a shared SyncQueueState under this object's monitor, and wake the worker with
 * notifyAll. The run loop waits for pending work and snapshots the state, then waits briefly for
 * queued transactions to be installed. It then syncs, saves an error report on failure, and
 * subtracts the snapshot. While a push holds the Git lock, addTransaction blocks.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.Setting;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.sync2.RepositorySynchronizer;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncQueueThread extends Thread implements SyncQueue {

    //
    // Waiting for transactions
    //

    private static final long TRANSACTION_WAIT_MS = 10 * 1000L;

    //
    // Pause between iterations in the synchronization queue
    //

    private static final long POLL_INTERVAL_MS = 100L;

    //
    // Timeout to wait for post-receive
    //

    public static final long POST_RECEIVE_TIMEOUT_MS = 30 * 1000;

    //
    // Don't stuck in non-interruptable sleep for long time, wake up more often
    //

    private static final long WAIT_INTERVAL_MS = 5 * 1000;

    private RepositorySynchronizer synchronizer;
    private Daemon daemon;
    /**
     * Read and changed only inside synchronized methods or synchronized(this) blocks.
     */
    private SyncQueueState state;

    /**
     * Guards started. It is separate from this object's monitor so start can wait without holding
     * that monitor.
     */
    private final Object startLock = new Object();
    private boolean started;

    //
    // Construction
    //

    public SyncQueueThread(Daemon daemon, RepositorySynchronizer synchronizer) {
        // The thread is named after the repository root path. As a daemon thread it does not keep
        // the JVM alive by itself.
        super(synchronizer.getRootDir().getAbsolutePath());
        setDaemon(true);

        this.state = new SyncQueueState();
        this.synchronizer = synchronizer;
        this.daemon = daemon;
    }

    private RepositoryConfig config() {
        return synchronizer.getLocations();
    }

    /**
     * These listener and sink callbacks are empty, so the interface's fetch(SyncListener) and
     * fetch(MessageSink) defaults have no effect on this queue.
     */
    @Override
    public void onSyncStart(SyncListener listener) {
    }

    @Override
    public void onSyncEnd(SyncListener listener) {
    }

    @Override
    public void addSink(MessageSink sink) {
    }

    @Override
    public void removeSink(MessageSink sink) {
    }

    @Override
    public void start() {
        super.start();
        // Blocks until run has signalled from inside its first synchronized block.
        awaitStart();
    }

    private void signalStarted() {
        synchronized (startLock) {
            // Only the first call changes anything; run calls this on every loop iteration.
            if (!started) {
                started = true;
                startLock.notify();
            }
        }
    }

    @Override
    public synchronized void addTransaction(String transaction) throws MessageException2 {
        // The error report file is read afresh on each check. While Subversion is disabled, the
        // transaction is dropped without being queued.
        if (!isSvnEnabled()) {
                Log.getInstance().info("Failed to add transaction '%s': " +
                        "Subversion repository disabled by error report");
            return;
        }

        // wait releases this monitor so the worker and hooks can proceed. run calls notifyAll when
        // the Git lock is freed or an error report exists, and each wake-up rechecks the report.
        while (state.isLockedByOthers()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Log.getInstance().error(e);
            }

            if (!isSvnEnabled()) {
                return;
            }

            ErrorReport report = getErrorReport();
            if (report != null && !report.isSvnEnabled()) {
                //
                // Subversion repository is disabled, ignore this transaction
                //

                return;
            }
        }

        File rootDir = synchronizer.getRootDir();
        List<File> ioErrors = synchronizer.getContext().getSvnUnwritableFiles();
        if (!ioErrors.isEmpty()) {
            throwPermissionError(ioErrors);
        }

        // Done before queuing, while transactions.size() still excludes this transaction.
        prepareRevisionFiles(rootDir);

        state.addTransaction(transaction);
        // Wakes the worker waiting in run as well as other callers blocked above.
        notifyAll();
    }

    private void throwPermissionError(List<File> ioErrors) throws MessageException2 {
        if (ioErrors.isEmpty()) {
            return;
        }

        // Falls back to "unknown" when the property is absent.
        String username = System.getProperty("user.name", "unknown");

        StringBuilder sb = new StringBuilder();
        sb.append("ERROR:\n");
        sb.append("\tNot enough permissions; some files are not writable for user '").append(username).append("':\n");
        for (File file : ioErrors) {
            sb.append("\t").append(file.getAbsolutePath()).append('\n');
        }
        sb.append('\n');

        sb.append("TO RECOVER:\n");
        sb.append("\t  A) Make sure Subversion and Git servers are ran on behalf of the same user\n");
        sb.append("\tOR\n");
        sb.append("\t  B) Make sure the servers are ran on behalf of the users belonging to the same group\n");
        sb.append("\t     and 'core.shared' option is set to true in SubGit configuration file:\n");
        sb.append("\t     ").append(synchronizer.getRepositoryInfo().getConfigFile()).append('\n');
        sb.append('\n');

        sb.append("\tFix this problem and then push your commits once again.");
        sb.append('\n');

        // The whole report, including the recovery steps, becomes the exception message.
        throw new MessageException2(sb.toString());
    }

    private void prepareRevisionFiles(File rootDir) {
        try {
            FSFS fsfs = new FSFS(rootDir);

            // One more than the queued transactions. For example, 2 queued gives 3, covering this
            // transaction too.
            long fsfsCount = state.transactions.size() + 1;

            long maxFilesPerDirectory;
            long youngestRevision;
            try {
                fsfs.readDBFormat();

                maxFilesPerDirectory = fsfs.getMaxFilesPerDirectory();
                // With a non-positive value, nothing is prepared.
                if (maxFilesPerDirectory <= 0) {
                    return;
                }

                youngestRevision = fsfs.getYoungestRevision();
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }

            // With count 3 and 1000 files per directory, one pass handles youngest+3. With 2 per
            // directory, passes handle youngest+3 and then youngest+1, stepping down by the
            // directory size.
            for (; fsfsCount > 0; fsfsCount -= maxFilesPerDirectory) {
                fsfs.getNewRevisionFile(youngestRevision + fsfsCount);
                fsfs.getNewRevisionPropertiesFile(youngestRevision + fsfsCount);
            }
        } catch (Throwable e) {
            // Any throwable, including the TranslatorException wrapping an SVNException, leaves
            // without being declared.
            throw sneakyThrow(e);
        }
    }

    @Override
    public synchronized void preReceive(SyncLocation location, List revisions, SyncListener listener) throws MessageException2 {
        // When an error report disables Git, the push returns without being counted or taking the
        // lock.
        if (!isGitEnabled()) {
                return;
        }

        // Refuses the push while any Subversion transaction is queued.
        if (state.hasTransactions()) {
            throw new MessageException2("Subversion to Git translation is in progress;\n" +
                        "please pull new changes in a few moments and then push your commits once again.");
        }

        List<File> ioErrors = synchronizer.getContext().getGitUnwritableFiles();
        if (!ioErrors.isEmpty()) {
            throwPermissionError(ioErrors);
        }

        if (location != null) {
            // location is optional. When given, its refs check may throw and stop the push before
            // it is counted.
            location.checkRefs(revisions);
        }

        // Counted last, so a rejected push never takes the Git lock.
        state.incrementPreReceive();
    }

    @Override
    public synchronized void postReceive() {
        // Ignored when no pre-receive is unmatched. notifyAll wakes run, which treats
        // postReceiveCount > 0 as pending.
        state.incrementPostReceive();
        notifyAll();
    }

    @Override
    public void run() {
        do {
            SyncQueueState stateCopy;

            synchronized (this) {
                signalStarted();

                while (!state.hasPending()) {
                    try {
                        // A timed wait, so the stale and lock checks below run at least every
                        // WAIT_INTERVAL_MS even without a notify.
                        wait(WAIT_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        //
                        // Ignore it
                        //

                        continue;
                    }

                    // Example: pre 1, post 0 with no post-receive for over 30 s becomes post 1,
                    // which makes the state pending so a sync runs.
                    if (state.isStale()) {
                        Log.getInstance().debug("Post-receive timeout, state: %s", state);

                        //
                        // Pre-receive received but no post-receive within timeout; count pending pre-receives as post-received
                        //

                        state.syncPostReceive();
                    }

                    // Covers reaching idle without a sync; notifyAll wakes addTransaction callers
                    // blocked on the lock.
                    if (state.releaseGitLock()) {
                        //
                        // Git lock released, wake up waiters
                        //

                        notifyAll();
                    }
                }

                // Taken under the lock, while the sync below runs outside it so hooks can keep
                // queueing work.
                stateCopy = state.snapshot();
                Log.getInstance().debug("Snapshot before translation: %s", stateCopy);
            }

            // May narrow the snapshot to installed transactions; the rest stay in state for a
            // later iteration.
            stateCopy = waitForTransactions(stateCopy, TRANSACTION_WAIT_MS);

            try {
                // Throws for the configured test direction, so the error path below runs without a
                // sync.
                checkDirection(stateCopy);
                synchronizer.sync(SyncListener.NULL_LISTENER);
            } catch (Throwable e) {
                Log.getInstance().error(e);

                boolean svnSafe;
                boolean gitSafe;

                // Sets which side the error report keeps usable. Under AUTO, a snapshot with
                // queued transactions gives svnSafe true and gitSafe false; otherwise it is the
                // reverse.
                switch (config().getSafeMode()) {
                    case SVN_SAFE:
                        gitSafe = false;
                        svnSafe = true;
                        break;
                    case GIT_SAFE:
                        gitSafe = true;
                        svnSafe = false;
                        break;
                    case AUTO:
                    default:
                        boolean pushFromSvn = stateCopy.hasTransactions();
                        gitSafe = !pushFromSvn;
                        svnSafe = pushFromSvn;
                        break;
                }

                reportError(e, gitSafe, svnSafe);
            } finally {
                synchronized (this) {
                    //
                    // Remove whatever was processed in this iteration
                    //

                    Log.getInstance().debug("State after translation: %s", state);
                    // Removes only what the snapshot held; pushes and transactions that arrived
                    // during the sync stay pending.
                    state.subtract(stateCopy);
                    Log.getInstance().debug("State after subtraction of pre-translation snapshot: %s", state);

                    try {
                        // Wakes blocked addTransaction callers when the Git lock is freed and also
                        // when an error report exists, so they recheck and can give up.
                        if (state.releaseGitLock() || getErrorReport() != null) {
                            notifyAll();
                        }
                    } catch (Exception e) {
                        // reading the error report may throw an undeclared TranslatorException
                        if (!(e instanceof TranslatorException)) {
                            throw e;
                        }
                        Log.getInstance().error(e);
                    }

                    // Taken under the lock, so the idle check below reads consistent counters
                    // outside it.
                    stateCopy = state.snapshot();
                }

                // Requested after every iteration, whether the sync succeeded or failed.
                daemon.requestLicenseCheck();

                // With nothing left, the daemon is asked to shut down for idleness.
                if (stateCopy.isIdle()) {
                    Log.getInstance().debug("Queue state is idle: %s", stateCopy);
                    daemon.requestShutdown(false, ShutdownReason.IDLE);
                }
            }
        } while (true);
    }

    private void checkDirection(SyncQueueState stateCopy) throws TranslatorException {
        RepositoryConfig config = config();

        // A test setting; null skips the check.
        SyncDirection direction = config.getFailOnTranslation();
        if (direction == null) {
            return;
        }

        // Queued transactions mean this iteration is Subversion to Git; otherwise it is Git to
        // Subversion.
        SyncDirection d = stateCopy.hasTransactions() ? SyncDirection.SVN_TO_GIT : SyncDirection.GIT_TO_SVN;
        if (direction == d) {
            throw TranslatorException.of("Translation for direction %s failed because of %s option.", d.getName(), Setting.testFailOnTranslation.getName());
        }
    }

    private SyncQueueState waitForTransactions(SyncQueueState stateCopy, long maxWaitingTimeMs) {
        if (!stateCopy.hasTransactions()) {
            //
            // Nothing to wait for
            //

            Log.getInstance().info("State has no queued transactions.");
            return stateCopy;
        }

        File repositoryPath = synchronizer.getRepositoryInfo().getSvnRepositoryDir();
        FSFS fsfs = new FSFS(repositoryPath);

        Set remaining = new HashSet();
        remaining.addAll(stateCopy.getTransactions());

        long generation = 0;

        // Polls every 100 ms and counts only sleep time, so 10000 ms allows at most 100 polls.
        while (remaining.size() > 0 && generation < maxWaitingTimeMs) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Log.getInstance().error(e);
            }

            generation += POLL_INTERVAL_MS;

            Collection installed = new HashSet();
            for (Iterator i = remaining.iterator(); i.hasNext(); ) {
                String transaction = (String) i.next();

                File transactionDir = fsfs.getTransactionDir(transaction);
                SVNFileType type = SVNFileType.getType(transactionDir);

                // A transaction whose directory is gone or is no longer a directory counts as
                // installed.
                if (type != SVNFileType.DIRECTORY) {
                    i.remove();
                    installed.add(transaction);
                }
            }

            if (!installed.isEmpty()) {
                Log.getInstance().debug("Detected fixed transactions: %s", installed);
                // Returns as soon as any transaction is installed. With {t1, t2} queued and only
                // t1 done after 300 ms, the copy holds just t1.
                return stateCopy.copyWith(installed);
            }
        }

        Log.getInstance().debug("Timeout while waiting for installed transactions: %s milliseconds", generation);
        // On timeout the full snapshot is used, so all its transactions are synced and later
        // subtracted.
        return stateCopy;
    }

    @Override
    public synchronized boolean isIdle() {
        return state.isIdle();
    }

    protected ErrorReport getErrorReport() {
        // Reloaded from the configured file on each call; null means no report has been saved.
        return ErrorReport.load(config().getErrorReportFile());
    }

    private void awaitStart() {
        synchronized (startLock) {
            while (!started) {
                try {
                    startLock.wait();
                } catch (InterruptedException e) {
                    Log.getInstance().error(e);
                }
            }
        }
    }

    private boolean isSvnEnabled() {
        ErrorReport report = getErrorReport();
        return report == null || report.isSvnEnabled();
    }

    private boolean isGitEnabled() {
        ErrorReport report = getErrorReport();
        return report == null || report.isGitEnabled();
    }

    protected void reportError(Throwable error, boolean gitSafe, boolean svnSafe) {
        RepositoryConfig config = config();
        File logDir = config.getErrorReportFile();
        // The sync log file is looked up in the directory that holds the error report file.
        logDir = logDir.getParentFile();

        // Saved to the same file getErrorReport reads, so later hook calls and the finally block
        // in run see it.
        ErrorReport.fromException(error,
                Log.getInstance().getLogFile(logDir, "sync"), gitSafe, svnSafe)
                    .save(config.getErrorReportFile());
    }

    //
    // Rethrows a checked exception without declaring it
    //

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the unchecked cast lets any
        // throwable escape unchanged. The return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
