/*
 * Counts replayed commits that touch a pattern path, adding at most one per commit. The first path
 * entry that either equals the pattern and is not deleted, or lies inside the pattern, decides the
 * commit; an inside path also covered by an exclusion cancels its own count.
 */
package org.tmatesoft.translator.layout.generator;

import java.util.Collection;
import java.util.Iterator;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.LogPathEntry;
import org.tmatesoft.translator.history.RevisionHandler;

class MatchCounter implements RevisionHandler {

    private final PathTree pattern;
    private final Collection exclusions;
    private long count;
    final PathScanner owner;

    public MatchCounter(PathScanner owner, PathTree pattern, Collection exclusions) {
        this.owner = owner;
        this.pattern = pattern;
        this.exclusions = exclusions;
    }

    @Override
    public void handle(CommitInfo commit) {
        owner.checkInterrupted();
        for (Iterator it = commit.getPaths().iterator(); it.hasNext();) {
            LogPathEntry path = (LogPathEntry) it.next();
            PathTree newPath = new PathTree(path.getPath());
            // Returning after the first match keeps the count per commit, not per path.
            if (pattern.equals(newPath) && !path.isDeleted()) {
                count++;
                return;
            }
            if (pattern.contains(newPath)) {
                count++;
                for (Iterator exIt = exclusions.iterator(); exIt.hasNext();) {
                    PathTree exclusion = (PathTree) exIt.next();
                    // When both the pattern and an exclusion contain the entry, the net change is
                    // 0, and the remaining entries of that commit are not checked.
                    if (exclusion.contains(newPath)) {
                        count--;
                        return;
                    }
                }
                return;
            }
        }
    }

    public long getCount() {
        return count;
    }
}
