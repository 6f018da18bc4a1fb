package org.tmatesoft.translator.graph;

import org.tmatesoft.translator.commitmessage.ShelfLevel;

import java.util.List;
import java.util.Set;

/**
 * A link in the commit graph. Its siblings list is walked in order when skipped ancestors are
 * collected.
 */
public interface CommitLink {

    List getChildren();

    CommitNode getTarget();

    int getIndex();

    CommitNode getSource();

    List getSiblings();

    Set getFlags();

    Set getRefs();

    ShelfLevel getDiff();

    boolean containsNode(CommitNode node);

}
