/*
 * Answers questions about a repository's history by running one visitor per query over a walk from
 * the latest revision down to a lower bound, and then reading that visitor's result. The
 * LayoutBuilder context supplies the history, the revision range and the change set of each
 * revision. The visitors reach back through this object for cancellation checks and for the
 * context. collectPaths is the one exception: it reads the prebuilt PathTree instead of walking
 * history.
 */
package org.tmatesoft.translator.history;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.history2.DelegatingHistoryListener;
import org.tmatesoft.translator.tree.PathTree;

public class HistoryQuery extends DelegatingHistoryListener {
    
    final LayoutBuilder context;
    /**
     * This is the lower bound for every walk, which uses the later of this value and the earliest
     * revision; with earliest 1 and minRevision 100, the walk covers 100 up to latest.
     */
    private final long minRevision;
    
    private final PathTree pathTree;
    
    public HistoryQuery(LayoutBuilder context, PathTree pathTree, long minRevision) {
        this.context = context;
        this.minRevision = minRevision;
        this.pathTree = pathTree;
    }
    
    public PathSet findChangedPaths(RepoPath targetPath) {
        HistoryFetcher history = context.getHistory();
        PathCollector pathCollector = new PathCollector(this, context, targetPath);
        history.walkHistory(context.getLatestRevision(), Math.max(context.getEarliestRevision(), minRevision), -1, pathCollector);
        return pathCollector.getPaths();
    }
    
    public long countModifications(RepoPath repoPath, Collection<RepoPath> excludedPaths) {
        HistoryFetcher history = context.getHistory();
        ModificationCounter counter 
            = new ModificationCounter(this, repoPath, excludedPaths);
        history.walkHistory(context.getLatestRevision(), Math.max(context.getEarliestRevision(), minRevision), -1, counter);
        return counter.getCount();
    }
    
    public long getLatestModification(RepoPath pattern) {
        HistoryFetcher history = context.getHistory();
        LastRevisionFinder finder 
            = new LastRevisionFinder(this, pattern);
        
        history.walkHistory(context.getLatestRevision(), Math.max(context.getEarliestRevision(), minRevision), -1, finder);
        
        Log2.getInstance().log("latest modification for '%s' : %s", pattern, finder.getRevision());
        
        return finder.getRevision();
    }
    
    /**
     * Looks only at the latest revision's change set and matches the pattern exactly against its
     * added locations, then its removed ones; no wildcards and no older revisions are considered.
     */
    public boolean containsPath(RepoPath pattern) {
        long latest = context.getLatestRevision();
        RepositoryLayout changeSet = context.getChangeSet(latest);
        for (PathRevision location : changeSet.getAdded()) {
            if (pattern.equals(new RepoPath(location.getPath()))) {
                return true;
            }
        }
        
        for (PathRevision location : changeSet.getRemoved()) {
            if (pattern.equals(new RepoPath(location.getPath()))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A "*" segment matches any child in the tree, and the result holds every node at the
     * pattern's depth, not just leaves.
     */
    public PathSet collectPaths(RepoPath pattern) {
        Set<RepoPath> paths = new HashSet<RepoPath>();
        pathTree.collectInto(pattern, paths);
        return new PathSet(paths);
    }
    
    public Collection<String> getAuthors() {
        HistoryFetcher history = context.getHistory();
        AuthorCollector collector = new AuthorCollector(this);
        history.walkHistory(context.getLatestRevision(), Math.max(context.getEarliestRevision(), minRevision), -1, collector);
        return collector.getAuthors();
    }
    
    public RepoPath getRootPath() {
        return new RepoPath(context.getRepositoryInfo().getRootPath());
    }
}
