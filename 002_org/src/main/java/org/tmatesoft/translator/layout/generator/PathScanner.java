/*
 * Answers questions about a repository's path layout. Most queries replay the builder's history
 * between its last revision and the larger of its first revision and minRevision through one
 * short-lived RevisionHandler, then read that handler's result. containsPath reads only the layout
 * at the last revision, and findPaths reads only the conflict tree. Each handler calls
 * checkInterrupted on this scanner, inherited from ForwardingSyncListener, before every commit.
 */
package org.tmatesoft.translator.layout.generator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.tmatesoft.translator.history.ForwardingSyncListener;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutBuilder;
import org.tmatesoft.translator.history.PathRevision;
import org.tmatesoft.translator.history.RepositoryLayout;
import org.tmatesoft.translator.tree.ConflictTree;
import org.tmatesoft.translator.log.Log;

public class PathScanner extends ForwardingSyncListener {
    
    /**
     * Package-visible so the handlers in this package can read layout notes through it.
     */
    final LayoutBuilder repository;
    /**
     * Lower bound on replayed revisions; Math.max keeps the builder's first revision when
     * minRevision is smaller.
     */
    private final long minRevision;
    private final ConflictTree tree;

    public PathScanner(LayoutBuilder repository, ConflictTree tree, long minRevision) {
        this.repository = repository;
        this.minRevision = minRevision;
        this.tree = tree;
    }

    public PathSet collectPaths(PathTree path) {
        HistoryFetcher fetcher = repository.getSource();
        RevisionCollector collector = new RevisionCollector(this, repository, path);
        fetcher.replayRevisions(repository.getLastRevision(), Math.max(repository.getFirstRevision(), minRevision), -1, collector);
        return collector.getResult();
    }

    public long countMatching(PathTree pattern, Collection exclusions) {
        HistoryFetcher fetcher = repository.getSource();
        MatchCounter counter = new MatchCounter(this, pattern, exclusions);
        fetcher.replayRevisions(repository.getLastRevision(), Math.max(repository.getFirstRevision(), minRevision), -1, counter);
        return counter.getCount();
    }

    /**
     * Returns the revision LastModifiedFinder recorded for the first matching commit in replay
     * order, or 0 when none matched; the value is also logged.
     */
    public long getLastModified(PathTree path) {
        HistoryFetcher fetcher = repository.getSource();
        LastModifiedFinder finder = new LastModifiedFinder(this, path);
        fetcher.replayRevisions(repository.getLastRevision(), Math.max(repository.getFirstRevision(), minRevision), -1, finder);
        Log.getInstance().logFormatted("latest modification for '%s' : %s", path, finder.getRevision());
        return finder.getRevision();
    }

    /**
     * Matches exact paths only, first against the paths the last layout added, then against its
     * new paths; "*" gets no special handling here.
     */
    public boolean containsPath(PathTree path) {
        RepositoryLayout layout = repository.getLayoutAt(repository.getLastRevision());
        for (Iterator it = layout.getAddedPaths().iterator(); it.hasNext();) {
            PathRevision pathRev = (PathRevision) it.next();
            if (path.equals(new PathTree(pathRev.getPath()))) {
                return true;
            }
        }
        for (Iterator it = layout.getNewPaths().iterator(); it.hasNext();) {
            PathRevision pathRev = (PathRevision) it.next();
            if (path.equals(new PathTree(pathRev.getPath()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the conflict tree without any replay; "*" segments in the pattern match any single
     * child, as ConflictTree.collectPaths does.
     */
    public PathSet findPaths(PathTree path) {
        Set paths = new HashSet();
        tree.collectPaths(path, paths);
        return new PathSet(paths);
    }

    /**
     * Returns a set of distinct, non-empty author names.
     */
    public Collection getAuthors() {
        HistoryFetcher fetcher = repository.getSource();
        AuthorCollector collector = new AuthorCollector(this);
        fetcher.replayRevisions(repository.getLastRevision(), Math.max(repository.getFirstRevision(), minRevision), -1, collector);
        return collector.getAuthors();
    }

    public PathTree getBasePath() {
        return new PathTree(repository.getRepositoryInfo().getPath());
    }
}
