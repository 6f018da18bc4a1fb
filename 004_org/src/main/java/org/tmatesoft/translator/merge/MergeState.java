/*
 * Mutable holder made by MergeMessageParser.getLines, written by collectResult and read by
 * findAuthors and findSummary. It starts with a null ref and mergeToMaster false, which yield no
 * authors and Shelf.TENTH.
 */
package org.tmatesoft.translator.merge;

import com.miratra.svngitkit.core.fetch.Ref2;

import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSupplier;

class MergeState implements ChangeSupplier {
    private Ref2 ref;
    private boolean mergeToMaster;

    public Ref2 getRef() {
        return ref;
    }

    public void setRef(Ref2 ref) {
        this.ref = ref;
    }

    public boolean isMergeToMaster() {
        return mergeToMaster;
    }

    public void setMergeToMaster(boolean mergeToMaster) {
        this.mergeToMaster = mergeToMaster;
    }

    @Override
    public ShelfKind createChanges() {
        return ShelfKind.MERGE_COMMIT_MESSAGE;
    }
}
