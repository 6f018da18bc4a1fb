package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefName;
import com.miratra.svngitkit.core.commit.RefSpec2;

/**
 * What a Git command or a ref points at: exactly one of a ref (a symbolic target) or a commit id.
 * The other field is null.
 */
public class RefTarget {

	/**
	 * Points at HEAD.
	 */
	public static final RefTarget DEFAULT = new RefTarget(RefSpec2.HEAD);

	/**
	 * At most one of these is non-null for any instance built from a non-null argument.
	 */
	private final RefSpec2 ref;
	private final CommitId commitId;

	public RefTarget(RefSpec2 ref) {
		this.ref = ref;
		this.commitId = null;
	}

	public RefTarget(RefName name) {
		// A RefName is converted by toRef, so the target holds it in ref form.
		this(name.toRef());
	}

	public RefTarget(CommitId commitId) {
		// Passing a null id gives a target that is neither a ref nor a commit.
		this.ref = null;
		this.commitId = commitId;
	}

	/**
	 * isRef, isSymbolic and isRestorable all test the same field.
	 */
	public boolean isRef() {
		return ref != null;
	}

	public boolean isSymbolic() {
		return isRef();
	}

	/**
	 * A target that names a ref can be checked out again after its commit has been rewritten.
	 */
	public boolean isRestorable() {
		return isRef();
	}

	public boolean isCommit() {
		return commitId != null;
	}

	public boolean hasCommit() {
		return isCommit();
	}

	public boolean isResolved() {
		return isCommit();
	}

	public RefSpec2 getRef() {
		// Call only on an instance built from a ref.
		Log.requireNonNull(ref);
		return ref;
	}

	public RefSpec2 getSymbolicRef() {
		return getRef();
	}

	public CommitId getCommit() {
		// Call only on an instance built from a commit id.
		Log.requireNonNull(commitId);
		return commitId;
	}

	public CommitId getCommitId() {
		return getCommit();
	}

	public String getName() {
		// When ref is null, commitId is dereferenced, so a target built from null throws
		// NullPointerException here.
		return ref != null ? ref.getName() : commitId.toString();
	}

	@Override
	public String toString() {
		return getName();
	}

	public RefSpec2 getSymbolic() {
		return getRef();
	}

	public boolean isId() {
		return isCommit();
	}

	public CommitId getId() {
		return getCommit();
	}
}
