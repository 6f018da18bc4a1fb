/*
 * Finds the revision of a visited commit whose added locations match a segment pattern, and stops
 * at the first match by throwing.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.history2.CommitVisitor;

class LastRevisionFinder implements CommitVisitor {

    private long revision;
    private final RepoPath pattern;
    final HistoryQuery history;
    
    @Override
    public void visit(CommitInfo entry) throws FormattedException {
        history.checkCancelled();
        RepositoryLayout changeSet = history.context.getChangeSet(entry);
        for (PathRevision location : changeSet.getAdded()) {
            RepoPath path = new RepoPath(location.getPath());
            // A location can only match a pattern with the same number of segments.
            if (path.segmentCount() != pattern.segmentCount()) {
                continue;
            }
            
            for (int i = 0; i < path.segmentCount(); i++) {
                if ("*".equals(pattern.segmentAt(i))) {
                    if (i == path.segmentCount() - 1) {
                        revision = entry.getRevision();
                        // The revision is stored before throwing, so getRevision still reports the
                        // match after this visit ends.
                        throw new FormattedException("");
                    }
                } else if (pattern.segmentAt(i).equals(path.segmentAt(i))) {
                    if (i == path.segmentCount() - 1) {
                        revision = entry.getRevision();
                        throw new FormattedException("");
                    }
                } else {
                    break;
                }
            }
        }
    }
    
    public LastRevisionFinder(HistoryQuery history, RepoPath pattern) {
        this.history = history;
        this.pattern = pattern;
    }
    
    /**
     * This returns 0 when no commit matched, because the field is never set in that case.
     */
    public long getRevision() {
        return revision;
    }

}
