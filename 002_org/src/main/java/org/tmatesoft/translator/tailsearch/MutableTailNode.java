/*
 * A tail node that is still being built. Ratings are added per branch into accumulators, and child
 * visitables are registered, before the selector ranks and resolves the node. getCandidates turns
 * each accumulator into one averaged candidate. getWeight sums the sizes of those averages.
 * TailNodeComparator reads both values when ordering nodes. CandidateIterator reads the candidates
 * to build pairings. The candidate map and the child set are created only when first written.
 */
package org.tmatesoft.translator.tailsearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.commitsync.RatingAccumulator;
import org.tmatesoft.translator.commitsync.SumCandidate;

public class MutableTailNode extends AbstractTailNode {

    private Map candidateMap;
    private Set children;

    public MutableTailNode(CommitNode commit, CommitMetadata repo, Set candidates) {
        super(commit, repo, candidates);
    }

    private Map getOrCreateCandidateMap() {
        if (candidateMap == null) {
            candidateMap = new HashMap();
        }
        return candidateMap;
    }

    /**
     * Builds a new list on each call, or returns an immutable empty list if nothing was ever
     * added. Sorting with reverseOrder puts the greatest candidate, by BranchCandidate's own
     * ordering, first.
     */
    public List<BranchCandidate> getCandidates() {
        if (candidateMap == null) {
            return Collections.emptyList();
        }

        final List result = new ArrayList(candidateMap.size());
        for (Object obj : candidateMap.entrySet()) {
            Map.Entry e = (Map.Entry) obj;
            RatingAccumulator sum = (RatingAccumulator) e.getValue();
            result.add(BranchCandidate.of((RefKey) e.getKey(), sum.average()));
        }

        Collections.sort(result, Collections.reverseOrder());
        return result;
    }

    public void addCandidate(BranchCandidate candidate) {
        // A weight of size zero is dropped before any map entry is created, so a branch appears
        // only after it gets a non-empty rating.
        if (candidate.getWeight().getSize() == 0) {
            return;
        }

        final RefKey branch = candidate.getBranch();

        // Repeated candidates for the same branch fold into one accumulator; two additions for
        // branch a both go into a's single SumCandidate and are later averaged.
        RatingAccumulator sum = (RatingAccumulator) getOrCreateCandidateMap().get(branch);
        if (sum == null) {
            sum = new SumCandidate();
            getOrCreateCandidateMap().put(branch, sum);
        }

        sum.add(candidate.getWeight());
    }

    /**
     * Sum of the sizes of each branch's averaged rating; zero when nothing was added.
     * TailNodeComparator uses it as its first sort key.
     */
    int getWeight() {
        int result = 0;

        for (Object obj : getOrCreateCandidateMap().values()) {
            RatingAccumulator sum = (RatingAccumulator) obj;
            Rating average = sum.average();

            result += average.getSize();
        }

        return result;
    }

    private Set getOrCreateChildren() {
        if (children == null) {
            children = new LinkedHashSet();
        }
        return children;
    }

    /**
     * Read-only view; the selector's collectCandidates visits these children with a
     * CandidateCollector.
     */
    public Set<CandidateVisitable> getChildren() {
        if (children == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(children);
    }

    public void addChild(CandidateVisitable child) {
        getOrCreateChildren().add(child);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("GsMutableTailNode");

        sb.append("[").append(getRevision());
        sb.append(" candidates=").append(candidateMap);
        sb.append(']');

        return sb.toString();
    }

}
