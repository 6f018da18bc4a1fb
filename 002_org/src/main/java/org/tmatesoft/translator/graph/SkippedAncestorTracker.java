/*
 * Tracks commits reported as pending. When a later commit is processed, it finds which of them lie
 * behind that commit in the graph and emits a SkippedRevisionEvent for each through the
 * EditorSink. pendingCommits keeps insertion order, so events go out in the order commits were
 * added. pushedCommits remembers what was sent, so each commit is emitted at most once and is
 * never re-added as pending. The search walks link sibling lists breadth-first from the new
 * commit, bounded by an iteration cap.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.EditorSink;
import org.tmatesoft.translator.repository.RepositoryEvent;
import org.tmatesoft.translator.repository.SkippedRevisionEvent;

public class SkippedAncestorTracker {

    private final EditorSink repository;

    private final Set pendingCommits;
    private final Set pushedCommits;

    public SkippedAncestorTracker(EditorSink repository) {
        this.repository = repository;
        this.pendingCommits = new LinkedHashSet();
        this.pushedCommits = new HashSet();
    }

    /**
     * Commits already sent are ignored, and adding the same commit twice keeps a single entry.
     */
    public void addPending(CommitNode node) {
        if (!pushedCommits.contains(node.getCommitId())) {
            pendingCommits.add(node.getCommitId());
        }
    }

    /*
     * Sends the pending commits that turn out to be skipped ancestors of the
     * given commit.
     */
    public void pushSkippedAncestors(CommitNode commit, RepositoryEvent resultSink) {
        // Skips the graph walk entirely when there is nothing to report.
        if (pendingCommits.isEmpty()) {
            return;
        }

        Set skippedCommits = collectSkippedAncestors(commit);
        if (skippedCommits.isEmpty()) {
            return;
        }

        // Removal through the iterator lets sent commits leave the pending set during the scan
        // without disturbing the order of the rest.
        Iterator commitIter = pendingCommits.iterator();
        while (commitIter.hasNext()) {
            CommitId pendingCommit = (CommitId) commitIter.next();
            if (skippedCommits.contains(pendingCommit)) {
                if (!pushedCommits.contains(pendingCommit)) {
                    sendCommit(pendingCommit, resultSink);
                    pushedCommits.add(pendingCommit);
                    commitIter.remove();
                }
            }
        }
    }

    private Set collectSkippedAncestors(CommitNode newCommit) {
        Set result = new HashSet();

        // The walk is needed only if some parent is pending and not yet sent; otherwise no skipped
        // ancestor can be reached and an empty set is returned.
        boolean hasIndirectParent = false;
        for (CommitNode parentNode : (List<CommitNode>) newCommit.getParents()) {
            if (parentNode.isPending() && !pushedCommits.contains(parentNode.getCommitId())) {
                hasIndirectParent = true;
            }
        }

        if (!hasIndirectParent) {
            return Collections.emptySet();
        }

        /*
         * Breadth-first walk over the commit links, starting at the new commit.
         */

        Map frontier = new LinkedHashMap();
        frontier.put(newCommit.getCommitId(), newCommit);

        // the iteration count is capped to stop on cycles
        int maxSize = 2 * pendingCommits.size() + 100;
        for (int iteration = 0; iteration <= maxSize && !frontier.isEmpty(); ++iteration) {
            if (iteration == maxSize) {
                Log.getInstance().error("Internal error: infinite cycle while fetching skipped ancestors for commit %s", newCommit);
            }

            // result accumulates across all levels, while the frontier is replaced each time.
            frontier = expandFrontier(result, frontier);
        }

        return result;
    }

    /**
     * Adds pending siblings to result and returns the next frontier. The walk stops at a translated
     * commit or at a commit already sent.
     */
    private Map expandFrontier(Set result, Map frontier) {
        // Keyed by commit ID, so a node reached through several links is expanded only once in the
        // next level.
        Map nextFrontier = new LinkedHashMap();

        for (Iterator iter = frontier.values().iterator(); iter.hasNext();) {
            CommitNode commit = (CommitNode) iter.next();
            // Example: siblings [C, P, X, S], where C is the current commit, P is pending, X is
            // neither, and S is the link source and pending. The result gains P and S, and S is
            // queued. If X were translated, the scan would stop at X and never reach S. If the
            // current commit is not among the siblings, nothing is added.
            for (CommitLink link : (List<CommitLink>) commit.getLinks()) {
                // skip the siblings up to and including the current commit
                boolean after = false;
                for (CommitNode sibling : (List<CommitNode>) link.getSiblings()) {
                    if (sibling == commit) {
                        after = true;
                        continue;
                    }

                    if (!after) {
                        continue;
                    }

                    if (sibling.isTranslated() || pushedCommits.contains(sibling.getCommitId())) {
                        break;
                    }

                    if (sibling.isPending()) {
                        result.add(sibling.getCommitId());
                    }

                    // the link ends at a commit whose own links go on, so that commit is expanded further
                    if (sibling == link.getSource()) {
                        nextFrontier.put(sibling.getCommitId(), sibling);
                    }
                }
            }
        }

        return nextFrontier;
    }

    private void sendCommit(CommitId commit, RepositoryEvent resultSink) {
        // Each event carries the resultSink supplied by the caller of pushSkippedAncestors.
        repository.onEvent(new SkippedRevisionEvent(commit, resultSink));
    }

}
