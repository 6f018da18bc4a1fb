package org.tmatesoft.translator.history;

import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.repository.ChangeSet;
import org.tmatesoft.translator.repository.CommitEntry;
import org.tmatesoft.translator.history2.CommitVisitor;
import org.tmatesoft.translator.repository.RepositoryContext;
import org.tmatesoft.translator.history2.RepositoryLocation;

/**
 * Gathers, in sorted order, the target path and every added or removed path under it, across all
 * visited commits.
 */
class PathCollector implements CommitVisitor {

    private final RepositoryContext context;
    private final Set<RepoPath> paths;
    private final RepoPath targetPath;
    private ChangeSet lastInfo;
    final HistoryQuery history;
    
    @Override
    public void visit(CommitEntry entry) {
        history.checkCancelled();
        ChangeSet repositoryInfo = context.getChangeSet(entry);
        // A change set equal to the one from the previous commit is skipped, since it would add
        // nothing new to the set.
        if (!repositoryInfo.equals(lastInfo)) {
            addEntries(repositoryInfo);
        }
        lastInfo = repositoryInfo;
    }

    private void addEntries(ChangeSet repositoryInfo) {
        for (RepositoryLocation addedLocation : repositoryInfo.getAdded()) {
            RepoPath path = new RepoPath(addedLocation.getPath());
            if (targetPath.equals(path)) {
                paths.add(path);
            } else if (targetPath.isPrefixOf(path)) {
                paths.add(path);
            }
        }
        
        for (RepositoryLocation removedLocation : repositoryInfo.getRemoved()) {
            RepoPath path = new RepoPath(removedLocation.getPath());
            if (targetPath.equals(path)) {
                paths.add(path);
            } else if (targetPath.isPrefixOf(path)) {
                paths.add(path);
            }
        }
    }

    public PathCollector(HistoryQuery history, RepositoryContext context, RepoPath targetPath) {
        this.history = history;
        this.context = context;
        this.targetPath = targetPath;
        paths = new TreeSet<RepoPath>();
    }
    
    public PathSet getPaths() {
        return new PathSet(paths);
    }

}
