/*
 * Gives rules the translation plan and the selector's resolved tails; findTail returns null for a
 * commit the selector has not resolved yet.
 */
package org.tmatesoft.translator.tailsearch;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.TranslationPlan;

class TailNodeContext implements CandidateSource {

    private final TranslationPlan repository;
    final TailNodeSelector owner;

    TailNodeContext(TailNodeSelector owner, TranslationPlan repository) {
        this.owner = owner;
        this.repository = repository;
    }

    @Override
    public TranslationPlan getPlan() {
        return repository;
    }

    @Override
    public TailNode findTail(CommitNode commit) {
        return owner.getResolved(commit.getCommitId());
    }

}
