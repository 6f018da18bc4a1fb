/*
 * Runs the synchronization work of one repository directory through a TaskQueue, on a single
 * daemon thread named after that directory. Callers on other threads enqueue tasks wrapped in
 * SyncFuture. generateReport, processRepository and removeRepository wait for their task and relay
 * its progress events, while attachListener and detachListener only enqueue and report. Each of
 * these first reads the storage registry, and a rejected entry aborts the request. When the queue
 * stays empty for the fetch interval, run queues a StatusTask. start returns only once run has
 * begun.
 */
package org.tmatesoft.translator.daemon;

import com.miratra.svngitkit.core.internal.aT;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.GitSessions;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.chook.sync.TranslationContext;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.config.RefName;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.progress.EventDispatcher;
import org.tmatesoft.translator.progress.ProgressEvent;
import org.tmatesoft.translator.progress.ProgressMonitor;
import org.tmatesoft.translator.refs.RefNormalizer;
import org.tmatesoft.translator.refs.RefUpdate;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.OutOfDateException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Daemon thread that runs queued synchronization tasks one at a time.
 */
public class SyncDaemon extends Thread implements CommitterService {

    private static final int DEFAULT_TIMEOUT_MS = 15000;

    @NotNull
    final TranslationContext context;
    /**
     * Shared by caller threads, which enqueue and wait, and by this thread, the only one that runs
     * tasks.
     */
    private final TaskQueue taskQueue;
    private final Daemon owner;
    /**
     * lock and started form the handshake between start and run.
     */
    private final Object lock = new Object();
    private boolean started;

    public SyncDaemon(@NotNull Daemon daemon, @NotNull TranslationContext context) {
        super(context.getDirectory().getAbsolutePath());

        setDaemon(true);

        this.owner = daemon;
        this.context = context;
        this.taskQueue = new TaskQueue();
    }

    @Override
    public void generateReport(@Nullable GitSessions session, @NotNull List<RefUpdate> refs, @NotNull ProgressMonitor eventHandler) throws TranslatorException {
        // Refs are normalized against the session's ref when a session is given, otherwise against
        // the repository's ref; when neither exists, they are left unchanged.
        RefName headRef = session != null ? session.getRefName() : context.getRepository().getRefName();
        if (headRef != null) {
            RefNormalizer.normalize(headRef, refs);
        }

        // A request in which no ref maps into the layout is dropped without a task or an error.
        if (!areRefsInLayout(refs)) {
            Log2.getLogger().info("Skipping sync request: refs are out of repository layout");
            return;
        }

        // Reading the registry first makes a pending rejection fail the push before any work is
        // queued.
        List<RegistrationEntry> oldRegistry = collectPendingRefs();
        // Blocks until the PushRefsTask ends; its failure comes back through getError rather than
        // being thrown.
        SyncFuture task = runSyncTask(refs, eventHandler);
        final Throwable error = task.getError();
        if (error == null) {
            notifyListener(oldRegistry, eventHandler);
        } else if (error instanceof OutOfDateException) {
            Log2.getLogger().error(error);

            // A StatusTask is queued before the error is thrown, so a sync still follows even
            // though this call fails.
            enqueueSyncTask();

            final String message =
                "Failed to push some refs to Subversion repository because they are out of date.\n" +
                "Run\n" +
                " $ git pull --rebase\n" +
                "and try again.\n";
            throw new FormattedException(message);
        } else {
            throw TranslatorException.translate(error, "Failed to push some refs to Subversion repository.");
        }
    }

    /**
     * Returns true when the list is empty or the repository has no ref name. Otherwise it returns
     * true as soon as one ref is a wildcard or maps to a name inside the layout, so two refs that
     * both map outside it give false.
     */
    private boolean areRefsInLayout(@NotNull List<RefUpdate> refs) throws TranslatorException {
        if (refs.isEmpty()) {
            return true;
        }

        RefName headRef = context.getRepository().getRefName();
        if (headRef == null) {
            return true;
        }

        try {
            aT session = GitSessions.openSession(headRef);
            RepositoryLayout layout = headRef.getLayout();
            for (RefUpdate ref : refs) {
                if (ref.isWildcard()) {
                    return true;
                }

                if (layout.contains(session.a(ref.getName()))) {
                    return true;
                }
            }
        } catch (com.miratra.svngitkit.core.b.k e) {
            throw TranslatorException.wrapCause(e);
        }

        return false;
    }

