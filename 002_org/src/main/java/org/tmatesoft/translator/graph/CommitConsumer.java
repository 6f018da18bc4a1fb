package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.b.ab;

/**
 * Receives a commit ID together with its pushed binding and revision.
 */
public interface CommitConsumer {

    void accept(ab pushedCommitId, PushedCommit pushedCommit);

}
