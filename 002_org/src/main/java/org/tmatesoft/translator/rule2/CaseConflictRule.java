package org.tmatesoft.translator.rule2;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefSnapshot;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.TailNode;

/**
 * Compares branches/tags in order to filter-out refs that differ just by name case.
 *
 */
public class CaseConflictRule implements RefRule {

    /**
     * A node without a primary branch has nothing to compare, so it is always accepted.
     */
    public boolean accept(TailNode node, TranslationPlan plan) {
        RefKey svnRef = node.getPrimaryBranch();
        if (svnRef == null) {
            return true;
        }
        // Both graphs must be free of case clashes; a clash in either one rejects the ref.
        return hasCaseClash(svnRef, plan.getSourceGraph()) && hasCaseClash(svnRef, plan.getTargetGraph());
    }

    // Returns false as soon as another ref name equals this one ignoring case only
    private boolean hasCaseClash(RefKey ref, RefSnapshot graph) {
        String name = ref.getName().getName();
        for (CommitId commitId : graph.getCommitIds()) {
            for (RefKey current : graph.getRefsAt(commitId)) {
                String currentName = current.getName().getName();
                // An identical name is the ref itself, so it is skipped here and is not counted as
                // a clash.
                if (currentName.equals(name)) {
                    continue;
                }
                // For example, "Trunk" against "trunk" clashes, so false is returned at the first
                // match.
                if (currentName.equalsIgnoreCase(name)) {
                    return false;
                }
            }
        }
        return true;
    }
}