    /**
     * Returns the current entries unless one of them is rejected; in that case the formatted list
     * of all entries is thrown instead. An empty registry passes.
     */
    private List<RegistrationEntry> collectPendingRefs() throws FormattedException {
        List<RegistrationEntry> oldRegistry = context.getStorage().getRegistry().getEntries();
        boolean hasRejects = false;
        for (RegistrationEntry reject : oldRegistry) {
            if (reject.isRejected()) {
                hasRejects = true;
                break;
            }
        }

        if (hasRejects) {
            throw new FormattedException(ConsolePrinter.formatRejectedRefs(oldRegistry));
        }
        return oldRegistry;
    }

    /**
     * Queues the task and waits on it in one-second steps. Each step that times out passes the
     * events collected so far to eventHandler, and a final drain catches the last ones. A task
     * that takes 3.5 seconds gets three drains while it runs and one after it ends.
     */
    private SyncFuture runSyncTask(List<RefUpdate> refs, ProgressMonitor eventHandler) throws TranslatorException {
        final BlockingQueue<ProgressEvent> queue = new LinkedBlockingQueue<ProgressEvent>();
        final SyncFuture task = new SyncFuture(
                new PushRefsTask(this, refs, queue));
        taskQueue.enqueue(task);

        try {
            // wait in 1 second steps, passing on progress events while the task runs
            for (long timeout = 1000; !taskQueue.awaitTask(task, 1000); ) {
                drainMessages(eventHandler, queue);
            }
        } catch (InterruptedException e) {
            // Only the caller's wait ends here; the task stays queued or running.
            throw TranslatorException.wrapCause(e);
        }
        drainMessages(eventHandler, queue);

        return task;
    }

    private SyncFuture runFetchTask(ProgressMonitor eventHandler) throws TranslatorException {
        final BlockingQueue<ProgressEvent> queue = new LinkedBlockingQueue<ProgressEvent>();
        // Waits in the same way as runSyncTask, but for a CollectTask that carries a queue.
        final SyncFuture task = new SyncFuture(new CollectTask(this, queue));
        taskQueue.enqueue(task);

        try {
            // wait in 1 second steps, passing on progress events while the task runs
            for (long timeout = 1000; !taskQueue.awaitTask(task, 1000); ) {
                drainMessages(eventHandler, queue);
            }
        } catch (InterruptedException e) {
            throw TranslatorException.wrapCause(e);
        }
        drainMessages(eventHandler, queue);

        return task;
    }

    /**
     * Converts the fetch interval from seconds to milliseconds, so 60 becomes 60000; any negative
     * value becomes -1, which run treats as no periodic work.
     */
    private long getTimeoutMillis() {
        final long timeout = context.getFetchInterval();
        return timeout < 0 ? -1 : timeout * 1000;
    }

    private void drainMessages(@NotNull ProgressMonitor eventHandler, @NotNull BlockingQueue<ProgressEvent> queue) {
        // Builds one dispatcher per call and empties what is queued; messages that arrive after
        // the last size check wait for the next drain.
        EventDispatcher handler = new EventDispatcher(eventHandler);
        while (queue.size() > 0) {
            ProgressEvent message = queue.remove();
            if (message != null) {
                handler.dispatch(message);
            }
        }
    }

    @Override
    public void cancel() {
        // DO NOTHING
    }

    @Override
    public void setRepositoryId(String name) {
        // DO NOTHING
    }

    @Override
    public void processRepository(@NotNull ProgressMonitor eventHandler) throws TranslatorException {
        // While a blocking task is queued or running, the sync is left to that task and the call
        // returns without reporting.
        if (taskQueue.hasBlockingTask()) {
            return;
        }

        List<RegistrationEntry> oldRegistry = collectPendingRefs();

        SyncFuture task = runSyncTask(Collections.<RefUpdate>emptyList(), eventHandler);
        final Throwable error = task.getError();
        if (error == null) {
            notifyListener(oldRegistry, eventHandler);
        } else {
            // Unlike generateReport, every failure here, including an out-of-date one, is only
            // wrapped and rethrown.
            throw TranslatorException.wrapCause(error);
        }
    }

