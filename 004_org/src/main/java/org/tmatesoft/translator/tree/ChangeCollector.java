/*
 * Gathers every added and removed location from the change sets of all visited commits into one
 * sorted set, and reports the largest segment count among them. HistoryTraversal runs it as its
 * first pass and uses that depth to bound the second pass.
 */
package org.tmatesoft.translator.tree;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.PathRevision;
import org.tmatesoft.translator.history.RepositoryLayout;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.history2.CommitVisitor;
import org.tmatesoft.translator.history.RepoPath;

class ChangeCollector implements CommitVisitor {
    private final Set<RepoPath> paths;
    
    final HistoryTraversal traversal;
    
    ChangeCollector(HistoryTraversal traversal) {
        this.traversal = traversal;
        paths = new TreeSet<RepoPath>();
    }
    
    
    @Override
    public void visit(CommitInfo entry) {
        traversal.checkCancelled();
        RepositoryLayout changeSet = traversal.context.getChangeSet(entry);
        for (PathRevision location : changeSet.getAdded()) {
            paths.add(new RepoPath(location.getPath()));
        }
        for (PathRevision location : changeSet.getRemoved()) {
            paths.add(new RepoPath(location.getPath()));
        }
    }
    
    /**
     * Returns 0 when nothing was collected; for /trunk and /branches/b1 the result is 2.
     */
    public int maxDepth() {
        int max = 0;
        for (RepoPath path : paths) {
            max = Math.max(max, path.segmentCount());
        }
        return max;
    }
    
    public Set<RepoPath> getPaths() {
        return paths;
    }
}
