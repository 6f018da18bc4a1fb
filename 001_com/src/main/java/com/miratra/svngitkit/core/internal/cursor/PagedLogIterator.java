/*
 * Reads a revision range as a series of server log requests, each for at most limit + 1 entries,
 * buffering one page at a time. The iterator registers itself as the SVNKit handler, so
 * handleLogEntry fills the pending list while fetchLog runs. hasNext and next refill that list
 * only once the previous page is used up.
 */
package com.miratra.svngitkit.core.internal.cursor;

import com.miratra.svngitkit.core.fetch.RepositoryTarget;
import com.miratra.svngitkit.core.internal.SvnConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Cursor through the requested path's log
 */
class PagedLogIterator implements EntryIterator<SVNLogEntry>, ISVNLogEntryHandler {

    private final LogFetcher fetcher;
    private final RepositoryTarget location;

    private final List<SVNLogEntry> pending;
    private Iterator<SVNLogEntry> current;

    private final long toRevision;
    private long nextRevision;
    private final long limit;

    private long lastRevision;

    public PagedLogIterator(
            final SvnConnector connector,
            final long fromRevision,
            final long toRevision,
            final long limit,
            final RepositoryTarget location
    ) {
        fetcher = new LogFetcher(connector, location.getLocation());
        this.toRevision = toRevision;
        nextRevision = fromRevision;
        this.limit = limit;
        this.location = location;

        pending = new ArrayList<>();
        current = pending.iterator();

        // Starting just below fromRevision keeps advanceRevision from moving the window backwards
        // before any entry has arrived.
        lastRevision = nextRevision - 1;
    }

    @Override
    public boolean hasNext() {
        fillBuffer();
        return current.hasNext();
    }

    @Override
    public SVNLogEntry next() {
        fillBuffer();
        return current.next();
    }

    @Override
    public void handleLogEntry(final SVNLogEntry entry) {
        if (entry != null) {
            final long revision = entry.getRevision();
            if (lastRevision < revision) {
                lastRevision = revision;
            }
            pending.add(entry);
        }
    }

    private void fillBuffer() {
        // An empty page stops this call, making hasNext false even if nextRevision is still within
        // range; next then gets NoSuchElementException from the empty list iterator.
        while (isBufferEmpty() && nextRevision <= toRevision) {
            if (!fetchBatch()) {
                return;
            }
        }
    }

    private boolean isBufferEmpty() {
        return !current.hasNext();
    }

    /**
     * Fetches a batch of log records from svn server into the internal buffer
     *
     * @return <code>true</code> if the batch of log records was fetched into the buffer,
     * or <code>false</code> if no record was fetched.
     */
    private boolean fetchBatch() {
        final long currentFrom = currentRevision();

        // Clearing must precede fetchLog because handleLogEntry appends, and current is replaced
        // afterwards since the old iterator predates the list change.
        pending.clear();
        fetcher.fetchLog(currentFrom, toRevision, limit + 1, this);
        advanceRevision();

        current = pending.iterator();
        return pending.size() > 0;
    }

    private void advanceRevision() {
        // Example: nextRevision 1, limit 100, last received revision 250 gives max(102, 251) =
        // 251; if entries stopped at 60 it gives 102.
        nextRevision = Math.max(
                nextRevision + limit + 1,
                lastRevision + 1
        );
    }

    private long currentRevision() {
        return nextRevision;
    }
}
