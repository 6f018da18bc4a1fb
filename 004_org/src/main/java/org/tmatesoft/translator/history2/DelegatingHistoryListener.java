package org.tmatesoft.translator.history2;

import org.tmatesoft.translator.chook.FallbackListener;
import org.tmatesoft.translator.util.CancelledException;

/**
 * Passes every call on to its listeners only when they are set, so an unset listener turns each
 * callback into a no-op.
 */
public class DelegatingHistoryListener implements HistoryListener, FallbackListener {

    private HistoryListener listener;

    private FallbackListener fallbackListener;

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    public void setFallbackListener(FallbackListener fallbackListener) {
        this.fallbackListener = fallbackListener;
    }

    /**
     * Cancellation comes from the fallback listener; with none set, release never cancels.
     */
    public void release() throws CancelledException {
        if (fallbackListener != null) {
            fallbackListener.release();
        }
    }

    public void beginHistory(GitSvnHistory history) {
        if (listener != null) {
            listener.beginHistory(history);
        }
    }

    public void visitRange(GitSvnHistory history, long index, long from, long to) {
        if (listener != null) {
            listener.visitRange(history, index, from, to);
        }
    }

    public void endHistory(GitSvnHistory history) {
        if (listener != null) {
            listener.endHistory(history);
        }
    }

    public void finish() {
        if (listener != null) {
            listener.finish();
        }
    }

    public void beginEntry(EntryCommand cmd) {
        if (listener != null) {
            listener.beginEntry(cmd);
        }
    }

    public void onCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void endEntry(EntryCommand result) {
        if (listener != null) {
            listener.endEntry(result);
        }
    }

    public void beginMerge(MergeCommand cmd) {
        if (listener != null) {
            listener.beginMerge(cmd);
        }
    }

    public void visitMerge(MergeCommand cmd, long mergeRevision, long totalRevisionsAvailable) {
        if (listener != null) {
            listener.visitMerge(cmd, mergeRevision, totalRevisionsAvailable);
        }
    }

    public void endMerge(MergeCommand result) {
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

    public void beginCommits(GitSvnHistory history) {
        if (listener != null) {
            listener.beginCommits(history);
        }
    }

    public void visitCommits(GitSvnHistory history, long commit, long total) {
        if (listener != null) {
            listener.visitCommits(history, commit, total);
        }
    }

    public void endCommits(GitSvnHistory history) {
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
}
