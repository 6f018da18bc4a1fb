package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * Callback receiving a pushed commit together with its CommitId.
 */
public interface CommitConsumer {

    void accept(CommitId pushedCommitId, PushedCommit pushedCommit);

}
