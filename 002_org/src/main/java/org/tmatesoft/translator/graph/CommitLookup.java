/*
 * Looks up commit metadata either from a graph node or from a commit ID.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

public interface CommitLookup {

    CommitMetadata lookupByNode(CommitNode current);

    CommitMetadata lookupById(CommitId commitId);

}
