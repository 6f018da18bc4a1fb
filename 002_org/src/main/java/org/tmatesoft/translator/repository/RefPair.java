/*
 * Holds a reference's direct target id together with the id reached after peeling annotated tags.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.CommitId;

class RefPair {
    final CommitId peeled;
    final CommitId target;

    public RefPair(CommitId target, CommitId peeled) {
        this.peeled = peeled;
        this.target = target;
    }
}
