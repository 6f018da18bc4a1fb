/*
 * Daemon thread that serializes sync work for one repository location through a TaskFutureQueue.
 * preReceive, onSyncStart and onSyncEnd enqueue a task, then poll it every second, replaying
 * queued progress to their listener until it completes. addSink and removeSink enqueue background
 * send or recovery tasks without waiting. Each of these five calls first throws if a license
 * violation is marked EAP. The run loop waits on the queue up to the fetch interval, queues a
 * periodic send when it gets nothing, and requests a license check. It requests shutdown once the
 * queue is idle.
 */
package org.tmatesoft.translator.daemon;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.repository.SyncLocation;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.subgit.RepositorySync;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.message.SyncMessage;
import org.tmatesoft.translator.sync.SyncMessageDispatcher;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.hooks.GitLayoutChange;

public class SyncThread extends Thread implements SyncQueue {

  private static final int WAIT_TIMEOUT_MS = 15000;

  /**
   * startLock and started let start() block until run() has begun; started only ever goes from
   * false to true.
   */
  private final Object startLock = new Object();
  private boolean started;

  private final Daemon callback;
  final RepositorySync syncer;
  private final TaskFutureQueue taskQueue;

  public SyncThread(Daemon callback, RepositorySync syncer) {
    // The thread is named after the location directory and, as a daemon thread, does not keep the
    // JVM alive.
    super(syncer.getLocationDirectory().getAbsolutePath());
    setDaemon(true);
    this.callback = callback;
    this.syncer = syncer;
    this.taskQueue = new TaskFutureQueue();
  }

  @Override
  public void preReceive(SyncLocation location, List layoutChanges, SyncListener listener) throws TranslatorException {
    // Changes outside the layout return before the license check and before any task is queued.
    if (!hasRepositoryLayout(layoutChanges)) {
      Log.getInstance().debug("Skipping sync request: refs are out of repository layout");
      return;
    }

    List<LicenseViolation> eaViolations = getRepositoryRefs();

    TaskFuture result = reportRefUpdates(layoutChanges, listener);
    Throwable failure = result.getFailure();
    if (failure == null) {
      reportIfListener(eaViolations, listener);
    } else if (failure instanceof ContextException) {
      Log.getInstance().error(failure);
      submitSendTask();
      String message = "Failed to push some refs to Subversion repository because they are out of date.\nRun\n $ git pull --rebase\nand try again.\n";
      throw new MessageException2(message);
    } else {
      throw TranslatorException.translate(failure, "Failed to push some refs to Subversion repository.");
    }
  }

