/*
 * Represents one commit by its CommitId, with equals and hashCode based on that id alone, so nodes
 * built separately for the same commit compare equal in sets and maps. Parents are either filled
 * at construction from a RevCommit or fetched on first request from the owning CommitGraph.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitNode {
	private final CommitId id;
	private List<CommitNode> parents;
	private CommitGraph graph;

	CommitNode(CommitGraph graph, CommitId id) {
		this.graph = graph;
		this.id = id;
		// Null marks the parents as not yet loaded; getParents fills them from the graph on first
		// call.
		parents = null;
	}
	
	CommitNode(CommitGraph graph, RevCommit commit) {
		this.graph = graph;
		id = CommitId.of(commit.copy());
		// These parent nodes are created directly rather than taken from the graph's cache, and
		// each one loads its own parents only when asked.
		parents = listParents(commit);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CommitNode that = (CommitNode) o;

		if (id != null ? !id.equals(that.id) : that.id != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		return id.toString();
	}

	public CommitId getId() {
		return id;
	}

	public List<CommitNode> getParents() {
		if (parents == null) {
			parents = loadParents();
		}
		return parents;
	}

	public int getParentCount() {
		return getParents().size();
	}

	/**
	 * An index past the end returns null instead of throwing; for example, getParent(1) on a
	 * single-parent commit gives null.
	 */
	public CommitNode getParent(int index) {
		if (index >= getParentCount()) {
			return null;
		}

		return getParents().get(index);
	}

	public List<CommitNode> listParents(RevCommit commit) {
		List<CommitNode> parents = new ArrayList<>(commit.getParentCount());
		if (commit.getParentCount() > 0) {
			for (RevCommit parent : commit.getParents()) {
				parents.add(new CommitNode(graph, CommitId.ofNonZero(parent.copy())));
			}
		}
		return parents;
	}

	public boolean isMerge() {
		return getParentCount() > 1;
	}

	private List<CommitNode> loadParents() {
		return graph.parentsOf(getId());
	}
}
