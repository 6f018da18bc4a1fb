/*
 * Pairs one commit graph node with its metadata and a set of ref keys, so tail-search code can ask
 * about that commit's branches, tags, shelves, parents and ancestors. Filtering by kind builds a
 * new set in insertion order. With no kind given, the stored set itself is returned. Ancestor
 * nodes and parent links are fetched from the commit on first use and then kept, so later calls
 * return the same collection the first call obtained.
 */
package org.tmatesoft.translator.tailsearch;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefType;

public abstract class AbstractTailNode {

    private final CommitNode commit;
    private final CommitMetadata repo;
    /**
     * Ref keys attached to this commit; filterByKind casts each element to RefKey, so every
     * element must be one.
     */
    private final Set candidates;
    private Set nodeCache;
    private List linkCache;

    public AbstractTailNode(CommitNode commit, CommitMetadata repo, Set candidates) {
        this.commit = commit;
        this.repo = repo;
        this.candidates = candidates;
    }

    public CommitNode getCommit() {
        return commit;
    }

    public Set<RefKey> getBranches() {
        return filterByKind(RefType.BRANCH);
    }

    public Set<RefKey> getTags() {
        return filterByKind(RefType.TAG);
    }

    public Set<RefKey> getShelves() {
        return filterByKind(RefType.SHELF);
    }

    /**
     * With no kinds, as in the call filterByKind(), or null, the stored set itself is returned and
     * not a copy; TailNode's copying constructor uses this to pass on all refs. Otherwise each key
     * is kept if its type equals any requested kind: kinds {BRANCH, TAG} over [branch a, shelf b,
     * tag c] yields [a, c] in the original order.
     */
    public Set<RefKey> filterByKind(RefType... kinds) {
        if (kinds == null || kinds.length == 0) {
            return candidates;
        }

        final Set result = new LinkedHashSet(candidates.size());
        for (Object obj : candidates) {
            RefKey key = (RefKey) obj;
            for (RefType kind : kinds) {
                if (key.getType() == kind) {
                    result.add(key);
                }
            }
        }

        return result;
    }

    public CommitId getRevision() {
        return commit.getCommitId();
    }

    public boolean isTranslated() {
        return commit.isTranslated();
    }

    public PushedCommit getContext() {
        return commit.getPushedCommit();
    }

    public CommitMetadata getRepo() {
        return repo;
    }

    public Set<CommitLink> getAncestors() {
        return commit.getSkipped();
    }

    public List<CommitLink> getDescendants() {
        return commit.getLinks();
    }

    /**
     * Fetched from the commit on the first call and reused afterwards by getRevisions and
     * getNodeCount.
     */
    public Set<CommitNode> getNodes() {
        if (nodeCache == null) {
            nodeCache = commit.getAncestors();
        }
        return nodeCache;
    }

    /**
     * Maps each cached ancestor node to its commit id and keeps iteration order; no nodes gives an
     * immutable empty set, otherwise a fresh mutable set.
     */
    public Set getRevisions() {
        if (getNodes().isEmpty()) {
            return Collections.emptySet();
        }

        Set result = new LinkedHashSet();
        for (Object obj : getNodes()) {
            CommitNode node = (CommitNode) obj;
            result.add(node.getCommitId());
        }

        return result;
    }

    public int getNodeCount() {
        return getNodes().size();
    }

    /**
     * Parents are fetched on the first call and cached; allResolved, getLinkCount,
     * TailNode.getOtherLinks, CandidateIterator and PrimaryBranchFinder all read parents through
     * this.
     */
    public List<CommitNode> getLinks() {
        if (linkCache == null) {
            linkCache = commit.getParents();
        }
        return linkCache;
    }

    public int getLinkCount() {
        return getLinks().size();
    }

    /**
     * True when every parent is translated or pending. A node with no parents counts as all
     * resolved.
     */
    public boolean allResolved() {
        for (Object obj : getLinks()) {
            CommitNode node = (CommitNode) obj;
            if (!node.isTranslated() && !node.isPending()) {
                return false;
            }
        }
        return true;
    }

}
