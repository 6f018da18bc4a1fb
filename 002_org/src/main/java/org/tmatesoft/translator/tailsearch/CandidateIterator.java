/*
 * For one mutable tail node, pairs each of its ranked branch candidates with each of its parents,
 * keeps the pairings the ref rule accepts, and iterates over them in insertion order. The set is
 * built once in the constructor, and reset restarts iteration over that same set.
 */
package org.tmatesoft.translator.tailsearch;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.rule2.RefRule;

class CandidateIterator implements ValueIterator {

    private final Set nodes;
    private Iterator iterator;

    CandidateIterator(RefRule checker, TranslationPlan repository, MutableTailNode node, int maxCapacity) {

        final List candidates = node.getCandidates();
        List links = node.getLinks();
        if (links.isEmpty()) {
            // A single null parent makes the loops below yield one TailNode per candidate, with no
            // natural ancestor, for commits without parents.
            links = Collections.singletonList(null);
        }

        nodes = new LinkedHashSet(links.size() * candidates.size() + 3);

        for (Object obj : candidates) {
            BranchCandidate candidate = (BranchCandidate) obj;

            for (Object ele : links) {
                CommitNode link = (CommitNode) ele;

                RefKey branchRef = candidate.getBranch();
                TailNode newNode = new TailNode(node, branchRef, link);
                if (checker.accept(newNode, repository)) {
                    nodes.add(newNode);
                }
            }

            // Capacity is checked only after a whole candidate has been paired with every link;
            // with maxCapacity 2 and three accepted links, the set holds 3 before the loop stops.
            if (nodes.size() > maxCapacity) {
                break;
            }
        }

        reset();
    }

    @Override
    public void reset() {
        iterator = nodes.iterator();
    }

    @Override
    public int cardinality() {
        return nodes.size();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    public TailNode nextNode() {
        return (TailNode) iterator.next();
    }

    @Override
    public void remove() {
        throw new com.miratra.svngitkit.core.error.UncheckedKitException("Unsupported operation");
    }

    @Override
    public TailNode next() {
        return nextNode();
    }

}
