/*
 * Holds the start and end commit times, in seconds, for DateRangePolicy. A value of -1 marks an
 * unset bound. The setters ignore zero or negative values, so once set, a bound only changes to
 * another positive time.
 */
package org.tmatesoft.translator.merge;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSupplier;

class TimeRangeState implements ChangeSupplier {
    private long start = -1;
    private long end = -1;

    public TimeRangeState() {
    }

    public long getStart() {
        return this.start;
    }

    public void setStart(long start) {
        if (start > 0) {
            this.start = start;
        }
    }

    public long getEnd() {
        return this.end;
    }

    public void setEnd(long end) {
        if (end > 0) {
            this.end = end;
        }
    }

    @Override // org.tmatesoft.translator.push.ChangeSupplier
    public ShelfKind createChanges() {
        return ShelfKind.TIME;
    }
}
