package org.tmatesoft.translator.history;

/**
 * The path and revision a branch's history is followed from; OriginResolver and
 * PathTrackingCallback stack these while walking copies back in history.
 */
public class BranchOrigin {

    private final PathRevision pathRevision;

    public BranchOrigin(String path, long revision) {
        // The middle PathRevision argument is always null here.
        this.pathRevision = new PathRevision(path, null, revision);
    }

    public PathRevision getPathRevision() {
        return pathRevision;
    }

    public long getRevision() {
        return pathRevision.getRevision();
    }

    @Override
    public String toString() {
        // Prints as path@revision, for example "/trunk@15".
        return pathRevision.getPath() + "@" + pathRevision.getRevision();
    }
}
