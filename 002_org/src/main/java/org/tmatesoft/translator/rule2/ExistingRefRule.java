package org.tmatesoft.translator.rule2;

import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.TailNode;

/**
 * Filters-out refs that already have a mapping in the translation plan.
 *
 */
public class ExistingRefRule implements RefRule {

    /**
     * A primary branch that already has a mapping in the plan is rejected, so each ref is mapped
     * only once.
     */
    public boolean accept(TailNode node, TranslationPlan plan) {
        if (plan.hasMapping(node.getPrimaryBranch())) {
            return false;
        }
        return true;
    }

}
