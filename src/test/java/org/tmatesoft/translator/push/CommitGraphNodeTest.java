package org.tmatesoft.translator.push;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.junit.jupiter.api.Test;

/** A commit graph node as the push keeps it in its node sets. */
class CommitGraphNodeTest {

    @Test
    void nodeMarkedSkippedIsStillFoundInItsSet() {
        CommitGraphNode node = new CommitGraphNode(new CommitId("0123456789abcdef0123456789abcdef01234567"));
        Set<CommitNode> nodes = new HashSet<CommitNode>();
        nodes.add(node);

        node.markSkipped();

        assertTrue(nodes.contains(node));
        assertTrue(nodes.remove(node));
    }
}
