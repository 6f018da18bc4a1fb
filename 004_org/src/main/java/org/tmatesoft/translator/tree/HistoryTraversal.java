/*
 * Builds a PathTree of the locations in a repository's history, bounded by the deepest location
 * any change set mentions. It walks the history twice. First, ChangeCollector finds every added or
 * removed location and the depth bound. Then DepthTracker adds changed locations and fetches the
 * contents of copied regions from the server through StatusReporterBaton. The locations from the
 * first pass are merged in last.
 */
package org.tmatesoft.translator.tree;

import org.tmatesoft.translator.history.LayoutBuilder;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.history2.DelegatingHistoryListener;
import org.tmatesoft.translator.history2.RepositoryConnector;
import org.tmatesoft.translator.history.RepoPath;
import org.tmatesoft.translator.util.TranslatorException;

public class HistoryTraversal extends DelegatingHistoryListener {
    final LayoutBuilder context;
    private final RepositoryConnector repository;
    
    public HistoryTraversal(LayoutBuilder context, RepositoryConnector repository) {
        this.context = context;
        this.repository = repository;
    }
    
    public PathTree buildHistory() {
        flushCommits();
        
        long startRevision = context.getEarliestRevision();
        long endRevision = context.getLatestRevision();
        
        // If either bound is negative, nothing is walked and an empty tree is returned.
        if (startRevision < 0 || endRevision < 0) {
            return new PathTree();
        }
        
        ChangeCollector collector = new ChangeCollector(this);
        context.getHistory().walkHistory(startRevision, endRevision, -1, collector);
        
        int maxDepth = collector.maxDepth();
        Set<RepoPath> addedPaths = collector.getPaths();
        
        DepthTracker depthTracker = new DepthTracker(this, new RepoPath(context.getRepositoryInfo().getRootPath()), maxDepth, startRevision, endRevision - startRevision);
        context.getHistory().walkHistory(startRevision, endRevision, -1, depthTracker);
        
        // Regions never released during the walk are expanded at the last visited revision.
        if (depthTracker.hasChanges() && depthTracker.lastRevision >= 0 && depthTracker.lastEntries != null) {
            collectRecursive(depthTracker.lastRevision, depthTracker.removed, maxDepth, depthTracker.added);
        }
        
        for (RepoPath commitPath : addedPaths) {
            depthTracker.added.addPath(commitPath);
        }
        
        abortSync();
        
        return depthTracker.added;
    }


    /**
     * Expands level by level: each round lists the direct subdirectories of the current set at the
     * given revision, adds them to added, and keeps only those shallower than maxDepth for the
     * next round. With maxDepth 3 and start /a, a round returning /a/b keeps it, and a later round
     * returning /a/b/c adds it and then drops it. An empty checkPathTree yields its root as the
     * only start path.
     */
    void collectRecursive(long revision, PathTree checkPathTree, int maxDepth, PathTree added) {
        Set<RepoPath> paths = checkPathTree.collectLeaves(null);
        while (!paths.isEmpty()) {
            paths = fetchChangedPaths(revision, paths, maxDepth);
            for (Iterator<RepoPath> it = paths.iterator(); it.hasNext(); ) {
                RepoPath target = it.next();
                added.addPath(target);
                if (target.segmentCount() >= maxDepth) {
                    it.remove();
                }
            }
        }
    }
    
    @SneakyThrows
    private Set<RepoPath> fetchChangedPaths(long revision, Set<RepoPath> check, int maxDepth) {
        // A new connection is opened for each call, and its session is closed in finally even when
        // status fails. SVNException is rethrown wrapped, and @SneakyThrows lets any checked
        // exception leave without a throws clause.
        StatusReporterBaton reporter = new StatusReporterBaton(context.getRepositoryInfo(), revision, check, maxDepth);
        SVNRepository svnRepository = repository.createConnection(context.getRepositoryInfo().getUrl());
        
        try {
            svnRepository.status(revision, null, SVNDepth.UNKNOWN, reporter, reporter);
        } catch (SVNException e) {
            throw TranslatorException.wrapCause(e);
        } finally {
            if (svnRepository != null) {
                svnRepository.closeSession();
            }
        }
        return reporter.result;
    }
    
    /**
     * Counts separators, so "/trunk/a" gives 2; "/" is special-cased to 0 because it would
     * otherwise count as 1.
     */
    static int depthOf(String relativePath) {
        if ("/".equals(relativePath)) {
            return 0;
        }
        int depth = 0;
        for (int i = 0; i < relativePath.length(); i++) {
            if (relativePath.charAt(i) == '/') {
                depth++;
            }
        }
        return depth;
    }
}
