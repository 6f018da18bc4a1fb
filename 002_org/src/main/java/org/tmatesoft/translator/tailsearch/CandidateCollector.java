/*
 * Visitor that gathers tail nodes of visited commits into a revision-keyed map shared with the
 * selector. It only takes commits the owning selector has not resolved yet, and stops once four
 * have been gathered.
 */
package org.tmatesoft.translator.tailsearch;

import java.util.Map;

import org.tmatesoft.translator.graph.CommitNode;

class CandidateCollector implements CandidateVisitor {

    final Map collected;
    final Map byRevision;
    final TailNodeSelector owner;

    CandidateCollector(TailNodeSelector owner, Map collected, Map byRevision) {
        this.owner = owner;
        this.collected = collected;
        this.byRevision = byRevision;
    }

    @Override
    public void accept(CommitNode commit) {
        // Cap of four entries; the selector's collectCandidates checks the same limit between
        // children.
        if (collected.size() >= 4) {
            return;
        }

        if (owner.isResolved(commit.getCommitId())) {
            return;
        }

        // Only commits present in the selector's index of mutable nodes are added; any other
        // commit is ignored.
        MutableTailNode node = (MutableTailNode) byRevision.get(commit.getCommitId());
        if (node != null) {
            collected.put(node.getRevision(), node);
        }
    }

}
