/*
 * Serves as the second pass of HistoryTraversal.buildHistory: it walks the commits under a base
 * path and builds the tree of locations changed up to a depth limit. Copies shallower than that
 * limit are recorded in the removed tree as regions whose contents are not yet listed. When a
 * later commit deletes or modifies such a region, or one of its ancestors, the region is released
 * and its contents are fetched through collectRecursive. Regions still left at the end are
 * expanded by the caller.
 */
package org.tmatesoft.translator.tree;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.LogPathEntry;
import org.tmatesoft.translator.history.PathRevision;
import org.tmatesoft.translator.history.RepositoryLayout;
import java.util.Set;

import org.tmatesoft.translator.history2.CommitVisitor;
import org.tmatesoft.translator.history.RepoPath;

final class DepthTracker implements CommitVisitor {
    private final int maxDepth;
    private final RepoPath basePath;
    private final long startRevision;
    private final long span;
    
    final HistoryTraversal traversal;
    
    RepositoryLayout lastEntries;
    /**
     * Holds the revision of the previously visited commit, or -1 before the first one; released
     * regions are listed as they stood at this revision, before the commit that released them.
     */
    long lastRevision;
    
    /**
     * Holds the regions not yet expanded, with each leaf being one copied location.
     */
    PathTree removed;
    PathTree added;
    
    
    DepthTracker(HistoryTraversal traversal, RepoPath basePath, int maxDepth, long startRevision, long span) {
        this.traversal = traversal;
        lastEntries = null;
        lastRevision = -1;
        removed = new PathTree();
        added = new PathTree();
    
        this.basePath = basePath;
        this.maxDepth = maxDepth;
        this.startRevision = startRevision;
        this.span = span;
    }
    
    @Override
    public void visit(CommitInfo entry) {
        traversal.checkCancelled();
        RepositoryLayout changeSet = traversal.context.getChangeSet(entry);
        
        PathTree removedRegions = new PathTree();
        PathTree removedChildren = new PathTree();
        
        boolean removedChanged = false;
        
        for (LogPathEntry change : entry.getChanges()) {
            RepoPath changePath = new RepoPath(change.getPath());
            
            if (!basePath.isPrefixOf(changePath)) {
                continue;
            }
            
            int pathDepth = HistoryTraversal.depthOf(change.getPath());
            // added or modified paths that are not yet part of the change set
            if ((change.isAdded() || change.isModified())
                    && !change.isReplaced()
                    && pathDepth <= maxDepth) {
                PathRevision location 
                    = new PathRevision(
                            change.getPath(),
                            change.getCopyPath(), 
                            change.getCopyRevision());
                
                // Locations already in the change set's added list are skipped. A copy shallower
                // than the limit is also marked as a region to expand later.
                if (!changeSet.getAdded().contains(location)) {
                    if (pathDepth < maxDepth && change.getCopyPath() != null) {
                        removedRegions.removePath(changePath);
                    }
                    added.addPath(changePath);
                }
            }
            
            // deleted or modified paths release the removed subtrees below them
            if (change.isDeleted() || change.isModified()) {
                if (pathDepth > maxDepth) {
                    continue;
                }
                // Only regions at or below the changed path are released. If removed holds
                // /trunk/a, deleting /trunk releases /trunk/a, while modifying /trunk/a/b releases
                // nothing.
                Set<RepoPath> removedChildPaths 
                    = removed.takePaths(changePath);
                
                if (!removedChildPaths.isEmpty()) {
                    for (RepoPath path : removedChildPaths) {
                        removedChildren.removePath(path);
                    }
                    removedChanged |= !removedChildren.isLeaf();
                }
            }
        }

        if (removedChanged) {
            traversal.collectRecursive(lastRevision, removedChildren, maxDepth, this.added);
        }
        
        // New regions are stored only after the loop, so a change in the same commit cannot
        // release a copy it has just made. The isLeaf guard matters because collectLeaves on an
        // empty tree returns the root, and removePath would turn that into clearing every region.
        if (!removedRegions.isLeaf()) {
            for (RepoPath regionPath : removedRegions.collectLeaves(null)) {
                removed.removePath(regionPath);
            }
        }
        
        lastEntries = changeSet;
        lastRevision = entry.getRevision();
        
        // Progress is the distance from the start revision, measured against the full span.
        traversal.reportProgress(entry.getRevision() - startRevision, span);
    }

    /**
     * True while some region was never released during the walk.
     */
    public boolean hasChanges() {
        return !removed.isLeaf();
    }
}
