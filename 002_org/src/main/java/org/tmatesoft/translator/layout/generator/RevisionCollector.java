/*
 * Collects, across replayed commits, every path from the layout notes that equals the target or
 * lies inside it. A commit whose layout equals the one just before it is skipped. Paths go into a
 * sorted set, which also drops repeats, and getResult wraps that set in a PathSet.
 */
package org.tmatesoft.translator.layout.generator;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.LayoutBuilder;
import org.tmatesoft.translator.history.PathRevision;
import org.tmatesoft.translator.history.RepositoryLayout;
import org.tmatesoft.translator.history.RevisionHandler;

class RevisionCollector implements RevisionHandler {

    private final LayoutBuilder repository;
    private final Set collected;
    private final PathTree target;
    /**
     * Layout of the last handled commit; null before the first, so the first layout is scanned.
     */
    private RepositoryLayout previous;
    final PathScanner owner;


    public RevisionCollector(PathScanner owner, LayoutBuilder repository, PathTree target) {
        this.owner = owner;
        this.repository = repository;
        this.target = target;
        collected = new TreeSet();
    }

    @Override
    public void handle(CommitInfo commit) {
        owner.checkInterrupted();
        RepositoryLayout revLayout = repository.getNotes(commit);
        // Only consecutive equal layouts are skipped; a layout seen earlier but not just before is
        // scanned again, and the set absorbs the repeats.
        if (!revLayout.equals(previous))
            collectEntries(revLayout);
        previous = revLayout;
    }

    /**
     * Added paths and new paths pass the same test: equal to the target or contained in it.
     */
    private void collectEntries(RepositoryLayout layout) {
        for (Iterator it = layout.getAddedPaths().iterator(); it.hasNext();) {
            PathRevision added = (PathRevision) it.next();
            PathTree path = new PathTree(added.getPath());
            if (target.equals(path) || target.contains(path))
                collected.add(path);
        }
        for (Iterator it = layout.getNewPaths().iterator(); it.hasNext();) {
            PathRevision newPath = (PathRevision) it.next();
            PathTree path = new PathTree(newPath.getPath());
            if (target.equals(path) || target.contains(path))
                collected.add(path);
        }
    }

    public PathSet getResult() {
        return new PathSet(collected);
    }
}
