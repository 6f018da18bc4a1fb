/*
 * Immutable holder tying a repository reference, a branch specification and a URL together; the
 * second constructor builds the repository reference from a root URL.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.BranchSpec;

public class LayoutRef {

	private final RevisionRef repository;
	private final BranchSpec session;
	private final RefSpec url;

	public LayoutRef(RevisionRef repository, BranchSpec session, RefSpec url) {
		this.repository = repository;
		this.session = session;
		this.url = url;
	}

	/**
	 * The root URL is turned into a RevisionRef through RevisionRef.forPath; the other two values
	 * are stored as given, null included.
	 */
	public LayoutRef(RefSpec repositoryRoot, BranchSpec session, RefSpec url) {
		this.repository = RevisionRef.forPath(repositoryRoot);
		this.session = session;
		this.url = url;
	}

	public RevisionRef getRepository() {
		return repository;
	}

	public BranchSpec getSession() {
		return session;
	}

	public RefSpec getUrl() {
		return url;
	}

	/**
	 * getRevisionRef and getLayout return the same objects as getRepository and getSession.
	 */
	public RevisionRef getRevisionRef() {
		return getRepository();
	}

	public BranchSpec getLayout() {
		return getSession();
	}
}
