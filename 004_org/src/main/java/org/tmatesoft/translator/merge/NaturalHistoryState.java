/*
 * Holds what ShelfWeighting.collectResult gathers: the result's first and last line in rank and
 * total, whether any revisions were seen, and a lazily created list of assignments. getEntries
 * returns the live list, which findAuthors may hand out unchanged.
 */
package org.tmatesoft.translator.merge;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSupplier;
import org.tmatesoft.translator.push2.Assignment;

class NaturalHistoryState implements ChangeSupplier {
    boolean hasEntries = false;
    int rank;
    int total;
    private List<Assignment> entries;

    NaturalHistoryState() {
    }

    @Override // org.tmatesoft.translator.push.ChangeSupplier
    public ShelfKind createChanges() {
        return ShelfKind.NATURAL_HISTORY;
    }

    public List<Assignment> getEntries() {
        if (this.entries == null) {
            this.entries = new ArrayList();
        }
        return this.entries;
    }

    final void addEntry(Assignment e) {
        getEntries().add(e);
    }
}
