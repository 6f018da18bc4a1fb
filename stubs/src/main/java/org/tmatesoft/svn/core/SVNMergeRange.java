// Stands in for the org.tmatesoft.svn library: a merged revision range (start exclusive, end inclusive, as in svn:mergeinfo).
package org.tmatesoft.svn.core;

/** Revisions start+1 .. end; "inheritable" is false for ranges written with a trailing '*'. */
public class SVNMergeRange implements Comparable<SVNMergeRange> {

    private long startRevision;
    private long endRevision;
    private final boolean inheritable;

    public SVNMergeRange(long startRevision, long endRevision, boolean inheritable) {
        this.startRevision = startRevision;
        this.endRevision = endRevision;
        this.inheritable = inheritable;
    }

    public long getStartRevision() {
        return startRevision;
    }

    public long getEndRevision() {
        return endRevision;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    public void setStartRevision(long startRevision) {
        this.startRevision = startRevision;
    }

    public void setEndRevision(long endRevision) {
        this.endRevision = endRevision;
    }

    public SVNMergeRange dup() {
        return new SVNMergeRange(startRevision, endRevision, inheritable);
    }

    /** By start, then end revision. */
    public int compareTo(SVNMergeRange o) {
        int c = Long.compare(startRevision, o.startRevision);
        return c != 0 ? c : Long.compare(endRevision, o.endRevision);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SVNMergeRange)) {
            return false;
        }
        SVNMergeRange r = (SVNMergeRange) o;
        return startRevision == r.startRevision && endRevision == r.endRevision && inheritable == r.inheritable;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(startRevision) * 31 + Long.hashCode(endRevision) * 17 + (inheritable ? 1 : 0);
    }

    /** As svn:mergeinfo writes it: "5", "5-7", with '*' when not inheritable. */
    @Override
    public String toString() {
        long first = Math.min(startRevision, endRevision) + 1;
        long last = Math.max(startRevision, endRevision);
        String s = first == last ? Long.toString(last) : first + "-" + last;
        return inheritable ? s : s + "*";
    }
}
