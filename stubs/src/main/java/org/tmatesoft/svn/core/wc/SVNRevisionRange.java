// Stands in for the org.tmatesoft.svn library: a range of revisions from a start to an end revision.
package org.tmatesoft.svn.core.wc;

public class SVNRevisionRange {

    private final SVNRevision startRevision;
    private final SVNRevision endRevision;

    public SVNRevisionRange(SVNRevision startRevision, SVNRevision endRevision) {
        this.startRevision = startRevision;
        this.endRevision = endRevision;
    }

    public SVNRevision getStartRevision() {
        return startRevision;
    }

    public SVNRevision getEndRevision() {
        return endRevision;
    }

    @Override
    public String toString() {
        return startRevision + ":" + endRevision;
    }
}
