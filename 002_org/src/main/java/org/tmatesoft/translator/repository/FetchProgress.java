/*
 * Holds the last available revision, the last fetched revision and a list of refs, and derives
 * from the two numbers whether fetching is behind and by how much.
 */
package org.tmatesoft.translator.repository;

import java.util.List;

public class FetchProgress {
    final long last;
    final long fetched;
    private final List refs;

    public FetchProgress(long last, long fetched, List refs) {
        this.last = last;
        this.fetched = fetched;
        this.refs = refs;
    }

    public boolean hasUnfetched() {
        // A last of 0 counts as nothing to fetch, so this reports false whatever fetched holds.
        if (last == 0) {
            return false;
        }
        return last > fetched;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<fetched=").append(fetched);
        builder.append("; last=").append(last);
        builder.append('>');
        return builder.toString();
    }

    public List getRefs() {
        return refs;
    }

    public long getLast() {
        return last;
    }

    public long getFetched() {
        return fetched;
    }

    public long getLag() {
        // Absolute difference: last 10 and fetched 7 give 3, and a fetched value past last still
        // gives a positive lag.
        return Math.abs(last - fetched);
    }

    /**
     * True when the Subversion side has revisions (006 SyncContext.getSyncDirection: a location
     * whose Subversion side has content syncs from there).
     */
    public boolean hasContent() {
        return last > 0;
    }
}
