/*
 * Forwards every HistoryListener callback to an optional listener and turns cancellation checks
 * into a call on an optional RepositoryCleaner. Each forwarding method does nothing while its
 * target is unset, so the object can be handed out before setListener or setFallbackListener is
 * called, and either target can be replaced at any time. release, cleanup and checkCancelled all
 * end in the fallback's cleanup, which is where a cancellation, if any, surfaces to the caller.
 */
package org.tmatesoft.translator.history2;

import org.tmatesoft.translator.history.BranchOrigin;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutBuilder;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.util.CancelledException;

public class DelegatingHistoryListener implements HistoryListener, RepositoryCleaner {

    /**
     * Target for all HistoryListener callbacks; while null, every one of them is a no-op.
     */
    private HistoryListener listener;

    /**
     * Target for the cancellation checks; while null, release and its two aliases return without
     * doing anything.
     */
    private RepositoryCleaner fallbackListener;

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    public void setFallbackListener(RepositoryCleaner fallbackListener) {
        this.fallbackListener = fallbackListener;
    }

    /**
     * Delegates to the fallback's cleanup, so any CancelledException it throws propagates to
     * whoever called release, cleanup or checkCancelled.
     */
    public void release() throws CancelledException {
        if (fallbackListener != null) {
            fallbackListener.cleanup();
        }
    }

    /**
     * Same null-guarded pattern as every callback below: the event is forwarded unchanged when a
     * listener is set, otherwise dropped.
     */
    public void beginHistory(HistoryFetcher history) {
        if (listener != null) {
            listener.beginHistory(history);
        }
    }

    public void visitRange(HistoryFetcher history, long index, long from, long to) {
        if (listener != null) {
            listener.visitRange(history, index, from, to);
        }
    }

    public void endHistory(HistoryFetcher history) {
        if (listener != null) {
            listener.endHistory(history);
        }
    }

    public void finish() {
        if (listener != null) {
            listener.finish();
        }
    }

    public void beginEntry(BranchOrigin cmd) {
        if (listener != null) {
            listener.beginEntry(cmd);
        }
    }

    public void onCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void endEntry(BranchOrigin result) {
        if (listener != null) {
            listener.endEntry(result);
        }
    }

    public void beginMerge(LayoutBuilder cmd) {
        if (listener != null) {
            listener.beginMerge(cmd);
        }
    }

    public void visitMerge(LayoutBuilder cmd, long mergeRevision, long totalRevisionsAvailable) {
        if (listener != null) {
            listener.visitMerge(cmd, mergeRevision, totalRevisionsAvailable);
        }
    }

    public void endMerge(LayoutBuilder result) {
        if (listener != null) {
            listener.endMerge(result);
        }
    }

    public void begin() {
        if (listener != null) {
            listener.begin();
        }
    }

    public void end() {
        if (listener != null) {
            listener.end();
        }
    }

    public void beginCommits(HistoryFetcher history) {
        if (listener != null) {
            listener.beginCommits(history);
        }
    }

    public void visitCommits(HistoryFetcher history, long commit, long total) {
        if (listener != null) {
            listener.visitCommits(history, commit, total);
        }
    }

    public void endCommits(HistoryFetcher history) {
        if (listener != null) {
            listener.endCommits(history);
        }
    }

    public void flushCommits() {
        if (listener != null) {
            listener.flushCommits();
        }
    }

    public void reportProgress(long current, long total) {
        if (listener != null) {
            listener.reportProgress(current, total);
        }
    }

    public void abortSync() {
        if (listener != null) {
            listener.abortSync();
        }
    }

    /**
     * The fallback's cancellation point, under the name a RepositoryCleaner is asked by.
     */
    @Override
    public void cleanup() {
        release();
    }

    /**
     * The cancellation point the history visitors call on their walk.
     */
    public void checkCancelled() {
        release();
    }
}
