/*
 * Visitor that gathers each distinct path, own and copied, from every visited revision's stored
 * layout into a sorted set, checking the owner for cancellation per revision; getMaxDepth then
 * scans that set for the deepest path.
 */
package org.tmatesoft.translator.layout.analysis;

import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.layout.PathEntry;
import org.tmatesoft.translator.layout.RevisionInfo;
import org.tmatesoft.translator.layout.RevisionPaths;
import org.tmatesoft.translator.layout.RevisionVisitor;
import org.tmatesoft.translator.layout.path.PathDepth;

class PathCollector implements RevisionVisitor {

    final PathCollectorOwner owner;

    private final Set<PathDepth> paths;

    PathCollector(PathCollectorOwner owner) {
        this.owner = owner;
        this.paths = new TreeSet<>();
    }

    @Override
    public void visit(RevisionInfo ri) {
        owner.checkCancelled();

        // requireRevision throws when the layout note is missing, so a gap in the generated
        // layouts stops the walk.
        RevisionPaths revision = owner.layout.requireRevision(ri);
        if (revision != null) {
            for (PathEntry path : revision.getPaths()) {
                paths.add(new PathDepth(path.getPath()));
            }
            for (PathEntry path : revision.getCopiedPaths()) {
                paths.add(new PathDepth(path.getPath()));
            }
        }
    }

    /**
     * Zero when nothing was collected.
     */
    public int getMaxDepth() {
        int depth = 0;
        for (PathDepth pathDepth : paths) {
            depth = Math.max(depth, pathDepth.getDepth());
        }
        return depth;
    }

    /**
     * Returns the live set, so later visits change what callers hold.
     */
    public Set<PathDepth> getPaths() {
        return paths;
    }
}
