/*
 * View of a commit graph link between a source and a target node, exposing its ordered sibling
 * nodes, child branch candidates, ref sets and shelf level.
 */
package org.tmatesoft.translator.graph;

import org.tmatesoft.translator.commitmessage.ShelfLevel;
import org.tmatesoft.translator.commitsync.BranchCandidate;

import java.util.List;
import java.util.Set;

public interface CommitLink {

    List<BranchCandidate> getChildren();

    CommitNode getTarget();

    int getIndex();

    CommitNode getSource();

    List<CommitNode> getSiblings();

    Set<RefKey> getFlags();

    Set<RefKey> getRefs();

    ShelfLevel getDiff();

    boolean contains(CommitNode node);

}
