/*
 * Relays every progress callback to an optional ProgressListener and cleanup to an optional
 * RepositoryCleaner, so callers can attach either, both or neither. Each method does nothing while
 * its target is unset, and the setters can swap targets between calls. checkInterrupted lets long
 * loops turn thread interruption into a CancelledException.
 */
package org.tmatesoft.translator.history;

import com.miratra.svngitkit.core.error.CancelledException;

import org.tmatesoft.translator.repository.RepositoryCleaner;

public class ForwardingSyncListener implements ProgressListener, RepositoryCleaner {

    /**
     * Target of all progress callbacks; while null they are dropped.
     */
    private ProgressListener listener;
    /**
     * Target of cleanup only, kept apart so progress and cleanup can come from different objects.
     */
    private RepositoryCleaner syncListener;

    /**
     * Setting null turns every progress callback back into a no-op.
     */
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setSyncStateListener(RepositoryCleaner syncListener) {
        this.syncListener = syncListener;
    }

    @Override
    public void cleanup() {
        if (syncListener != null) {
            syncListener.cleanup();
        }
    }

    @Override
    public void onSyncStart(HistoryFetcher history) {
        if (listener != null) {
            listener.onSyncStart(history);
        }
    }

    @Override
    public void onRevisionReplay(HistoryFetcher history, long revision, long total, long lastRevision) {
        if (listener != null) {
            listener.onRevisionReplay(history, revision, total, lastRevision);
        }
    }

    @Override
    public void onSyncSkipped(HistoryFetcher history) {
        if (listener != null) {
            listener.onSyncSkipped(history);
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public void onRevisionEntry(BranchOrigin origin) {
        if (listener != null) {
            listener.onRevisionEntry(origin);
        }
    }

    @Override
    public void onFlush() {
        if (listener != null) {
            listener.onFlush();
        }
    }

    @Override
    public void onRevisionEntryEnd(BranchOrigin origin) {
        if (listener != null) {
            listener.onRevisionEntryEnd(origin);
        }
    }

    @Override
    public void onPathStart(LayoutBuilder layout) {
        if (listener != null) {
            listener.onPathStart(layout);
        }
    }

    @Override
    public void onPathChange(LayoutBuilder layout, long revision, long total) {
        if (listener != null) {
            listener.onPathChange(layout, revision, total);
        }
    }

    @Override
    public void onPathEnd(LayoutBuilder layout) {
        if (listener != null) {
            listener.onPathEnd(layout);
        }
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onStop() {
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void onBeforeReplay(HistoryFetcher history) {
        if (listener != null) {
            listener.onBeforeReplay(history);
        }
    }

    @Override
    public void onRevisionRange(HistoryFetcher history, long total, long lastRevision) {
        if (listener != null) {
            listener.onRevisionRange(history, total, lastRevision);
        }
    }

    @Override
    public void onSyncEnd(HistoryFetcher history) {
        if (listener != null) {
            listener.onSyncEnd(history);
        }
    }

    @Override
    public void onCommitsStart() {
        if (listener != null) {
            listener.onCommitsStart();
        }
    }

    @Override
    public void onRangeSelected(long i, long lastRevision) {
        if (listener != null) {
            listener.onRangeSelected(i, lastRevision);
        }
    }

    @Override
    public void onCommitsEnd() {
        if (listener != null) {
            listener.onCommitsEnd();
        }
    }

    /**
     * Stops a long history walk once its thread has been interrupted.
     */
    public void checkInterrupted() {
        // Only reads the interrupt flag and leaves it set, so later checks on the same thread
        // throw again.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancelledException("Operation has been cancelled.");
        }
    }
}
