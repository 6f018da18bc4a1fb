/*
 * Indexes a layout's bindings in two segment tries, one keyed by SVN pattern and one by Git ref
 * name, so BranchInfo can get candidate bindings for a path or ref without testing every pattern.
 * buildIndex inserts each allRefs entry, storing its list position and wildcard count at the key's
 * final node. A lookup splits the key into segments and walks the trie, collecting exact, shorter
 * and longer matches. It then picks its result from these by fixed precedence. Results are
 * BranchBinding objects read back from layout.allRefs by stored position.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefSpecIndex {
	final BranchInfo layout;

	private Comparator comparator;

	private IndexNode nameIndex;
	private IndexNode urlIndex;

	RefSpecIndex(BranchInfo layout) {
		this.layout = layout;
		// Orders candidates by BranchBinding.EMPTY.compareBindings and breaks ties by position in
		// allRefs, so equally ranked bindings keep layout order.
		this.comparator = new Comparator() {
			public int compareRefSpecs(IndexNode n1, IndexNode n2) {
				int rc = BranchBinding.EMPTY.compareBindings(RefSpecIndex.this.layout.allRefs.get(n1.index),
						RefSpecIndex.this.layout.allRefs.get(n2.index));
				if (rc != 0) {
					return rc;
				}
				return n1.index - n2.index;
			}

			public int compare(Object o1, Object o2) {
				return compareRefSpecs((IndexNode) o1, (IndexNode) o2);
			}
		};
	}

	public void buildIndex() {
		for (int i = 0; i < layout.allRefs.size(); i++) {
			BranchBinding binding = layout.allRefs.get(i);

			int numWC = binding.countSvnWildcards();
			String svnPath = binding.getSvnPattern();
			String gitRef = binding.getGitReference().getName();

			// insert creates each root on first use and returns it, which is why the result is
			// assigned back.
			nameIndex = insert(nameIndex, svnPath, i, numWC);
			urlIndex = insert(urlIndex, gitRef, i, numWC);
		}
	}

	public Iterable<BranchBinding> matchByName(String path) {
		return lookup(path, nameIndex);
	}

	public Iterable<BranchBinding> matchByUrl(Ref2 ref) {
		return lookup(ref.getName(), urlIndex);
	}

	private List<BranchBinding> toRefSpecs(List<IndexNode> matches) {
		List<BranchBinding> result = (new ArrayList<BranchBinding>());

		for (IndexNode e : matches) {
			result.add(layout.allRefs.get(e.index));
		}
		return result;
	}

	private IndexNode insert(IndexNode root, String key, int index, int numWC) {
		if (root == null) {
			root = new IndexNode();
		}

		IndexNode node = root;
		for (String keyComponent : PathUtils.segments(key)) {
			boolean isWildcard = !"*".equals(keyComponent) && PathUtils.hasWildcard(keyComponent);
			// glob-style components other than a plain "*" are stored in a dedicated map
			Map<String, IndexNode> par = isWildcard ? node.patternChildren : node.literalChildren;

			IndexNode child = par.get(keyComponent);
			if (child == null) {
				child = new IndexNode();
				par.put(keyComponent, child);
			}
			node = child;
		}

		// A later binding with the same key overwrites the index and depth stored here.
		node.index = index;
		node.depth = numWC;

		// maxDepth on the root is the segment count of the longest key inserted. lookup uses it to
		// size its array of nodes.
		root.maxDepth = Math.max(root.maxDepth, PathUtils.countSegments(key));

		return root;
	}

	@NotNull
	private List<BranchBinding> lookup(@NotNull String key, @NotNull IndexNode rootNode) {

		int numTokens = PathUtils.countSegments(key);
		// Slot i holds the node reached after i segments. The array has maxDepth + 1 slots because
		// descent never goes deeper than the longest inserted key.
		IndexNode[] nodes = new IndexNode[rootNode.maxDepth + 1];
		nodes[0] = rootNode;

		String[] tokens = new String[numTokens];
		Iterator<String> iter = PathUtils.segments(key).iterator();
		for (int i = 0; i < numTokens; i++) {
			tokens[i] = iter.next();
		}
		List<IndexNode> exactGitMatches = new ArrayList<IndexNode>();
		List<IndexNode> shorterMatches = new ArrayList<IndexNode>();
		List<IndexNode> longerMatches = new ArrayList<IndexNode>();
		boolean isGoodExact = collectMatches(nodes, tokens, 0, exactGitMatches, shorterMatches, longerMatches);

		Collections.sort(exactGitMatches, comparator);
		List<BranchBinding> exactGitMatchSpecs = toRefSpecs(exactGitMatches);

		// Precedence: first, a non-wildcard binding longer than the key yields an empty result.
		// Next, the first non-wildcard exact match is returned alone. Then a non-wildcard shorter
		// binding yields an empty result. Last, all exact matches are returned in comparator
		// order, unless the walk reached a non-terminal node at the key's end. With
		// standardLayout's name index, "branches/feature" reaches the "*" child of "branches" and
		// returns the branches binding. "trunk/src" records trunk as a shorter match, which
		// empties the result if that binding is not a wildcard.
		if (firstUnexcluded(toRefSpecs(longerMatches)) != null) {
			return Collections.emptyList();
		}

		BranchBinding result = firstUnexcluded(exactGitMatchSpecs);
		if (result != null) {
			return Collections.singletonList(result);
		}


		if (firstUnexcluded(toRefSpecs(shorterMatches)) != null) {
			return Collections.emptyList();
		}

		if (!isGoodExact) {
			return Collections.emptyList();
		}

		return exactGitMatchSpecs;
	}

	@Nullable
	private BranchBinding firstUnexcluded(@NotNull List<BranchBinding> list) {
		for (BranchBinding spec : list) {
			if (!spec.isWildcard()) {
				return spec;
			}
		}
		return null;
	}

	/** Collects all matches. */
	private boolean collectMatches(IndexNode[] nodes, String[] tokens, int currentLevel,
								   List<IndexNode> results, List<IndexNode> shorterResults, List<IndexNode> longerResults) {
		// Key fully consumed: a terminal node holding a binding is an exact match. A non-terminal
		// node makes the result false, and its subtree is searched for longer bindings.
		if (currentLevel == tokens.length) {
			IndexNode n = nodes[currentLevel];
			boolean isTerminal = n.literalChildren.size() == 0 && n.patternChildren.size() == 0;

			if (n.index >= 0 && isTerminal) {
				results.add(n);
			}

			if (!isTerminal) {
				for (Map.Entry<String, IndexNode> e : n.literalChildren.entrySet()) {
					nodes[currentLevel + 1] = e.getValue();
					collectMatches(nodes, tokens, currentLevel + 1, results, shorterResults, longerResults);
				}

				for (Map.Entry<String, IndexNode> e : n.patternChildren.entrySet()) {
					nodes[currentLevel + 1] = e.getValue();
					collectMatches(nodes, tokens, currentLevel + 1, results, shorterResults, longerResults);
				}
			}
			return isTerminal;
		} else if (currentLevel < tokens.length) {
			IndexNode n = nodes[currentLevel];
			boolean isTerminal = n.literalChildren.size() == 0 && n.patternChildren.size() == 0;
			if (n.index >= 0 && isTerminal) {
				shorterResults.add(n);
			}
		} else if (currentLevel > tokens.length) {
			IndexNode n = nodes[currentLevel];
			if (n.index >= 0) {
				longerResults.add(n);
			}

			for (Map.Entry<String, IndexNode> e : n.literalChildren.entrySet()) {
				nodes[currentLevel + 1] = e.getValue();
				collectMatches(nodes, tokens, currentLevel + 1, results, shorterResults, longerResults);
			}

			for (Map.Entry<String, IndexNode> e : n.patternChildren.entrySet()) {
				nodes[currentLevel + 1] = e.getValue();
				collectMatches(nodes, tokens, currentLevel + 1, results, shorterResults, longerResults);
			}
			return false;
		}

		boolean allGood = true;
		IndexNode prevNode = nodes[currentLevel];

		// A segment can continue in three ways: the literal child for the token, the literal "*"
		// child, and each pattern child whose glob matches through matchGroups. Because of the &&
		// short-circuit, once one branch returns false the remaining alternatives at this level
		// are not explored.
		IndexNode next = prevNode.literalChildren.get(tokens[currentLevel]);

		if (next != null) {
			nodes[currentLevel + 1] = next;
			allGood = allGood && collectMatches(nodes, tokens, currentLevel + 1, results, shorterResults, longerResults);
		}
		next = prevNode.literalChildren.get("*");
		if (next != null) {
			nodes[currentLevel + 1] = next;
			allGood = allGood && collectMatches(nodes, tokens, currentLevel + 1, results, shorterResults, longerResults);
		}

		for (Map.Entry<String, IndexNode> e : prevNode.patternChildren.entrySet()) {
			String key = e.getKey();
			next = e.getValue();

			if (PathUtils.matchGroups(key, tokens[currentLevel]) != null) {
				nodes[currentLevel + 1] = next;

				allGood = allGood && collectMatches(nodes, tokens, currentLevel + 1, results, shorterResults, longerResults);
			}
		}

		return allGood;
	}
}
