/*
 * Picks a primary branch for a tail node when rated selection yields nothing or shelves are off.
 * The first parent that is not pending becomes the natural ancestor. Without shelves the tail is
 * returned detached. With shelves, candidate names come from the node, else from ancestor skip
 * links, else from pushed parents, else from the tmp shelf. Each name is tried as a shelf, then
 * with a numeric suffix, then with a prefix of the commit id, until the ref rule accepts one; if
 * none is accepted an exception is thrown.
 */
package org.tmatesoft.translator.tailsearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.BranchCandidate;
import org.tmatesoft.translator.commitsync.Rating;
import org.tmatesoft.translator.commitsync.SumCandidate;
import org.tmatesoft.translator.rule2.RefRule;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class PrimaryBranchFinder {

    /**
     * Exclusive bound on the numeric suffix, so names run from name.0 through name.999.
     */
    private static final int MAX_SHELF_SUFFIX = 1000;

    private final RefRule checker;
    private final TranslationPlan repository;
    private final RepositoryLayout refStore;

    PrimaryBranchFinder(RefRule checker, TranslationPlan repository, RepositoryLayout refStore) {
        this.checker = checker;
        this.repository = repository;
        this.refStore = refStore;
    }

    TailNode findBranch(MutableTailNode node) {

        // Null and pending parents are passed over; with no parents, or only pending ones, link
        // stays null and the tail has no natural ancestor.
        CommitNode link = null;
        if (!node.getLinks().isEmpty()) {
            for (Object obj : node.getLinks()) {
                CommitNode parent = (CommitNode) obj;
                if (parent != null && !parent.isPending()) {
                    link = parent;
                    break;
                }
            }
        }

        // Null means that every naming strategy in resolveBranch was rejected by the rule or could
        // not be placed by the layout.
        TailNode result = resolveBranch(node, link);
        if (result == null) {
            throw new com.miratra.svngitkit.core.error.GitKitException2("Failed to find branch for commit " + node.getRevision());
        }

        return result;
    }

    private TailNode resolveBranch(MutableTailNode node, CommitNode link) {
        // Without shelf support no name search happens and the rule is not consulted; the tail is
        // detached (no primary branch).
        if (!refStore.hasShelves()) {
            return new TailNode(node, null, link);
        }

        // Sources are tried in order and the first non-empty list is used alone; later sources are
        // never merged in.
        List candidates = node.getCandidates();

        // collect from ancestors

        if (candidates.isEmpty()) {
            candidates = collectAncestorRefs(node.getCommit());
        }

        // collect from pushed links

        if (candidates.isEmpty()) {
            candidates = collectRemoteRefs(node);
        }

        // resort to tmp
        if (candidates.isEmpty()) {
            candidates = Collections.singletonList(BranchCandidate.of(getTmpShelf(), Rating.NONE));
        }

        // try known branches

        for (Object obj : candidates) {
            BranchCandidate candidate = (BranchCandidate) obj;

            RefKey branch = candidate.getBranch();
            // A non-shelf ref is mapped to a shelf of the same short name; if the layout cannot
            // place it, the result is null and the candidate is skipped.
            if (!branch.isShelf()) {
                branch = refStore.findLocation(branch.getShortName(), RefType.SHELF);
            }

            if (branch == null) {
                continue;
            }

            TailNode result = new TailNode(node, branch, link);
            if (checker.accept(result, repository)) {
                return result;
            }
        }

        // try branch.n

        for (Object obj : candidates) {
            BranchCandidate candidate = (BranchCandidate) obj;

            // For candidate feature this tries shelves feature.0, feature.1 up to feature.999, and
            // returns the first one the layout places and the rule accepts; a null lookup moves on
            // to the next suffix.
            for (int i = 0; i < MAX_SHELF_SUFFIX; i++) {
                RefKey branch = candidate.getBranch();
                String branchSuffix = branch.getShortName() + "." + i;

                branch = refStore.findLocation(branchSuffix, RefType.SHELF);
                if (branch != null) {
                    TailNode result = new TailNode(node, branch, link);
                    if (checker.accept(result, repository)) {
                        return result;
                    }
                }
            }
        }

        // try branch-<hash prefix>

        for (Object obj : candidates) {
            BranchCandidate candidate = (BranchCandidate) obj;

            final String revision = node.getRevision().toString();
            // Prefixes start at three characters and stop one short of the full id text; if the id
            // prints as abcdef12, candidate feature tries feature-abc, feature-abcd and so on up
            // to feature-abcdef1.
            for (int i = 3; i < revision.length(); i++) {
                String branchSuffix = candidate.getBranch().getShortName() + "-" + revision.substring(0, i);

                RefKey branch = refStore.findLocation(branchSuffix, RefType.SHELF);
                if (branch != null) {
                    TailNode result = new TailNode(node, branch, link);
                    if (checker.accept(result, repository)) {
                        return result;
                    }
                }
            }
        }

        // fail
        return null;
    }

    private RefKey getTmpShelf() {
        final String name = "tmp";
        // Last resort; if the layout cannot place tmp, an exception is thrown here instead of an
        // empty list being returned.
        RefKey shelf = refStore.findLocation(name, RefType.SHELF);
        if (shelf == null) {
            throw new com.miratra.svngitkit.core.error.GitKitException2("Failed to create a shelf for name '" + name + "': invalid refspec specified");
        }

        return shelf;
    }

    /**
     * Walks skip links level by level, starting from the commit itself. At each level it sums the
     * branch candidates found on every link. It returns at the first level that yields any,
     * averaged per branch and sorted in reverse order.
     */
    private List collectAncestorRefs(CommitNode node) {
        if (node.getSkipped().isEmpty()) {
            return Collections.emptyList();
        }

        Set parents = new LinkedHashSet();
        parents.add(node);

        while (!parents.isEmpty()) {
            Map sums = new HashMap();
            Set children = new LinkedHashSet();

            for (Object obj : parents) {
                CommitNode parent = (CommitNode) obj;

                for (Object val : parent.getSkipped()) {
                    CommitLink link = (CommitLink) val;

                    for (Object ele : link.getChildren()) {
                        BranchCandidate candidate = (BranchCandidate) ele;

                        final RefKey branch = candidate.getBranch();
                        SumCandidate sum = (SumCandidate) sums.get(branch);
                        if (sum == null) {
                            sum = new SumCandidate();
                            sums.put(branch, sum);
                        }

                        sum.add(candidate.getWeight());
                    }

                    // Only targets of links with more than one sibling are followed to the next
                    // level; when none qualify, the walk ends with an empty list.
                    if (link.getSiblings().size() > 1) {
                        children.add(link.getTarget());
                    }
                }
            }

            if (!sums.isEmpty()) {
                List result = new ArrayList();

                for (Object obj : sums.entrySet()) {
                    Map.Entry e = (Map.Entry) obj;

                    Rating average = ((SumCandidate) e.getValue()).average();
                    result.add(BranchCandidate.of((RefKey) e.getKey(), average));
                }

                Collections.sort(result, Collections.reverseOrder());
                return result;
            }

            parents = children;
        }

        return Collections.emptyList();
    }

    private List collectRemoteRefs(MutableTailNode node) {
        // Each parent whose pushed commit's ref pattern the layout can locate adds one candidate
        // with the fixed CAP_28 rating; a parent with no pushed commit, or with a ref the layout
        // cannot locate, is skipped.
        if (node.getLinkCount() == 0) {
            return Collections.emptyList();
        }

        List result = new ArrayList();

        for (Object obj : node.getLinks()) {
            CommitNode commit = (CommitNode) obj;

            PushedCommit pushed = commit.getPushedCommit();
            if (pushed == null) {
                continue;
            }

            RefKey ref = refStore.locateByName(pushed.getRef().getSvnPattern());
            if (ref == null) {
                continue;
            }

            result.add(BranchCandidate.of(ref, Rating.CAP_28));
        }

        return result;
    }

}
