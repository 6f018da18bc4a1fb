/*
 * Commit graph node combining a commit ID, translated and pending flags, a pushed commit, ref
 * state, links, skipped links, parents, ancestors, depth and index, plus a method for attaching
 * further links.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.List;
import java.util.Set;

public interface CommitNode {

    CommitId getCommitId();

    boolean isTranslated();

    boolean isPending();

    PushedCommit getPushedCommit();

    CommitMetadata getRefState();

    Set<CommitLink> getSkipped();

    List<CommitLink> getLinks();

    Set<CommitNode> getAncestors();

    int getDepth();

    List<CommitNode> getParents();

    int getIndex();

    CommitNode attachLink(CommitLink linkMarker);

}
