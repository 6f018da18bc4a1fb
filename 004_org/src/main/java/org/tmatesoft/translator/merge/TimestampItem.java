/*
 * Wraps one commit time, in seconds, as a ChangeSource of kind TIME, which DateRangePolicy
 * attaches to each line and reads back in its collect methods.
 */
package org.tmatesoft.translator.merge;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;

class TimestampItem implements ChangeSource {
    private final long value;

    TimestampItem(long value) {
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }

    @Override // org.tmatesoft.translator.push.ChangeSource
    public ShelfKind createChanges() {
        return ShelfKind.TIME;
    }
}
