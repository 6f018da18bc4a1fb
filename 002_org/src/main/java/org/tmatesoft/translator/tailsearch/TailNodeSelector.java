/*
 * Assigns each mutable node of a push a tail node, meaning a primary branch plus a natural
 * ancestor. resolve first takes tails from matching changes offered by the session; if the matcher
 * rejects one of them, resolution stops and only the tails gathered so far are returned.
 * Otherwise, handlers run on every node. Nodes are then visited in comparator order, and each
 * unresolved one is rated alone or, when it has unresolved linked children, resolved together with
 * them through a sequence search. Results sit in one revision-keyed map shared with the collector
 * and the context, and are returned as an ordered copy.
 */
package org.tmatesoft.translator.tailsearch;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.BranchMatcher;
import org.tmatesoft.translator.commitsync.PushSession;
import org.tmatesoft.translator.rule.NodeRule;
import org.tmatesoft.translator.rule.Rule;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class TailNodeSelector {

    private final Set nodes;
    private final PushSession options;
    private final BranchMatcher acceptor;
    private final RepositoryLayout refStore;
    /**
     * Revision to chosen TailNode, in insertion order; a revision present here is skipped by
     * resolveTails and ignored by CandidateCollector.
     */
    private final Map resolved;
    private final TailNodeContext context;

    public TailNodeSelector(Set nodes, TranslationPlan repo, PushSession options, BranchMatcher acceptor, RepositoryLayout refStore) {
        this.nodes = nodes;
        this.options = options;
        this.acceptor = acceptor;
        this.refStore = refStore;
        this.resolved = new LinkedHashMap(nodes.size());

        this.context = new TailNodeContext(this, repo);
    }

    private TranslationPlan getRepository() {
        return context.getPlan();
    }

    boolean isResolved(CommitId commit) {
        return resolved.containsKey(commit);
    }

    TailNode getResolved(CommitId commit) {
        return (TailNode) resolved.get(commit);
    }

    /**
     * Null results are dropped; a later put for the same revision replaces the earlier tail.
     */
    private void putResolved(TailNode node) {
        if (node != null) {
            resolved.put(node.getRevision(), node);
        }
    }

    /**
     * New set of the current tails, so later changes to the map do not show through the returned
     * set.
     */
    private Set snapshot() {
        return new LinkedHashSet(resolved.values());
    }

    public Set resolve() {
        if (resolveCandidates()) {
            resolveTails();
        }
        return snapshot();
    }

    private boolean resolveCandidates() {
        for (Object obj : nodes) {
            // Both ratings are set to MAX_VALUE to mark the tail unreachable. The tail is stored
            // before the matcher check, so a rejected one is still part of the result.
            TailNode candidate = options.findMatchingChange((MutableTailNode) obj, getRepository());
            if (candidate != null && options.accept(candidate, getRepository())) {

                candidate.setPrimaryRating(Integer.MAX_VALUE);
                candidate.setAncestorRating(Integer.MAX_VALUE);
                putResolved(candidate);

                if (!acceptor.matches(candidate)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void resolveTails() {

        // prepare stage
        for (Object obj : nodes) {
            // Every node passes through the handlers before the first node is resolved.
            options.applyHandlers((MutableTailNode) obj, getRepository());
        }

        // resolve stage
        for (Object obj : sortedNodes(nodes)) {
            MutableTailNode node = (MutableTailNode) obj;
            // A node may already have been resolved by a matching change or as part of an earlier
            // node's group.
            if (isResolved(node.getRevision())) {
                continue;
            }

            // collect matches
            List matches = collectMatches(node);
            // collectMatches always puts the start node first, so the list has at least one entry.
            com.miratra.svngitkit.core.internal.Log.check(!matches.isEmpty());
            // There are no unresolved linked nodes, so this node is rated on its own.
            if (matches.size() == 1) {
                putResolved(findBest(node));
                continue;
            }

            // drill into further matches
            CandidateSet group = selectSequence(matches);

            // The node's own best tail is rated before the sequence result is checked; it is
            // stored only if no sequence was found.
            TailNode best = findBest(node);
            if (group == null) {
                putResolved(best);
                continue;
            }

            // put additional linked nodes
            for (Object linkedObj : group) {
                // Tails from the chosen sequence are stored, skipping nulls; if the sequence did
                // not cover the start node, its own best is computed again and stored below.
                TailNode linked = (TailNode) linkedObj;
                if (linked != null) {
                    putResolved(linked);
                }
            }

            // check resolve status
            if (!isResolved(node.getRevision())) {
                putResolved(findBest(node));
            }
        }
    }

    /**
     * Visits children with a collector that shares the result map, and stops before the next child
     * once four unresolved indexed nodes are gathered; the collector enforces the same cap within
     * one visit.
     */
    private Map collectCandidates(MutableTailNode node, Map nodes) {
        final Map result = new LinkedHashMap(4);
        final CandidateVisitor visitor = new CandidateCollector(this, result, nodes);

        for (Object obj : node.getChildren()) {
            CandidateVisitable candidate = (CandidateVisitable) obj;

            if (result.size() >= 4) {
                break;
            }

            candidate.visit(visitor);
        }

        return result;
    }

    private List sortedNodes(Set nodes) {
        List sorted = new ArrayList(nodes);
        Collections.sort(sorted, new TailNodeComparator(this));
        return sorted;
    }

    /**
     * If start has unresolved children B and C, and B has child D, the result is [start, B, C, D],
     * returned at the fourth entry. A node already in the result is not added again, so a cycle
     * cannot keep the walk going.
     */
    private List collectMatches(MutableTailNode start) {
        // The index is rebuilt from the full node set on every call.
        final Map nodes = indexNodes();

        List result = new ArrayList();
        result.add(start);

        // breadth-first walk over the children of the collected nodes, stopping at four matches

        Map current = new LinkedHashMap();
        current.put(start.getRevision(), start);

        while (!current.isEmpty()) {
            Map children = new LinkedHashMap();
            for (Object obj : current.values()) {
                MutableTailNode node = (MutableTailNode) obj;

                Map visited = collectCandidates(node, nodes);
                if (visited.isEmpty()) {
                    continue;
                }

                for (Object val : visited.values()) {
                    MutableTailNode child = (MutableTailNode) val;
                    if (!result.contains(child)) {
                        result.add(child);

                        if (result.size() >= 4) {
                            return result;
                        } else {
                            children.put(child.getRevision(), child);
                        }
                    }
                }
            }

            current = children;
        }

        return result;
    }

    private Map indexNodes() {
        final Map nodes = new LinkedHashMap(this.nodes.size());
        for (Object obj :  this.nodes) {
            MutableTailNode node = (MutableTailNode) obj;
            nodes.put(node.getRevision(), node);
        }
        return nodes;
    }

    private TailNode findBest(MutableTailNode node) {
        // Rates at most around 65536 pairings of candidate branch and parent; CandidateIterator
        // shows how that cap is applied.
        final CandidateIterator iterator = new CandidateIterator(options, getRepository(), node, 64 * 1024);

        TailNode best = null;
        while (iterator.hasNext()) {
            final TailNode candidate = iterator.nextNode();

            // The primary rating sums the sizes from every node-builder rule, and the ancestor
            // rating sums those from every node-processor rule; both rules get the context so they
            // can look up tails already resolved.
            int primaryRating = 0;
            for (Object obj : options.getNodeBuilders()) {
                Rule rule = (Rule) obj;
                primaryRating += rule.rate(candidate, context).getSize();
            }
            candidate.setPrimaryRating(primaryRating);

            int ancestorRating = 0;
            for (Object obj : options.getNodeProcessors()) {
                NodeRule rule = (NodeRule) obj;
                ancestorRating += rule.rate(candidate, context).getSize();
            }
            candidate.setAncestorRating(ancestorRating);

            acceptor.matches(candidate);
            // The highest total wins. Ties go to the higher ancestor rating, then the higher
            // primary rating, and a full tie keeps the earlier candidate. Totals 10 with ancestor
            // 4 and 10 with ancestor 6 choose the second.
            if (best == null) {
                best = candidate;
            } else {
                if (best.getTotalRating() > candidate.getTotalRating()) {
                    // leave as is
                } else if (best.getTotalRating() < candidate.getTotalRating()) {
                    best = candidate;
                } else {
                    if (best.getAncestorRating() > candidate.getAncestorRating()) {
                        // leave as is
                    } else if (best.getAncestorRating() < candidate.getAncestorRating()) {
                        best = candidate;
                    } else {
                        if (best.getPrimaryRating() < candidate.getPrimaryRating()) {
                            best = candidate;
                        }
                    }
                }

            }
        }

        // The primary branch is computed only when no best is found or shelves are off, since with
        // shelves on it throws if no branch fits.
        final TailNode primary = best == null || !refStore.hasShelves() ? findPrimaryBranch(node) : null;
        if (best == null || !refStore.hasShelves()) {
            acceptor.matches(primary);
        }

        // With shelves off, the primary-branch result is still computed and passed to the matcher,
        // but a rated best is returned whenever one exists.
        return best != null ? best : primary;
    }

    private TailNode findPrimaryBranch(MutableTailNode node) {
        return new PrimaryBranchFinder(options, getRepository(), refStore).findBranch(node);
    }

    /**
     * Pulls sequences up to the searcher's limit or until it runs out, and keeps the winner
     * through copy() rather than the current set. Higher coverage wins and equal coverage goes to
     * pickBetter. apply is called on the winner before it is returned.
     */
    private CandidateSet selectSequence(List candidates) {
        final TailSequenceSearch searcher = new TailSequenceSearch(context, getRepository(), options, candidates, options);
        CandidateSet best = null;

        for (int i = 0; i < searcher.getLimit(); i++) {
            if (!searcher.hasNext()) {
                break;
            }

            CandidateSet current = searcher.nextSequence();

            for (Object obj : current) {
                TailNode node = (TailNode) obj;
                acceptor.matches(node);
            }

            if (best == null) {
                best = current.copy();
            } else if (best.getCoverage() > current.getCoverage()) {
                // leave as is
            } else if (best.getCoverage() < current.getCoverage()) {
                best = current.copy();
            } else {
                best = pickBetter(best, current);
            }
        }

        if (best != null) {
            best.apply();
        }

        return best;
    }

    /**
     * Breaks ties between sets of equal coverage. A higher overall rating wins, then more matches,
     * then per-position ratings; if nothing favours the right set, the left set already held is
     * kept.
     */
    private CandidateSet pickBetter(CandidateSet left, CandidateSet right) {
        com.miratra.svngitkit.core.internal.Log.assertEquals(left.getCoverage(), right.getCoverage());
        // prefer the higher rating
        if (left.getRating() > right.getRating()) {
            return left;
        } else if (left.getRating() < right.getRating()) {
            return right.copy();
        }

        // maximize matching
        if (left.getMatchCount() > right.getMatchCount()) {
            return left;
        } else if (left.getMatchCount() < right.getMatchCount()) {
            return right.copy();
        }

        // prefer higher per-node ratings
        for (int i = 0; i < left.size(); i++) {
            // Positions are scanned in order, switching to right at the first index where right is
            // higher in either rating; an index where left is higher does not end the scan.
            if (left.getRatingAt(i) < right.getRatingAt(i)) {
                return right.copy();
            } else if (left.getAncestorRatingAt(i) < right.getAncestorRatingAt(i)) {
                return right.copy();
            }
        }

        return left;
    }

}
