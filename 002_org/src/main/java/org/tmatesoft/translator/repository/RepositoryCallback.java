package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.error.PlainException;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.NotificationMessage;

import org.tmatesoft.translator.graph.PushProcessor;
import org.tmatesoft.translator.util.FormattedException;

/**
 * Progress and cancellation handler of a push to SVN: the count of built commit diffs goes to the
 * event sink as a range from 0, and each cancellation check runs the repository cleaner (a failing
 * cleanup stops the push with its message), as FinishCallback does for a fetch.
 */
class RepositoryCallback implements CommitOption {

    final SyncLocation outer;
    final EditorSink events;
    final RepositoryCleaner cleaner;

    RepositoryCallback(SyncLocation outer, EditorSink events, RepositoryCleaner cleaner) {
        this.outer = outer;
        this.events = events;
        this.cleaner = cleaner;
    }

    /**
     * Revision ranges are not forwarded. Only the diff count from onEntry reaches the sink.
     */
    public void onRange(long start, long end) {
    }

    public void onEntry(long revision, String path, boolean added, NotificationMessage message, long count) {
        if (message == PushProcessor.DIFF_MESSAGE) {
            // Example: a count of 12 is reported as onRange(0, 12). Other messages are ignored.
            events.onRange(0L, count);
        }
    }

    public void checkCancelled() {
        try {
            cleaner.cleanup();
        } catch (FormattedException e) {
            // Only the message is carried over. The push then stops with that text.
            throw new PlainException(e.getMessage());
        }
    }
}
