/*
 * Value key pairing a branch binding with a revision number, used as the map key of the revision
 * index. Equality and hash code both use both fields, and a null branch is allowed and compares
 * equal only to another null branch.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;

/**
 * Key made of a branch binding and a revision number.
 */
class BranchRevision {

    final BranchBinding branch;
    final long revision;

    public BranchRevision(BranchBinding branch, long revision) {
        this.branch = branch;
        this.revision = revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BranchRevision revision1 = (BranchRevision) o;

        if (revision != revision1.revision) return false;
        if (branch != null ? !branch.equals(revision1.branch) : revision1.branch != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = branch != null ? branch.hashCode() : 0;
        // Folds the 64-bit revision into an int by XOR-ing its high and low halves; for revision 5
        // the high half is zero, so the result is 31 times the branch hash plus 5.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BranchRevision");
        sb.append("{branchBinding=").append(branch);
        sb.append(", revision=").append(revision);
        sb.append('}');
        return sb.toString();
    }
}
