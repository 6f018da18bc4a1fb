/*
 * Walks commits in the second replay and keeps two trees: changes holds the added directories
 * found so far, and pending holds copied directories whose content has not yet been listed. A
 * deletion or replacement that hits pending entries triggers ConflictDetector.collectLevel at the
 * previous revision, while those copies still exist; new copies go into pending afterwards.
 * buildTree lists anything still pending after the last commit.
 */
package org.tmatesoft.translator.tree;

import java.util.Iterator;
import java.util.Set;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.LogPathEntry;
import org.tmatesoft.translator.history.PathRevision;
import org.tmatesoft.translator.history.RepositoryLayout;
import org.tmatesoft.translator.history.RevisionHandler;
import org.tmatesoft.translator.layout.generator.PathTree;

final class StatusVisitor implements RevisionHandler {

    private final int maxDepth;
    private final long start;
    private final long end;
    private final PathTree root;
    /**
     * Layout of the last handled commit; buildTree checks that it is set.
     */
    RepositoryLayout previous;
    /**
     * Revision of the previously handled commit, -1 before the first; it is the revision at which
     * removed copies still exist.
     */
    long lastRevision;
    ConflictTree pending;
    ConflictTree changes;
    final ConflictDetector owner;

    StatusVisitor(ConflictDetector owner, PathTree root, int maxDepth, long start, long end) {
        this.owner = owner;
        previous = null;
        lastRevision = -1L;
        pending = new ConflictTree();
        changes = new ConflictTree();
        this.root = root;
        this.maxDepth = maxDepth;
        // The fields swap roles: start receives the constructor's end argument and end receives
        // its start. With buildTree's arguments, start holds the range length and end holds the
        // first revision.
        this.start = end;
        this.end = start;
    }

    @Override
    public void handle(CommitInfo commit) {
        owner.checkInterrupted();
        RepositoryLayout layout = owner.repository.getNotes(commit);
        ConflictTree copies = new ConflictTree();
        ConflictTree toRemove = new ConflictTree();
        boolean hasChanges = false;
        for (Iterator it = commit.getPaths().iterator(); it.hasNext();) {
            LogPathEntry pathEntry = (LogPathEntry) it.next();
            PathTree path = new PathTree(pathEntry.getPath());
            // Only paths under the repository root are considered.
            if (!root.contains(path))
                continue;
            // Depth is the slash count. Example: "/trunk/a" gives 2.
            int pathDepth = ConflictDetector.countSlashes(pathEntry.getPath());
            if ((pathEntry.isAdded() || pathEntry.isReplaced()) && !pathEntry.isFile() && pathDepth <= maxDepth) {
                PathRevision replacement = new PathRevision(pathEntry.getPath(), pathEntry.getCopyPath(), pathEntry.getCopyRevision());
                // Directories already recorded as added in the layout notes are left out.
                if (!layout.getAddedPaths().contains(replacement)) {
                    PathTree copiedPath = path;
                    // Copies shallower than maxDepth may hold subdirectories that the log does not
                    // list, so they are queued for listing.
                    if (pathDepth < maxDepth && pathEntry.getCopyPath() != null)
                        copies.addPath(copiedPath);
                    changes.insertPath(copiedPath);
                }
            }
            if ((pathEntry.isDeleted() || pathEntry.isReplaced()) && pathDepth <= maxDepth) {
                // Drops the affected part of pending; its leaves are the copies whose content must
                // be listed before they vanish.
                Set affected = pending.removeSubtree(path);
                if (!affected.isEmpty()) {
                    for (Iterator affectedIt = affected.iterator(); affectedIt.hasNext(); toRemove.addPath((PathTree) affectedIt.next()));
                    hasChanges |= !toRemove.hasNoChildren();
                }
            }
        }

        // lastRevision is the previous commit, where the deleted copies still exist; pending
        // starts empty, so the first commit never gets here with -1.
        if (hasChanges)
            owner.collectLevel(lastRevision, toRemove, maxDepth, changes);
        // Copies are queued after the removals, so a directory replaced in this commit keeps its
        // new copy pending.
        if (!copies.hasNoChildren()) {
            PathTree copyPath;
            for (Iterator it = copies.collectLeaves(null).iterator(); it.hasNext(); pending.addPath(copyPath))
                copyPath = (PathTree) it.next();

        }
        previous = layout;
        lastRevision = commit.getRevision();
        // Example: with first revision 100 and last 150, commit 120 gives onRangeSelected(20, 50).
        owner.onRangeSelected(commit.getRevision() - end, start);
    }

    /**
     * True while some copy has not been listed.
     */
    public boolean hasChanges() {
        return !pending.hasNoChildren();
    }
}
