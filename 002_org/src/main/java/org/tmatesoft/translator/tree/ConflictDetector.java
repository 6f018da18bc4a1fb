/*
 * Builds a ConflictTree of directory paths from the repository history in two replays. The first
 * replay, through LevelDepthCollector, gathers every layout path and the deepest segment count.
 * The second, through StatusVisitor, records added directories and, via collectLevel, asks the
 * server for the subdirectories of copied directories. StatusVisitor calls collectLevel when a
 * copy is deleted, and buildTree calls it once more for copies still pending after the last
 * commit.
 */
package org.tmatesoft.translator.tree;

import java.util.Iterator;
import java.util.Set;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.history.ForwardingSyncListener;
import org.tmatesoft.translator.history.LayoutBuilder;
import org.tmatesoft.translator.history.RepositoryProvider;
import org.tmatesoft.translator.layout.generator.PathTree;
import org.tmatesoft.translator.util.TranslatorException;

public class ConflictDetector extends ForwardingSyncListener {

    final LayoutBuilder repository;
    private final RepositoryProvider locator;

    public ConflictDetector(LayoutBuilder repository, RepositoryProvider repo) {
        this.repository = repository;
        locator = repo;
    }

    public ConflictTree buildTree() {
        onCommitsStart();
        long from = repository.getFirstRevision();
        long to = repository.getLastRevision();
        // Negative bounds mean there is no revision range, so an empty tree is returned.
        if (from >= 0L && to >= 0L) {
            LevelDepthCollector depthCollector = new LevelDepthCollector(this);
            repository.getSource().replayRevisions(from, to, -1, depthCollector);
            int maxDepth = depthCollector.maxDepth();
            Set paths = depthCollector.getPaths();
            // StatusVisitor receives the first revision and the length of the range, which it uses
            // for progress reports.
            StatusVisitor visitor = new StatusVisitor(this, new PathTree(repository.getRepositoryInfo().getPath()), maxDepth, from, to - from);
            repository.getSource().replayRevisions(from, to, -1, visitor);
            // Copies still pending after the last commit have not been listed, so they are listed
            // at the last handled revision.
            if (visitor.hasChanges() && visitor.lastRevision >= 0L && visitor.previous != null)
                collectLevel(visitor.lastRevision, visitor.pending, maxDepth, visitor.changes);
            // The layout paths from the first replay are inserted after the scans, so they appear
            // in the tree whatever the visitor found.
            for (Iterator it = paths.iterator(); it.hasNext(); visitor.changes.insertPath((PathTree) it.next()));
            onCommitsEnd();
            return visitor.changes;
        } else {
            return new ConflictTree();
        }
    }

    /**
     * Walks down level by level from the leaves of pending. Each round asks the server for the
     * subdirectories of the current set at the given revision, inserts every result into changes,
     * and keeps only those shallower than maxDepth for the next round. Example with maxDepth 3:
     * leaf /a yields /a/b, which is kept; /a/b yields /a/b/c, which is inserted but dropped; the
     * loop then ends on the empty set.
     */
    void collectLevel(long revision, ConflictTree pending, int maxDepth, ConflictTree changes) {
        Set toCheck;
        for (toCheck = pending.collectLeaves(null); !toCheck.isEmpty();) {
            toCheck = fetchStatus(revision, toCheck, maxDepth);
            PathTree currentPath;
            // The insert runs in the loop update, after the removal, so paths at maxDepth are
            // still inserted.
            for (Iterator it = toCheck.iterator(); it.hasNext(); changes.insertPath(currentPath)) {
                currentPath = (PathTree) it.next();
                if (currentPath.size() >= maxDepth)
                    it.remove();
            }

        }

    }

    /**
     * Opens a fresh session for each call and closes it in finally, even when status fails; an
     * SVNException is rethrown wrapped.
     */
    private Set fetchStatus(long revision, Set paths, int maxDepth) {
        SVNRepository repository;
        StatusReporter reporter;
        reporter = new StatusReporter(this.repository.getRepositoryInfo(), revision, paths, maxDepth);
        repository = locator.openRepository(this.repository.getRepositoryInfo().getFullUrl());
        try {
            // The reporter serves as both report baton and editor; the paths it collects are the
            // result.
            repository.status(revision, null, SVNDepth.UNKNOWN, reporter, reporter);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }

        return reporter.collectedPaths;
    }

    /**
     * Counts the '/' characters, except that "/" alone counts as 0. Example: "/trunk/a" gives 2
     * and "/trunk" gives 1.
     */
    static int countSlashes(String path) {
        if ("/".equals(path)) {
            return 0;
        } else {
            int result = 0;
            for (int i = 0; i < path.length(); i++) {
                if (path.charAt(i) == '/') {
                    result++;
                }
            }

            return result;
        }
    }



}
