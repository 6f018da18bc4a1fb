package org.tmatesoft.translator.graph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.junit.jupiter.api.Test;

/** A commit graph node as the push planner keeps it in its sets. */
class CommitNode2Test {

    @Test
    void nodeMarkedPendingIsStillFoundInItsSet() {
        CommitNode2 node = new CommitNode2(new CommitId("0123456789abcdef0123456789abcdef01234567"));
        Set<CommitNode> nodes = new HashSet<CommitNode>();
        nodes.add(node);

        node.markPending();

        assertTrue(nodes.contains(node));
        assertTrue(nodes.remove(node));
    }
}
