/*
 * Immutable value pairing a branch binding with a revision number; equals and hashCode both use
 * the two fields, so equal instances collapse in sets and maps.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.BranchBinding;

public class PushedCommit {

    private final BranchBinding ref;
    private final long revision;

    public PushedCommit(BranchBinding ref, long revision) {
        this.ref = ref;
        this.revision = revision;
    }

    public BranchBinding getRef() {
        return ref;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PushedCommit that = (PushedCommit) o;

        if (revision != that.revision) return false;
        if (!ref.equals(that.ref)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = ref.hashCode();
        // Folds the 64-bit revision into 32 bits by XORing its high and low halves; for example,
        // revision 100 has a zero high half and contributes 100.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "pushed(" + ref + "@" + revision + ')';
    }

}
