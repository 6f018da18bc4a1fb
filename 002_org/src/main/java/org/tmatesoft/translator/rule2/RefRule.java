package org.tmatesoft.translator.rule2;

import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.TailNode;

/**
 * Decides whether the primary ref of a tail node may be used within a translation plan.
 */
public interface RefRule {

    /**
     * Returns true when the node's primary ref may be used in the plan and false when it must be
     * filtered out.
     */
    public boolean accept(TailNode node, TranslationPlan plan);

}
