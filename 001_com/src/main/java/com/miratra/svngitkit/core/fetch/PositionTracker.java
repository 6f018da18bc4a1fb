/*
 * Tracks a long offset, moved by advance and previewed without change by offsetBy, plus a separate
 * count bumped by increment; both start at zero.
 */
package com.miratra.svngitkit.core.fetch;

public class PositionTracker {

    private long offset = 0;
    private long count;

    public long getOffset() {
        return offset;
    }

    public long offsetBy(long off) {
        return offset + off;
    }

    public void advance(long off) {
        this.offset = offsetBy(off);
    }

    public long getCount() {
        return count;
    }

    public void increment() {
        count++;
    }
}
