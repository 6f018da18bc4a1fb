/*
 * Counts records for one ShelfKind: a running total of every record, plus a per-item count map
 * that AbstractShelfPolicy uses to compute each item's share.
 */
package org.tmatesoft.translator.merge;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSupplier;

public class ItemTally implements ChangeSupplier {
    private final ShelfKind type;
    private int total;
    /**
     * Created lazily by countMap, so it stays null until the first non-null item is recorded.
     */
    private Map<ItemSource, Integer> counts;

    protected ItemTally(ShelfKind type) {
        this.type = type;
        this.total = 0;
        this.counts = null;
    }

    @Override // org.tmatesoft.translator.push.ChangeSupplier
    public ShelfKind createChanges() {
        return this.type;
    }

    public int getTotal() {
        return this.total;
    }

    private Map<ItemSource, Integer> countMap() {
        if (this.counts == null) {
            this.counts = new HashMap();
        }
        return this.counts;
    }

    public Map<ItemSource, Integer> getCounts() {
        // Returns a read-only view, or an empty map if no item was ever recorded.
        return this.counts == null ? Collections.emptyMap() : Collections.unmodifiableMap(this.counts);
    }

    public void recordItem(ItemSource item) {
        // The total rises before the null check, so a null item counts just like recordEmpty.
        this.total++;
        if (item == null) {
            return;
        }
        Integer val = countMap().get(item);
        if (val == null) {
            val = 0;
        }
        countMap().put(item, Integer.valueOf(val.intValue() + 1));
    }

    public void recordEmpty() {
        this.total++;
    }
}
