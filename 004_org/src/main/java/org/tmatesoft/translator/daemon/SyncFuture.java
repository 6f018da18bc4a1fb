/*
 * Wraps one daemon task for the TaskQueue and records its failure so that waiting callers can read
 * it after the run. The class of the wrapped task decides which kinds of pending work it counts as
 * in TaskQueue's checks.
 */
package org.tmatesoft.translator.daemon;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class SyncFuture extends FutureTask<Void> {

    private final Callable<Void> callable;

    private Throwable error;

    public SyncFuture(Callable<Void> callable) {
        super(callable);
        this.callable = callable;
    }

    /**
     * RefreshTask, PushRefsTask and StatusTask count as blocking; CollectTask does not.
     */
    public boolean isBlockingTask() {
        if (callable instanceof RefreshTask) {
            return true;
        }

        if (callable instanceof PushRefsTask) {
            return true;
        }

        if (callable instanceof StatusTask) {
            return true;
        }

        return false;
    }

    /**
     * CollectTask, StatusTask and PushRefsTask count as fetch tasks; RefreshTask does not.
     */
    public boolean isFetchTask() {
        if (callable instanceof CollectTask) {
            return true;
        }

        if (callable instanceof StatusTask) {
            return true;
        }

        if (callable instanceof PushRefsTask) {
            return true;
        }

        return false;
    }

    /**
     * Returns false only on timeout; both success and failure return true. On failure the recorded
     * error becomes the first TranslatorException in the cause chain, or the wrapped
     * ExecutionException when the chain has none.
     */
    public boolean awaitResult(long timeout) throws InterruptedException {
        try {
            get(timeout, TimeUnit.MILLISECONDS);
            return true;
        } catch (ExecutionException e) {
            final org.tmatesoft.translator.util.TranslatorException failure = unwrapFailure(e);
            if (failure != null) {
                // The future has already completed, so FutureTask keeps its state and only the
                // recorded error changes.
                setException(failure);
            } else {
                setException(org.tmatesoft.translator.util.TranslatorException.wrapCause(e));
            }
            return true;
        } catch (TimeoutException e) {
            return false;
        }
    }

    @Override
    protected void setException(Throwable throwable) {
        // FutureTask.run also calls this when the task throws, so the raw failure is recorded even
        // when nobody waits.
        super.setException(throwable);
        synchronized (this) {
            error = throwable;
        }
    }

    public Throwable getError() {
        Throwable throwable;
        synchronized (this) {
            throwable = error;
        }
        return throwable;
    }

    private org.tmatesoft.translator.util.TranslatorException unwrapFailure(ExecutionException e) {
        // Follows the causes from e and stops at the first repeat, so a cyclic chain ends. For
        // example, an ExecutionException caused by a RuntimeException caused by a
        // TranslatorException yields that TranslatorException.
        Set<Throwable> processed = new HashSet<Throwable>();
        Throwable c = e;
        while (c != null) {
            if (c instanceof org.tmatesoft.translator.util.TranslatorException) {
                return (org.tmatesoft.translator.util.TranslatorException) c;
            }
            processed.add(c);
            c = c.getCause();
            if (processed.contains(c)) {
                c = null;
            }
        }
        return null;
    }
}
