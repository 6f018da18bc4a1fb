/*
 * Holds a ref target that is either a branch name or a commit id. Each constructor sets one field
 * and leaves the other null, so with non-null arguments exactly one of holdsBranchName and
 * holdsCommitId is true. getPath and getCommit pass their field to Log.requireNonNull before
 * returning it, so callers test the matching holds method first. describe, getName and toString
 * render whichever value is held, and the remaining methods are aliases.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;

public class GitRef {
	/**
	 * The default target is the head branch name, so it holds a branch name and no commit id;
	 * DEFAULT is this same instance.
	 */
	public static final GitRef EMPTY_TARGET = new GitRef(BranchName.head);

	private final BranchName branchName;
	private final CommitId commitId;

	public GitRef(@NotNull BranchName name) {
		branchName = name;
		commitId = null;
	}

	public GitRef(@NotNull CommitId id) {
		branchName = null;
		commitId = id;
	}

	public boolean holdsCommitId() {
		return commitId != null;
	}

	public boolean holdsBranchName() {
		return branchName != null;
	}

	@NotNull
	public BranchName getPath() {
		Log.requireNonNull(branchName);
		return branchName;
	}

	@NotNull
	public CommitId getCommit() {
		Log.requireNonNull(commitId);
		return commitId;
	}

	@NotNull
	public String describe() {
		// The branch name is tested first; when it is null, the commit id must be set, because no
		// constructor leaves both empty.
		return branchName != null ? branchName.getName() : commitId.toString();
	}

	@Override
	public String toString() {
		return describe();
	}

	@NotNull
	public String getName() {
		return branchName != null ? branchName.getName() : commitId.toString();
	}

	// The target's parts under the other names their callers use.

	public static final GitRef DEFAULT = EMPTY_TARGET;

	// Other names for holdsCommitId() and holdsBranchName() that their callers use.

	public boolean isSymbolic() {
		// isSymbolic is true exactly for branch-name targets; isCommitId, hasCommitId and
		// hasCommit are all holdsCommitId.
		return holdsBranchName();
	}

	public boolean isCommitId() {
		return holdsCommitId();
	}

	public boolean hasCommitId() {
		return holdsCommitId();
	}

	public boolean hasCommit() {
		return holdsCommitId();
	}

	/**
	 * getCommitId and getTargetId go through getCommit, so they carry its null check on the commit
	 * field.
	 */
	public CommitId getCommitId() {
		return getCommit();
	}

	public CommitId getTargetId() {
		return getCommit();
	}

	public String getRefName() {
		return getName();
	}
}
