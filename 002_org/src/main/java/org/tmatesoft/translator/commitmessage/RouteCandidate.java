/*
 * Tracks three things for one commit node: a path depth, a cost built from sibling counts on
 * incoming links, and a flag that sticks once a sibling on the way carries refs. update reads the
 * candidate for the link's source from a map keyed by commit id, so sources should be processed
 * first; a missing entry counts as depth 0 and cost 0. The tier checks and computeWeight turn
 * these stats into a weight, scaled by the best link toward a ref.
 */
package org.tmatesoft.translator.commitmessage;

import java.util.Iterator;
import java.util.Map;

import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;

class RouteCandidate {

    private final CommitNode graph;
    private int depth;
    private int cost;
    private boolean flagged;
    final LinkResolver resolver;

    RouteCandidate(LinkResolver flLinkResolver, CommitNode commitNode)
    {
        super();
        resolver = flLinkResolver;
        graph = commitNode;
        depth = 0;
        cost = 0;
        flagged = false;
    }

    /**
     * Max keeps the largest values over all links: a source at depth 2 and cost 3 with a link of 4
     * siblings gives depth 3 and cost 7.
     */
    private void updateStats(RouteCandidate candidate, CommitLink link)
    {
        int parentDepth = candidate != null ? candidate.depth : 0;
        int parentCost = candidate != null ? candidate.cost : 0;
        depth = Math.max(depth, parentDepth + 1);
        cost = Math.max(cost, parentCost + link.getSiblings().size());
        if (candidate != null && candidate.flagged)
        {
            flagged = true;
        }
        // The scan is skipped once the candidate is flagged, whether by the source or by an
        // earlier link. Otherwise any sibling with refs sets the flag.
        if (!flagged)
        {
            for (Iterator iterator = link.getSiblings().iterator(); iterator.hasNext();)
            {
                CommitNode sibling = (CommitNode) iterator.next();
                if (!resolver.options.getRefsAt(sibling.getCommitId()).isEmpty())
                {
                    flagged = true;
                    return;
                }
            }
        }
    }

    void updateFromMap(CommitLink link, Map candidateIndex)
    {
        updateStats((RouteCandidate) candidateIndex.get(link.getSource().getCommitId()), link);
    }

    final boolean hasRoute(RefKey refKey)
    {
        return findBestRoute(refKey) != null;
    }

    /**
     * Keeps the link whose candidate for refKey has the strictly largest rating size, so ties keep
     * the first link. It returns null if no candidate rates above NONE.
     */
    private CommitLink findBestRoute(RefKey refKey)
    {
        if (graph.getLinks().isEmpty())
        {
            return null;
        }
        CommitLink bestLink = null;
        Rating bestSize = Rating.NONE;
        for (Iterator iterator = graph.getLinks().iterator(); iterator.hasNext();)
        {
            CommitLink link = (CommitLink) iterator.next();
            for (Iterator iter = link.getChildren().iterator(); iter.hasNext();)
            {
                BranchCandidate branchRouteCandidate = (BranchCandidate) iter.next();
                if (branchRouteCandidate.getBranch().equals(refKey) && branchRouteCandidate.getWeight().getSize() > bestSize.getSize())
                {
                    bestLink = link;
                    bestSize = branchRouteCandidate.getWeight();
                }
            }
        }

        return bestLink;
    }

    final boolean isSimple()
    {
        // The three tiers differ only in their depth limit of 1, 3 or 5, and each needs no flag
        // and a cost below 1000.
        return depth <= 1 && !flagged && cost < 1000;
    }

    final boolean isModerate()
    {
        return depth <= 3 && !flagged && cost < 1000;
    }

    final boolean isComplex()
    {
        return depth <= 5 && !flagged && cost < 1000;
    }

    final int computeWeight(RefKey refKey)
    {
        // With cost 3, depth 2 and no flag, the weight is 6 + 94 = 100, and a factor of 1.2 gives
        // 120. Results clamped to 1 or 1024 are returned without the factor.
        int weight = cost * 2 + depth * 47 + (flagged ? 157 : 0);
        if (weight < 1)
        {
            return 1;
        }
        if (weight > 1024)
        {
            return 1024;
        } else
        {
            return (int )((double )weight * computeFactor(refKey));
        }
    }

    final double computeFactor(RefKey refKey)
    {
        // Needs hasRoute(refKey) to be true, because bestLink is used directly. A diff at or above
        // LEVEL_HIGH gives 0.4; otherwise a nonzero index gives 0.6 and index 0 gives 1.2.
        CommitLink bestLink = findBestRoute(refKey);
        if (bestLink.getDiff().getPercent() >= ShelfLevel.LEVEL_HIGH.getPercent())
        {
            return 0.4F;
        }
        return ((double)bestLink.getIndex() != 0.0D) ? 0.6F : 1.2F;
    }

    static void update(RouteCandidate candidate, CommitLink link, Map candidateIndex)
    {
        candidate.updateFromMap(link, candidateIndex);
    }
}
