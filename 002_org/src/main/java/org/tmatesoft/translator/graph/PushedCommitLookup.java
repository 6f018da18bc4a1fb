package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * Maps a commit ID to the pushed commit recorded for it.
 */
public interface PushedCommitLookup {

    PushedCommit resolve(CommitId commit);

}
