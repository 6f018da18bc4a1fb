/*
 * Counts the visited commits that touch a target path, leaving out commits whose first qualifying
 * change lies under an excluded path.
 */
package org.tmatesoft.translator.history;

import java.util.Collection;

import org.tmatesoft.translator.history2.CommitVisitor;

class ModificationCounter implements CommitVisitor {

    private final RepoPath targetPath;
    
    private long count;
    private final Collection<RepoPath> excludedPaths;
    final HistoryQuery history;
    
    @Override
    public void visit(CommitInfo entry) {
        history.checkCancelled();
        
        // Each commit counts at most once: the first change that is the target itself (and not
        // deleted) or that lies under the target decides the commit.
        for (LogPathEntry changeEntry : entry.getChanges()) {
            RepoPath changePath = new RepoPath(changeEntry.getPath());
            if (targetPath.equals(changePath) && !changeEntry.isDeleted()) {
                count++;
                break;
            }
            if (targetPath.isPrefixOf(changePath)) {
                count++;
                
                // A change under an excluded prefix undoes its count and returns. For target
                // /trunk and excluded /trunk/x, a commit whose first matching change is /trunk/x/f
                // adds nothing, even if it also changed /trunk/y later.
                for (RepoPath excludedPath : excludedPaths) {
                    if (excludedPath.isPrefixOf(changePath)) {
                        count--;
                        return;
                    }
                }
                
                break;
            }
        }
    }
    
    public ModificationCounter(HistoryQuery history, RepoPath targetPath, Collection<RepoPath> excludedPaths) {
        this.history = history;
        this.targetPath = targetPath;
        this.excludedPaths = excludedPaths;
    }
    
    public long getCount() {
        return count;
    }

}
