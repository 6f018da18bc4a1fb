/*
 * Holds one commit's chosen primary branch and natural ancestor, both final, plus two integer
 * ratings that are set during selection. The ratings add up to a total used to compare
 * alternatives. Integer.MAX_VALUE in either rating marks the node unreachable and fixes the total
 * at MAX_VALUE instead of adding the two. getOtherBranches and getOtherLinks return what remains
 * after the chosen branch and ancestor are removed.
 */
package org.tmatesoft.translator.tailsearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;

public class TailNode extends AbstractTailNode {

    private final RefKey primaryBranch;
    private final CommitNode naturalAncestor;

    private int primaryRating;
    private int ancestorRating;

    public TailNode(CommitNode commit, CommitMetadata repo, Set candidates, RefKey primaryBranch, CommitNode naturalAncestor) {
        super(commit, repo, candidates);
        this.primaryBranch = primaryBranch;
        this.naturalAncestor = naturalAncestor;
        this.primaryRating = 0;
        this.ancestorRating = 0;
    }

    public TailNode(AbstractTailNode node, RefKey primaryBranch, CommitNode naturalAncestor) {
        // Takes commit, metadata and the full ref set from another node; filterByKind() with no
        // kinds hands over the source's own set, not a copy.
        this(node.getCommit(), node.getRepo(), node.filterByKind(), primaryBranch, naturalAncestor);
    }

    public RefKey getPrimaryBranch() {
        return primaryBranch;
    }

    public boolean isDetached() {
        return primaryBranch == null;
    }

    public CommitNode getNaturalAncestor() {
        return naturalAncestor;
    }

    public int getPrimaryRating() {
        return primaryRating;
    }

    void setPrimaryRating(int rating) {
        this.primaryRating = rating;
    }

    public int getAncestorRating() {
        return ancestorRating;
    }

    void setAncestorRating(int rating) {
        this.ancestorRating = rating;
    }

    public boolean isUnreachable() {
        // TailNodeSelector.resolveCandidates writes MAX_VALUE into both ratings for tails taken
        // from a matching change.
        return getPrimaryRating() == Integer.MAX_VALUE || getAncestorRating() == Integer.MAX_VALUE;
    }

    public int getTotalRating() {
        if (isUnreachable()) {
            return Integer.MAX_VALUE;
        }
        // Primary 5 and ancestor 3 give 8; a primary of MAX_VALUE gives MAX_VALUE whatever the
        // other rating is.
        return getPrimaryRating() + getAncestorRating();
    }

    public Set<RefKey> getOtherBranches() {
        // Starts from all refs of the commit, not only branches, and drops the primary one; a
        // detached node returns every ref.
        final Set branches = filterByKind();
        if (branches.isEmpty()) {
            return Collections.emptySet();
        }

        final Set result = new LinkedHashSet(branches.size() - 1);
        for (Object obj : branches) {
            RefKey branch = (RefKey) obj;
            if (primaryBranch == null || !primaryBranch.equals(branch)) {
                result.add(branch);
            }
        }
        return result;
    }

    public List<CommitNode> getOtherLinks() {
        final List links = getLinks();
        if (links.isEmpty()) {
            return Collections.emptyList();
        }

        // A single parent is returned in the original list unless it equals the natural ancestor;
        // with several parents, a new list leaves out each one equal to it. A null natural
        // ancestor removes nothing.
        if (links.size() == 1) {
            CommitNode node = (CommitNode) links.get(0);
            if (node.equals(naturalAncestor)) {
                return Collections.emptyList();
            }
            return links;
        }

        List result = new ArrayList<>(links.size());
        for (Object obj : links) {
            CommitNode node = (CommitNode) obj;
            if (!node.equals(naturalAncestor)) {
                result.add(node);
            }
        }
        return result;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("TailNode");

        sb.append("[").append(getRevision());
        sb.append(", natural ancestor=").append(naturalAncestor);
        sb.append(" rating=").append(ancestorRating);
        sb.append(", primary branch=").append(primaryBranch);
        sb.append(" rating=").append(primaryRating);
        sb.append('}');

        return sb.toString();
    }
}
