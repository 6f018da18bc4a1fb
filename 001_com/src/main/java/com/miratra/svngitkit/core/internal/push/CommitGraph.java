/*
 * Caches one CommitNode per CommitId in a HashMap, so repeated lookups for the same commit return
 * the same shared node. Nodes come from three sources: a parsed RevCommit through nodeFor, a bare
 * id through getNode, or a ref resolved through the repository, where annotated tags are peeled
 * down to the object they point at. parentsOf parses a commit through the repository and returns
 * cached or newly registered nodes for its parents. CommitNode calls parentsOf to load its parents
 * lazily.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.Nullable;

public class CommitGraph {
	private final GitSvnRepository repo;
	private final Map<CommitId, CommitNode> nodes;

	public CommitGraph(GitSvnRepository repo) {
		this.repo = repo;
		nodes = new HashMap<>();
	}

	public CommitNode nodeFor(RevCommit commit) {
		// copy() detaches the id from the RevCommit before it is used as the map key.
		final CommitNode found = findCached(CommitId.of(commit.copy()));
		if (found != null) {
			return found;
		}

		// A node built from a RevCommit fills its parent list at once, unlike one built by
		// getNode.
		return register(new CommitNode(this, commit));
	}

	private CommitNode register(CommitNode node) {
		cache(node);
		return node;
	}

	@Nullable
	@SneakyThrows
	public CommitNode resolve(Ref2 ref) {
		final CommitId commitId = repo.resolveCommitId(ref);

		// The walk is released in the finally block on every path, including when an exception is
		// wrapped and rethrown.
		final RevWalk revWalk = new RevWalk(repo.getRepository());
		try {
			final RevObject revObject = revWalk.parseAny(commitId.getObjectId());
			// Gives null when the ref ends at an object that is neither a commit nor a tag, such
			// as a tree or a blob.
			return nodeOf(revWalk, revObject);
		} catch (MissingObjectException e) {
			throw GitKitException2.wrap(e);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			Resources.close(revWalk);
		}
	}

	@Nullable
	private CommitNode nodeOf(RevWalk revWalk, RevObject revObject) throws IOException {
		CommitNode node = null;
		switch (revObject.getType()) {
			case Constants.OBJ_COMMIT: {
				// parseBody loads the commit's headers, so the CommitNode constructor can read its
				// parents.
				revWalk.parseBody(revObject);
				node = nodeFor((RevCommit) revObject);
				break;
			}
			case Constants.OBJ_TAG: {
				revWalk.parseBody(revObject);
				// Recursing means a tag that points at another tag is peeled until a commit, or a
				// non-commit giving null, is reached.
				node = nodeOf(revWalk, ((RevTag) revObject).getObject());
				break;
			}
		}

		return node;
	}

	public CommitNode getNode(CommitId id) {
		final CommitNode node = findCached(id);
		if (node != null) {
			return node;
		}

		return register(new CommitNode(this, id));
	}

	private CommitNode findCached(CommitId id) {
		return nodes.get(id);
	}

	private void cache(CommitNode node) {
		nodes.put(node.getId(), node);
	}


	/**
	 * Parent nodes come from getNode, so an already cached node is reused; otherwise a node
	 * without parents is registered and loads its own parents when first asked. A root commit
	 * yields an empty list, and the returned list cannot be modified.
	 */
	public List<CommitNode> parentsOf(CommitId id) {
		final RevCommit commit = repo.parseCommit(id);
		if (commit.getParentCount() == 0) {
			return Collections.emptyList();
		}

		final List<CommitNode> parents = new ArrayList<>(commit.getParentCount());
		for (RevCommit parent : commit.getParents()) {
			parents.add(getNode(CommitId.of(parent.copy())));
		}

		return Collections.unmodifiableList(parents);
	}
}
