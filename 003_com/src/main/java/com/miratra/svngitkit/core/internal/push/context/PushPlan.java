package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.commit.RefSpec2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * For each ref, its commits still to push (newest first, CommitNode) and how many of its newest
 * commits were left out before the list starts.
 */
public class PushPlan {

	private final Map commitsByRef;
	private final Map skipCounts;

	public PushPlan() {
		commitsByRef = new HashMap();
		skipCounts = new HashMap();
	}

	/**
	 * The live key set.
	 */
	public Set getRefs() {
		return commitsByRef.keySet();
	}

	/**
	 * Read-only; empty for an unknown ref.
	 */
	public List getCommits(RefSpec2 ref) {
		final List commits = getEditableCommits(ref);
		if (commits == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(commits);
	}

	/**
	 * The stored list itself, or null for an unknown ref.
	 */
	public List getEditableCommits(RefSpec2 ref) {
		return (List) commitsByRef.get(ref);
	}

	public void add(RefSpec2 ref, List commits, int skipCount) {
		commitsByRef.put(ref, commits);
		skipCounts.put(ref, skipCount);
	}

	/**
	 * 0 for a ref with no recorded count.
	 */
	public int getSkipCount(RefSpec2 ref) {
		final Integer skipCount = (Integer) skipCounts.get(ref);
		return skipCount == null ? 0 : skipCount;
	}
}
