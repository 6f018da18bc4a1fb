/*
 * A per-repository daemon thread that runs queued sync tasks and runs a periodic status task when
 * the queue stays empty. sync, syncNow and syncBackground enqueue a SyncFuture and block. While
 * waiting they drain a message queue about once a second, so the caller's listener sees progress.
 * After the task ends, its error decides whether a violation notice is printed or an exception is
 * thrown. The *AndNotify variants only enqueue a task and return. Each entry point except runHook
 * and flush first calls loadRefs, which throws on EAP license violations.
 */
package org.tmatesoft.translator.daemon;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.RefNameCodec;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.sync.RepositorySync;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.message.SyncMessageDispatcher;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook.PreReceiveHook;
import org.tmatesoft.translator.util.CommandWarningException;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncDaemon extends Thread implements DaemonSession {

    private static final int TIMEOUT = 15 * 1000;

    private final CommandDaemon owner;
    /**
     * Guards started: awaitStarted waits on this monitor and markStarted notifies it.
     */
    private final Object lock = new Object();
    private boolean started;

    @NotNull
    final RepositorySync repository;
    /**
     * Shared between caller threads, which enqueue and await tasks, and this thread, which polls
     * and runs them.
     */
    private final TaskQueue taskQueue;

    public SyncDaemon(@NotNull final CommandDaemon owner, @NotNull final RepositorySync repository) {
        // The thread is named after the repository's absolute path, so logs and thread dumps show
        // which repository it serves.
        super(repository.getDirectory().getAbsolutePath());

        setDaemon(true);

        this.owner = owner;
        this.repository = repository;
        this.taskQueue = new TaskQueue();
    }

    @Override
    public void start() {
        super.start();

        // start returns only after run has called markStarted, so callers cannot act before the
        // worker loop is running.
        awaitStarted();
    }

    @Override
    public void sync(@Nullable TranslationLocation target, @NotNull List<CommitRecord> list, @NotNull final org.tmatesoft.translator.message.SyncListener listener) throws TranslatorException {
        // Uses the target's location, or else the repository's single-repository options; invalid
        // refs are rejected only when options exist.
        final LocationOptions options = target != null ? target.getLocation() : repository.getRepoConfig().getSingleRepository();
        if (options != null) {
            PreReceiveHook.rejectInvalidRefs(options, list);
        }

        // A request that touches no ref in the layout is dropped silently, and no task is queued.
        if (!isInRepositoryLayout(list)) {
            Logger2.getInstance().debug("Skipping sync request: refs are out of repository layout");
            return;
        }

        // The license check runs before submitting, so an EAP violation stops the push before
        // anything is queued.
        final List<LicenseViolation> violations = loadRefs();
        final SyncFuture task = submitSync(list, listener);

        final Throwable e = task.getError();
        if (null == e) {
            notifyListener(violations, listener);
        } else if (e instanceof ContextException) {
            final Logger2 logger = Logger2.getInstance();
            logger.error(e);

            submitPeriodic();

            final String message = "Failed to push some refs to Subversion repository because they are out of date.\nRun\n $ git pull --rebase\nand try again.\n";
            throw new CommandWarningException(message);
        } else {
            final String message = "Failed to push some refs to Subversion repository.";
            throw TranslatorException.wrap(e, message);
        }
    }

    /**
     * True for an empty list, for no single-repository options, or as soon as one record is
     * deleted or maps through the codec to a ref in the layout. Example: if the first of two
     * records is deleted, the method returns true without checking the second. SneakyThrows lets
     * the wrapped TranslatorException escape undeclared.
     */
    @SneakyThrows
    private boolean isInRepositoryLayout(@NotNull List<CommitRecord> list) {

        if (list.isEmpty()) {
            return true;
        }

        final LocationOptions options = repository.getRepoConfig().getSingleRepository();
        if (options == null) {
            return true;
        }

        try {
            final RefNameCodec translator = TranslationLocation.getBinding(options);

            final RepositoryLayout layout = options.getLayout();
            for (CommitRecord record : list) {
                if (record.isDeleted()) {
                    return true;
                }
                if (layout.hasRef(Ref2.fromName(translator.toPath(record.getRef()).getName()))) {
                    return true;
                }
            }
        } catch (PatternException e) {
            throw TranslatorException.wrap(e);
        }

        return false;
    }

    /**
     * Reads violations from the config lock. If any is EAP, it throws a CommandWarningException
     * carrying the registration notice; otherwise it returns the list, possibly empty, for later
     * notification.
     */
    private List<LicenseViolation> loadRefs() throws CommandWarningException {
        final List<LicenseViolation> violations = repository.getConfig().getLock().getViolations();

        boolean hasViolations = false;
        for (final LicenseViolation violation : violations) {
            if (violation.isEap()) {
                hasViolations = true;
                break;
            }
        }

        if (hasViolations) {
            final String message = ReportMessages.buildRegistrationNotice(violations);
            throw new CommandWarningException(message);
        } else {
            return violations;
        }
    }

    /**
     * Each request gets its own message queue. awaitTask waits up to 1000 ms per round, and each
     * unfinished round drains the queue. The final drain delivers messages added after the last
     * round. Example: a task running 3.5 s gets about three intermediate drains plus the final
     * one.
     */
    private SyncFuture submitSync(List<CommitRecord> list, org.tmatesoft.translator.message.SyncListener listener) throws TranslatorException {
        final BlockingQueue<SyncMessage> queue = new LinkedBlockingQueue<SyncMessage>();

        final SyncFuture task = new SyncFuture(new PushRefsTask(this, list, queue));
        taskQueue.enqueue(task);

        try {
            long t = 1000;
            while (!taskQueue.awaitTask(task, t)) {
                drainQueue(listener, queue);
            }
        } catch (InterruptedException ex) {
            throw TranslatorException.wrap(ex);
        }

        drainQueue(listener, queue);
        return task;
    }

    /**
     * Same wait-and-drain loop as submitSync, but it runs a CollectTask in place of a
     * PushRefsTask.
     */
    private SyncFuture submitBackgroundTask(org.tmatesoft.translator.message.SyncListener listener) throws TranslatorException {
        final BlockingQueue<SyncMessage> queue = new LinkedBlockingQueue<SyncMessage>();

        final SyncFuture task = new SyncFuture(new CollectTask(this, queue));
        taskQueue.enqueue(task);

        try {
            long t = 1000;
            while (!taskQueue.awaitTask(task, t)) {
                drainQueue(listener, queue);
            }
        } catch (InterruptedException ex) {
            throw TranslatorException.wrap(ex);
        }

        drainQueue(listener, queue);
        return task;
    }

    /**
     * Converts the fetch timeout to milliseconds, for example 60 to 60000. A negative timeout
     * becomes -1, which run treats as never running periodic tasks.
     */
    private long getFetchIntervalMs() {
        final long fetchTimeout = repository.getFetchTimeout();
        if (fetchTimeout < 0L) {
            return -1L;
        } else {
            return fetchTimeout * 1000L;
        }
    }

    /**
     * Uses a new dispatcher around the listener for each drain and removes messages until the
     * queue looks empty; null messages are skipped.
     */
    private void drainQueue(@NotNull final org.tmatesoft.translator.message.SyncListener listener, @NotNull final BlockingQueue<SyncMessage> queue) {
        final SyncMessageDispatcher dispatcher = new SyncMessageDispatcher(listener);

        while (queue.size() > 0) {
            final SyncMessage message = queue.remove();
            if (message != null) {
                dispatcher.handle(message);
            }
        }
    }

    /**
     * Like its 002 twin SyncThread.addTransaction, this queue does nothing with the transaction: the
     * new revision is fetched when the post-commit hook asks for it.
     */
    @Override
    public void runHook(@NotNull final String transaction) {
    }

    @Override
    public void flush() {
    }

    /**
     * Does nothing if a blocking task is already queued; otherwise it syncs with an empty ref list
     * and waits for the result.
     */
    @Override
    public void syncNow(@NotNull final org.tmatesoft.translator.message.SyncListener listener) throws TranslatorException {
        if (taskQueue.hasBlockingTask()) {
            return;
        }

        final List<LicenseViolation> violations = loadRefs();
        final SyncFuture task = submitSync(Collections.<CommitRecord> emptyList(), listener);

        final Throwable e = task.getError();
        if (null == e) {
            notifyListener(violations, listener);
        } else {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Does not wait: it queues a status task and prints any violation notice at once.
     */
    @Override
    public void syncAndNotify(final OutputHandler output) throws TranslatorException {
        final List<LicenseViolation> violations = loadRefs();

        submitPeriodic();
        notifyClient(violations, output);
    }

    /**
     * Returns early if a fetch task is already queued; otherwise it waits for a CollectTask and
     * reports its error or the violations.
     */
    @Override
    public void syncBackground(@NotNull final org.tmatesoft.translator.message.SyncListener listener) throws TranslatorException {
        if (taskQueue.hasFetchTask()) {
            return;
        }

        final List<LicenseViolation> violations = loadRefs();
        final SyncFuture task = submitBackgroundTask(listener);

        Throwable error = task.getError();
        if (error == null) {
            notifyListener(violations, listener);
        } else {
            throw TranslatorException.wrap(error);
        }
    }

    /**
     * Queues a CollectTask with no message queue, so its messages are dropped, and returns after
     * printing any violation notice.
     */
    @Override
    public void syncBackgroundAndNotify(final OutputHandler output) throws TranslatorException {
        final List<LicenseViolation> violations = loadRefs();

        submitLocalSync();
        notifyClient(violations, output);
    }

    /**
     * The notice reaches the client only when the listener is also an OutputHandler; other
     * listeners get nothing.
     */
    private void notifyListener(@Nullable final List<LicenseViolation> violations, @Nullable final org.tmatesoft.translator.message.SyncListener listener) {
        if (listener != null && listener instanceof OutputHandler) {
            notifyClient(violations, (OutputHandler) listener);
        }
    }

    /**
     * Prints nothing for null or empty violations or a null output.
     */
    private void notifyClient(@Nullable final List<LicenseViolation> violations, @Nullable final OutputHandler output) {
        if (violations != null && !violations.isEmpty() && output != null) {
            output.print(ReportMessages.buildRegistrationNotice(violations));
        }
    }

    @Override
    public boolean isBusy() {
        return !taskQueue.isIdle();
    }

    /**
     * The loop never exits. A null result from pollAndRun means no task ran within the fetch
     * interval, and a periodic status task is then queued unless the interval is negative. Each
     * round schedules a license check and asks for an idle shutdown when isIdle holds. Any
     * Throwable is logged, and the loop continues.
     */
    @Override
    public void run() {
        synchronized (this) {
            markStarted();
        }

        while (true) {
            try {
                final long fetchInterval = getFetchIntervalMs();

                if (taskQueue.pollAndRun(fetchInterval) == null) {
                    if (fetchInterval < 0L) {
                        Logger2.getInstance().debug("No pending tasks in the sync queue; " +
                            "fetch interval is 'infinity'; skipping periodical tasks");
                    } else {
                        Logger2.getInstance().debug("No pending tasks in the sync queue; " +
                            "running periodical tasks");

                        runPeriodic();
                    }
                }

                owner.scheduleLicenseCheck();

                if (isIdle()) {
                    owner.requestShutdown(false, ShutdownReason.IDLE);
                }
            } catch (Throwable e) {
                Logger2.getInstance().error(e);
            }
        }
    }

    private void runPeriodic() throws TranslatorException {
        submitPeriodic();
    }

    /**
     * The status task is only enqueued here; it runs later on this thread through pollAndRun.
     */
    private void submitPeriodic() throws TranslatorException {
        taskQueue.enqueue(new SyncFuture(new StatusTask(this)));
    }

    private void submitLocalSync() throws TranslatorException {
        taskQueue.enqueue(new SyncFuture(new CollectTask(this, null)));
    }

    /**
     * The loop guards against spurious wakeups. An interrupt is logged and waiting resumes, so
     * start never returns before started is set.
     */
    private void awaitStarted() {
        synchronized (lock) {
            while (!started) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    Logger2.getInstance().error(ex);
                }
            }
        }
    }

    /**
     * Sets started only once and wakes the thread blocked in awaitStarted.
     */
    private void markStarted() {
        synchronized (lock) {
            if (!started) {
                started = true;
                lock.notify();
            }
        }
    }

}
