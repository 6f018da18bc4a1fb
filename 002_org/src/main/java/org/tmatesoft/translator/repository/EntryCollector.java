/*
 * Records each copy reported during a fetch as an SvnLayoutChange and appends it, in arrival
 * order, to the list the creator supplied.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.CopyListener;

import java.util.List;

class EntryCollector implements CopyListener {

    final SyncLocation outer;
    final List entries;

    EntryCollector(SyncLocation outer, List entries) {
        this.outer = outer;
        this.entries = entries;
    }

    public void onCopy(String oldPath, long oldRev, String newPath, long newRev) {
        //noinspection unchecked
        entries.add(new SvnLayoutChange(oldPath, oldRev, newPath, newRev));
    }
}
