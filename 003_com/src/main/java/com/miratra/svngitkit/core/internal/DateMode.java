/*
 * A NodeListener that keeps one HashMap entry per node it is told about, with the node's latest
 * commit as the value.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.internal.editor.NodeListener;

/**
 * Records each visited node and the commit it maps to. The commit is null until onNodeChanged sets
 * it.
 */
public class DateMode implements NodeListener {

	private final Map commitMappings;

	public DateMode() {
		commitMappings = new HashMap();
	}

	@Override
	public void onNode(GitContext git, RefSpec2 node) {
		commitMappings.put(node, null);
	}

	@Override
	public void onNodeChanged(GitContext git, RefSpec2 node, CommitId commit, boolean base) {
		// Overwrites any earlier entry, so a node reported twice keeps only the last commit; the
		// base flag is ignored.
		commitMappings.put(node, commit);
	}

	public Set getCommits() {
		// Returns the nodes, not commits, as a read-only view of the map's keys.
		return Collections.unmodifiableSet(commitMappings.keySet());
	}

	public CommitId getMapping(RefSpec2 hash) {
		// Returns null both for a node never seen and for one seen but not yet changed; getCommits
		// tells them apart.
		return (CommitId) commitMappings.get(hash);
	}
}