  /**
   * Returns true for an empty list, for a missing location, or as soon as any change is a delete
   * or touches a mapped ref. It returns false only when every change is a non-delete outside the
   * layout.
   */
  private boolean hasRepositoryLayout(List<GitLayoutChange> layoutChanges) {
    if (layoutChanges.isEmpty()) {
      return true;
    }

    RepositoryConfig config = syncer.getConfig();

    LocationOptions location = config.getLocation();
    if (location == null) {
      return true;
    }

    RepositoryLayout layout = location.getLayout();
    for (GitLayoutChange layoutChange : layoutChanges) {
      if (layoutChange.isDelete()) {
        return true;
      } else if (layout.isMapped(layoutChange.getRef())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Throws with a registration notice if any violation is marked EAP; otherwise it returns all
   * violations, which callers print after the task succeeds.
   */
  private List<LicenseViolation> getRepositoryRefs() throws MessageException2 {
    List<LicenseViolation> violations = syncer.getContext().getStatus().getViolations();
    boolean shouldFail = false;
    for (LicenseViolation violation : violations) {
      if (violation.isEap()) {
        shouldFail = true;
        break;
      }
    }

    if (shouldFail) {
      throw new MessageException2(ConsolePrinter.formatRegistrationNotice(violations));
    }

    return violations;
  }

  /**
   * Queues a PushTask and waits in one-second slices, draining messages to the listener between
   * waits and once more after completion, so late messages still arrive. A task failure is
   * returned inside the TaskFuture rather than thrown.
   */
  private TaskFuture reportRefUpdates(List<GitLayoutChange> layoutChanges, SyncListener listener) throws TranslatorException {
    BlockingQueue<SyncMessage> queue = new LinkedBlockingQueue<SyncMessage>();
    TaskFuture task = new TaskFuture(new PushTask(this, layoutChanges, queue));

    taskQueue.enqueue(task);

    try {
      long timeout = 1000;
      while (!taskQueue.awaitTask(task, timeout)) {
        drainQueue(listener, queue);
      }
    } catch (InterruptedException ignored) {
      // An interrupt is turned into a TranslatorException while the task may still be queued or
      // running.
      throw TranslatorException.wrap(ignored);
    }

    drainQueue(listener, queue);

    return task;
  }

  private TaskFuture submitRecovery(SyncListener listener) throws TranslatorException {
    BlockingQueue<SyncMessage> queue = new LinkedBlockingQueue<SyncMessage>();
    TaskFuture task = new TaskFuture(new RecoveryTask(this, queue));

    taskQueue.enqueue(task);

    try {
      long timeout = 1000;
      while (!taskQueue.awaitTask(task, timeout)) {
        drainQueue(listener, queue);
      }
    } catch (InterruptedException ignored) {
      throw TranslatorException.wrap(ignored);
    }

    drainQueue(listener, queue);

    return task;
  }

  /**
   * Reads the syncer's getRevision value as seconds, so 60 gives 60000 ms; any negative value
   * gives -1, which run treats as no periodic tasks.
   */
  private long getFetchIntervalMs() {
    long interval = syncer.getRevision();
    if (interval < 0) {
      return -1;
    }
    return interval * 1000;
  }

  /**
   * Uses size and remove rather than blocking calls, so the drain never waits; each message is
   * routed through a dispatcher built over the listener.
   */
  private void drainQueue(SyncListener listener, BlockingQueue<SyncMessage> queue) {
    SyncMessageDispatcher dispatcher = new SyncMessageDispatcher(listener);

    while (queue.size() > 0) {
      SyncMessage message = queue.remove();
      if (message != null) {
        dispatcher.accept(message);
      }
    }
  }

  @Override
  public void postReceive() {
    // do nothing
  }

  @Override
  public void addTransaction(String message) {
    // do nothing
  }

  @Override
  public void onSyncStart(SyncListener listener) throws TranslatorException {
    // With inline tasks pending, the whole step is skipped, including the license check.
    if (taskQueue.hasInlineTasks()) {
      // do nothing
      return;
    }

    List<LicenseViolation> eaViolations = getRepositoryRefs();

    // Queues and awaits a PushTask with no changes; a failure of any type is rethrown wrapped.
    TaskFuture result = reportRefUpdates(Collections.<GitLayoutChange>emptyList(), listener);
    Throwable failure = result.getFailure();
    if (failure == null) {
      reportIfListener(eaViolations, listener);
    } else {
      throw TranslatorException.wrap(failure);
    }
  }

  @Override
  public void addSink(MessageSink listener) throws TranslatorException {
    List<LicenseViolation> eaViolations = getRepositoryRefs();

    // The send is queued but not awaited, so the notice can print before the sync runs.
    submitSendTask();

    reportChanges(eaViolations, listener);
  }

  @Override
  public void onSyncEnd(SyncListener listener) throws TranslatorException {
    if (taskQueue.hasDeferredTasks()) {
      return;
    }

    List<LicenseViolation> eaViolations = getRepositoryRefs();

    TaskFuture result = submitRecovery(listener);
    Throwable failure = result.getFailure();
    if (failure == null) {
      reportIfListener(eaViolations, listener);
    } else {
      throw TranslatorException.wrap(failure);
    }
  }

  @Override
  public void removeSink(MessageSink listener) throws TranslatorException {
    List<LicenseViolation> eaViolations = getRepositoryRefs();

    // This recovery has a null queue, so its progress is discarded and the call does not wait.
    submitRecoveryTask();

    reportChanges(eaViolations, listener);
  }

  /**
   * Only listeners that also implement MessageSink receive the notice.
   */
  private void reportIfListener(List<LicenseViolation> eaViolations, SyncListener listener) {
    if (listener == null || !(listener instanceof MessageSink)) {
      return;
    }

    reportChanges(eaViolations, (MessageSink) listener);
  }

  private void reportChanges(List<LicenseViolation> eaViolations, MessageSink listener) {
    if (eaViolations == null || eaViolations.isEmpty()) {
      return;
    }

    if (listener == null) {
      return;
    }

    listener.write(ConsolePrinter.formatRegistrationNotice(eaViolations));
  }

  /**
   * Blocks the caller until run has signalled, so later calls find the loop already running.
   */
  @Override
  public void start() {
    super.start();
    awaitStart();
  }

  @Override
  public boolean isIdle() {
    return taskQueue.isIdle();
  }

  @Override
  public void run() {

    synchronized (this) {
      signalStart();
    }

    // The loop never exits: an exception in one iteration is logged, and the next iteration
    // starts.
    while (true) {
      try {
        final long fetchInterval = getFetchIntervalMs();
        final TaskFuture task = taskQueue.dequeue(fetchInterval);
        // A null result leads to the periodic path; a negative interval skips it, with only a
        // debug line logged.
        if (task == null) {
          if (fetchInterval < 0) {
            Log.getInstance().debug("No pending tasks in the sync queue; fetch interval is 'infinity'; skipping periodical tasks");
          } else {
            Log.getInstance().debug("No pending tasks in the sync queue; running periodical tasks");
            runPeriodicTasks();
          }
        }

        // After every iteration a license check is requested, and an idle queue triggers
        // requestShutdown(false, IDLE).
        callback.requestLicenseCheck();

        if (isIdle()) {
          callback.requestShutdown(false, ShutdownReason.IDLE);
        }
      } catch (Throwable error) {
        Log.getInstance().error(error);
      }
    }
  }

  private void runPeriodicTasks() throws TranslatorException {
    submitSendTask();
  }

  private void submitSendTask() throws TranslatorException {
    taskQueue.enqueue(new TaskFuture(new SendTask(this)));
  }

  private void submitRecoveryTask() throws TranslatorException {
    taskQueue.enqueue(new TaskFuture(new RecoveryTask(this, null)));
  }

  /**
   * Interrupts are logged and the wait resumes, so the caller keeps waiting until started is set.
   */
  private void awaitStart() {
    synchronized (startLock) {
      while (!started) {
        try {
          startLock.wait();
        } catch (InterruptedException ignored) {
          Log.getInstance().error(ignored);
        }
      }
    }
  }

  /**
   * A single notify is enough because only the thread inside start() waits on startLock.
   */
  private void signalStart() {
    synchronized (startLock) {
      if (!started) {
        started = true;
        startLock.notify();
      }
    }
  }

}
