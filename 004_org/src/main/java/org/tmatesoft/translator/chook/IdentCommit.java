/*
 * A RevCommit with a slot for a committer identity that the scan code sets only for commits it
 * treats as in range; null means none was stored.
 */
package org.tmatesoft.translator.chook;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.Nullable;

class IdentCommit extends RevCommit {
    @Nullable
    private PersonIdent committerIdent;

    protected IdentCommit(AnyObjectId id) {
        super(id);
    }

    @Nullable
    final PersonIdent getIdent() {
        return committerIdent;
    }

    final void setIdent(@Nullable final PersonIdent personIdent) {
        committerIdent = personIdent;
    }
}
