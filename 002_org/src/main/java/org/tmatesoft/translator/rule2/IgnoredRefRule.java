/*
 * A ref rule that rejects a tail node only while its natural ancestor exists and is still pending;
 * a node with no natural ancestor is accepted.
 */
package org.tmatesoft.translator.rule2;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.TailNode;

/**
 * Filters-out nodes whose natural ancestor is still pending.
 *
 */
public class IgnoredRefRule implements RefRule {

    public boolean accept(TailNode node, TranslationPlan plan) {
        CommitNode commit = node.getNaturalAncestor();
        if (commit != null && commit.isPending()) {
            return false;
        }
        return true;
    }

}
