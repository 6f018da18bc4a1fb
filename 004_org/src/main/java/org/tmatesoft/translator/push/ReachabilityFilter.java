/*
 * Implements a JGit RevFilter that accepts every commit and uses the include callback only to have
 * the walk prepare and record each visited commit. Its casts require the walk to be a Strength and
 * each commit to be a CommitGraphNodeBuilder.
 */
package org.tmatesoft.translator.push;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

import java.io.IOException;

class ReachabilityFilter extends RevFilter {

    final CommitWalker owner;

    ReachabilityFilter(CommitWalker owner) {
        this.owner = owner;
    }

    @Override
    public boolean include(RevWalk walk, RevCommit commit) throws IOException {
        Strength nodeWalk = (Strength)walk;
        CommitGraphNodeBuilder node = (CommitGraphNodeBuilder)commit;
        nodeWalk.ensureAttributes(node);
        nodeWalk.notifyCommit(node);
        return true;
    }

    /**
     * Asks JGit to parse commit bodies before include is called.
     */
    @Override
    public boolean requiresCommitBody() {
        return true;
    }

    /**
     * Returns itself instead of a copy, because the filter holds nothing but the owner reference.
     */
    @Override
    public RevFilter clone() {
        return this;
    }
}
