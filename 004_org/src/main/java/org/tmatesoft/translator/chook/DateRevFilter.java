/*
 * A JGit RevFilter that caches the committer identity on each IdentCommit whose committer time
 * falls in the owning scanner's since/until range, which is how CommitScanner later tells in-range
 * commits apart. It always returns true, so no commit is dropped and the walk still reaches
 * parents of out-of-range commits.
 */
package org.tmatesoft.translator.chook;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

class DateRevFilter extends RevFilter {
    final CommitScanner owner;

    DateRevFilter(final CommitScanner commitConsumer) {
        owner = commitConsumer;
    }

    @Override
    public boolean include(final RevWalk walker, final RevCommit c) {
        if (c != null && c instanceof IdentCommit) {
            final IdentCommit commit = (IdentCommit) c;
            final PersonIdent committerIdent = c.getCommitterIdent();
            if (committerIdent != null) {
                if (owner.inRange(committerIdent.getWhen())) {
                    commit.setIdent(committerIdent);
                }
            }
        }
        return true;
    }

    @Override
    public boolean requiresCommitBody() {
        return true;
    }

    @Override
    public RevFilter clone() {
        // Returns itself rather than a copy, so any clone reads the same scanner's bounds.
        return this;
    }
}
