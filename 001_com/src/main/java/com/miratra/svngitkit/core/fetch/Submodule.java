/*
 * Holds a submodule's base target, its branch info and its URL as given, with no checks. The
 * second constructor builds the base from a head URL through RepositoryTarget.ofHead instead of
 * taking a ready-made target.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.BranchInfo;

public class Submodule {

	private final RepositoryTarget base;
	private final BranchInfo repository;
	private final RepositoryLocation url;

	public Submodule(RepositoryTarget base, BranchInfo repository, RepositoryLocation url) {
		this.base = base;
		this.repository = repository;
		this.url = url;
	}

	public Submodule(RepositoryLocation headUrl, BranchInfo repository, RepositoryLocation url) {
		this.base = RepositoryTarget.ofHead(headUrl);
		this.repository = repository;
		this.url = url;
	}

	public RepositoryTarget getBase() {
		return base;
	}

	public BranchInfo getRepository() {
		return repository;
	}

	public RepositoryLocation getUrl() {
		return url;
	}

}
