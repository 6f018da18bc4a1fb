/*
 * Collects RevCommits in insertion order and prints them as a comma-separated list of their names,
 * or "<no commits>" when the list is empty.
 */
package com.miratra.svngitkit.core.internal.push;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;

public class CommitList {

	private final List<RevCommit> commits = new ArrayList<>();

	@Override
	public String toString() {
		if (getCommits().size() == 0) {
			return "<no commits>";
		}

		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < commits.size(); i++) {
			sb.append(commits.get(i).getName());
			if (i != commits.size() - 1) {
				sb.append(", ");
			}
		}

		return sb.toString();
	}

	@NotNull
	public List<RevCommit> getCommits() {
		return commits;
	}

	public void addCommit(@NotNull RevCommit commit) {
		commits.add(commit);
	}
}