    @Override
    public void attachListener(ReportListener errorListener) throws TranslatorException {
        List<RegistrationEntry> oldRegistry = collectPendingRefs();
        // Nothing is awaited: the listener receives the registry as it stood before the StatusTask
        // was queued.
        enqueueSyncTask();
        reportResults(oldRegistry, errorListener);
    }

    @Override
    public void removeRepository(@NotNull ProgressMonitor eventHandler) throws TranslatorException {
        // Only queued tasks are checked, not the running one; a queued CollectTask, StatusTask or
        // PushRefsTask makes this call do nothing.
        if (taskQueue.hasFetchTask()) {
            return;
        }

        List<RegistrationEntry> oldRegistry = collectPendingRefs();
        SyncFuture task = runFetchTask(eventHandler);
        Throwable error = task.getError();
        if (error == null) {
            notifyListener(oldRegistry, eventHandler);
        } else {
            throw TranslatorException.wrapCause(error);
        }
    }

    @Override
    public void detachListener(ReportListener errorListener) throws TranslatorException {
        List<RegistrationEntry> oldRegistry = collectPendingRefs();
        // Works like attachListener, but queues a CollectTask without a queue, so its messages are
        // dropped.
        enqueueFetch();
        reportResults(oldRegistry, errorListener);
    }

    private void notifyListener(@Nullable List<RegistrationEntry> oldRegistry, @Nullable ProgressMonitor eventHandler) {
        // Only a monitor that is also a ReportListener receives the registry report.
        if (eventHandler == null || !(eventHandler instanceof ReportListener)) {
            return;
        }

        reportResults(oldRegistry, (ReportListener) eventHandler);
    }

    private void reportResults(@Nullable List<RegistrationEntry> oldRegistry, @Nullable ReportListener errorListener) {
        // Nothing is reported when the registry is null or empty, or when there is no listener.
        if (oldRegistry == null || oldRegistry.isEmpty() || errorListener == null) {
            return;
        }

        errorListener.report(ConsolePrinter.formatRejectedRefs(oldRegistry));
    }

    @Override
    public void start() {
        super.start();

        // Blocks until run sets started.
        awaitStarted();
    }

    @Override
    public boolean isRunning() {
        // True only when nothing is queued and nothing is running; run uses this to set the idle
        // status.
        return taskQueue.isIdle();
    }

    @Override
    public void run() {
        synchronized (this) {
            signalStarted();
        }

        for (; ; ) {
            try {
                // The interval is read again on every pass.
                long timeout = getTimeoutMillis();
                // Returns the task after running it on this thread, or null if none arrived within
                // the timeout, which is 15 seconds when the interval is negative. An interval of 0
                // polls without waiting, so a StatusTask is queued after every empty poll.
                final SyncFuture task = taskQueue.pollAndRun(timeout);
                if (task == null) {
                    if (timeout < 0) {
                        Log2.getLogger().info("No pending tasks in the sync queue; fetch interval is 'infinity'; skipping periodical tasks");
                    } else {
                        Log2.getLogger().info("No pending tasks in the sync queue; running periodical tasks");
                        runPeriodicTasks();
                    }
                }
                // Called after every pass, whether a task ran, periodic work was queued or nothing
                // happened.
                owner.onTaskProcessed();
                if (isRunning()) {
                    owner.setStatus(false, DaemonStatus.IDLE);
                }
            } catch (Throwable e) {
                // Any failure is logged and the loop continues; the loop has no exit.
                Log2.getLogger().error(e);
            }
        }
    }

    private void runPeriodicTasks() throws TranslatorException {
        enqueueSyncTask();
    }

    private void enqueueSyncTask() throws TranslatorException {
        taskQueue.enqueue(new SyncFuture(new StatusTask(this)));
    }

    private void enqueueFetch() throws TranslatorException {
        taskQueue.enqueue(new SyncFuture(new CollectTask(this, null)));
    }

    private void awaitStarted() {
        synchronized (lock) {
            // An interrupt is logged and the wait resumes until started is true.
            while (!started) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log2.getLogger().error(e);
                }
            }
        }
    }

    private void signalStarted() {
        synchronized (lock) {
            // started is set only once, and later calls do nothing.
            if (!started) {
                started = true;
                lock.notify();
            }
        }
    }
}
