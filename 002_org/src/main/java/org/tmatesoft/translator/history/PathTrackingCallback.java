/*
 * Tracks a directory back through history for OriginResolver.walkHistory, expecting revisions from
 * newest to oldest. The top of the shared stack holds the path being followed and the lowest
 * revision seen for it. When that path, or a directory above it, turns out to be a copy, the copy
 * source is pushed as the new path to follow.
 */
package org.tmatesoft.translator.history;

import java.util.Iterator;
import java.util.Stack;

import org.tmatesoft.translator.util.FormattedException;

class PathTrackingCallback implements RevisionHandler {
    /**
     * One-element array shared with walkHistory that holds the last handled revision.
     */
    final long[] revisionHolder;
    final Stack stack;
    final OriginResolver locator;

    PathTrackingCallback(OriginResolver locator, long requestedRevision[], Stack stack) {
        this.locator = locator;
        this.revisionHolder = requestedRevision;
        this.stack = stack;
    }

    @Override
    public void handle(CommitInfo commit) throws FormattedException {
        locator.checkInterrupted();
        // Stored before the early return, so walkHistory knows the last replayed revision even
        // when it lies above the tracked origin.
        revisionHolder[0] = commit.getRevision();
        BranchOrigin branchOrigin = (BranchOrigin) stack.peek();
        if (commit.getRevision() > branchOrigin.getRevision()) {
            return; // not interested yet
        }
        String currentPath = branchOrigin.getPathRevision().getPath();
        stack.pop();
        // Replaces the top entry, keeping its path but lowering its revision to this commit.
        stack.push(new BranchOrigin(currentPath, commit.getRevision()));

        for (final Iterator iterator = commit.getPaths().iterator(); iterator.hasNext();) {
            LogPathEntry pathEntry = (LogPathEntry) iterator.next();
            if(pathEntry.isFile()) continue;//wanna directories only
            if (pathEntry.getCopyPath() == null) {
                if (pathEntry.isAdded() && pathEntry.getPath().equals(currentPath)) {
                    // An add of the followed path with no copy source throws a FormattedException
                    // with an empty message out of handle.
                    throw new FormattedException("");
                }
                continue;
            }
            if (currentPath.equals(pathEntry.getPath())) {
                // The followed directory itself was copied: its source is pushed, and later
                // commits are skipped until the replay reaches the copy revision.
                stack.push(new BranchOrigin(pathEntry.getCopyPath(), pathEntry.getCopyRevision()));
                return;
            } else if (locator.isUnderPath(pathEntry.getPath(), currentPath)) {
                // A parent directory was copied, so the rest of the path is appended to the
                // source: /branches/b copied from /trunk@40 maps /branches/b/sub to /trunk/sub@40.
                String copiedPath = pathEntry.getCopyPath() + currentPath.substring(pathEntry.getPath().length());
                stack.push(new BranchOrigin(copiedPath, pathEntry.getCopyRevision()));
                return;
            }
        }
    }
}
