/*
 * Pairs a list of commits with a tip commit; HistoryWalker fills the tip with the commit where two
 * lines meet, or null when they never do.
 */
package com.miratra.svngitkit.core.internal;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitWalkResult {
	private final List commits;
	private RevCommit tip;

	public CommitWalkResult(List commits, RevCommit tip) {
		this.commits = commits;
		this.tip = tip;
	}

	public List getCommits() {
		return commits;
	}

	public RevCommit getTip() {
		return tip;
	}
}
