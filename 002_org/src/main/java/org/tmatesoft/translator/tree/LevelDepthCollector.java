/*
 * Gathers, over replayed commits, every added and new path in the layout notes into a sorted set,
 * then reports the largest segment count among them. ConflictDetector reads maxDepth and the set
 * after the first replay.
 */
package org.tmatesoft.translator.tree;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.PathRevision;
import org.tmatesoft.translator.history.RepositoryLayout;
import org.tmatesoft.translator.history.RevisionHandler;
import org.tmatesoft.translator.layout.generator.PathTree;

class LevelDepthCollector implements RevisionHandler {

    /**
     * Sorted and without repeats, so a path noted by many commits is kept once.
     */
    private final Set paths;
    final ConflictDetector owner;

    LevelDepthCollector(ConflictDetector owner) {
        this.owner = owner;
        paths = new TreeSet();
    }

    @Override
    public void handle(CommitInfo commit) {
        owner.checkInterrupted();
        RepositoryLayout layout = owner.repository.getNotes(commit);
        for (Iterator it = layout.getAddedPaths().iterator(); it.hasNext();) {
            PathRevision added = (PathRevision) it.next();
            paths.add(new PathTree(added.getPath()));
        }

        for (Iterator it = layout.getNewPaths().iterator(); it.hasNext();) {
            PathRevision newPath = (PathRevision) it.next();
            paths.add(new PathTree(newPath.getPath()));
        }
    }

    /**
     * Returns 0 when no path was collected. Example: paths with 1 and 2 segments give 2.
     */
    public int maxDepth() {
        int result = 0;
        for (Iterator it = paths.iterator(); it.hasNext();) {
            PathTree path = (PathTree) it.next();
            result = Math.max(result, path.size());
        }

        return result;
    }

    public Set getPaths() {
        return paths;
    }
}
