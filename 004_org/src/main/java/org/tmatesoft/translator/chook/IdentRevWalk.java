/*
 * A RevWalk whose createCommit factory yields IdentCommit objects, so commits that CommitScanner
 * and DateRevFilter receive from this walk can be cast to IdentCommit.
 */
package org.tmatesoft.translator.chook;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

class IdentRevWalk extends RevWalk {

    public IdentRevWalk(final Repository repo) {
        super(repo);
    }

    protected IdentCommit wrap(final AnyObjectId id) {
        if (id instanceof IdentCommit) {
            return (IdentCommit) id;
        }
        return new IdentCommit(id);
    }

    @Override
    protected RevCommit createCommit(final AnyObjectId id) {
        return wrap(id);
    }
}
