/*
 * Collects, in sorted order, every added or removed location at or below a target path across the
 * visited commits. The previous commit's change set is kept so that an identical change set is not
 * scanned again.
 */
package org.tmatesoft.translator.history;

import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.history2.CommitVisitor;

class PathCollector implements CommitVisitor {

    private final LayoutBuilder context;
    private final Set<RepoPath> paths;
    private final RepoPath targetPath;
    private RepositoryLayout lastInfo;
    final HistoryQuery history;
    
    @Override
    public void visit(CommitInfo entry) {
        history.checkCancelled();
        RepositoryLayout repositoryInfo = context.getChangeSet(entry);
        // On the first commit lastInfo is null, so equals returns false and the change set is
        // always scanned.
        if (!repositoryInfo.equals(lastInfo)) {
            addEntries(repositoryInfo);
        }
        lastInfo = repositoryInfo;
    }

    private void addEntries(RepositoryLayout repositoryInfo) {
        // Locations are matched by path alone; the copy source and copy revision carried by each
        // PathRevision play no part.
        for (PathRevision addedLocation : repositoryInfo.getAdded()) {
            RepoPath path = new RepoPath(addedLocation.getPath());
            if (targetPath.equals(path)) {
                paths.add(path);
            } else if (targetPath.isPrefixOf(path)) {
                paths.add(path);
            }
        }
        
        for (PathRevision removedLocation : repositoryInfo.getRemoved()) {
            RepoPath path = new RepoPath(removedLocation.getPath());
            if (targetPath.equals(path)) {
                paths.add(path);
            } else if (targetPath.isPrefixOf(path)) {
                paths.add(path);
            }
        }
    }

    public PathCollector(HistoryQuery history, LayoutBuilder context, RepoPath targetPath) {
        this.history = history;
        this.context = context;
        this.targetPath = targetPath;
        paths = new TreeSet<RepoPath>();
    }
    
    public PathSet getPaths() {
        return new PathSet(paths);
    }

}
