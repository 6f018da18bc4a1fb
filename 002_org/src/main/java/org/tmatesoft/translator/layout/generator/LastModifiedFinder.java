/*
 * Scans replayed commits for one whose layout notes add a path matching a segment pattern, records
 * that commit's revision and leaves handle by throwing. The pattern matches a path with the same
 * number of segments when each segment is equal or the pattern's segment is "*".
 */
package org.tmatesoft.translator.layout.generator;

import java.util.Iterator;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.PathRevision;
import org.tmatesoft.translator.history.RepositoryLayout;
import org.tmatesoft.translator.history.RevisionHandler;
import org.tmatesoft.translator.util.FormattedException;

class LastModifiedFinder implements RevisionHandler {

    private final PathTree target;
    private long revision;
    final PathScanner owner;

    public LastModifiedFinder(PathScanner owner, PathTree target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void handle(CommitInfo commit) throws FormattedException {
        owner.checkInterrupted();
        RepositoryLayout layout = owner.repository.getNotes(commit);
        for (Iterator it = layout.getAddedPaths().iterator(); it.hasNext();) {
            PathRevision pathRev = (PathRevision) it.next();
            PathTree path = new PathTree(pathRev.getPath());
            // Only paths with exactly as many segments as the target can match.
            if (path.size() != target.size())
                continue;

            for (int i = 0; i < path.size(); i++) {
                // A "*" segment accepts any value; when it is the last segment, the whole path has
                // matched.
                if ("*".equals(target.getSegment(i))) {
                    if (i == path.size() - 1) {
                        revision = commit.getRevision();
                        // The exception leaves handle right after the revision is recorded;
                        // getRevision returns 0 while nothing has matched.
                        throw new FormattedException("");
                    }
                continue;
                }
                // One unequal segment rules this path out, and the scan moves to the next added
                // path.
                if (target.getSegment(i).equals(path.getSegment(i)) != true) {
                    break;
                }
                if (i == path.size() - 1) {
                    revision = commit.getRevision();
                    throw new FormattedException("");
                }
            }
        }
    }

    public long getRevision() {
        return revision;
    }
}
