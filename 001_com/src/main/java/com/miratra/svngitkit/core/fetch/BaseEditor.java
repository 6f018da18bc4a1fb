/*
 * finish calls beginImpl, turns a null option into CommitOption.DEFAULT, then commit reopens the
 * repository when locking is on (the default) and calls finishImpl.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.internal.GitSvnRepository;

public abstract class BaseEditor {
	protected final GitSvnRepository context;
	protected boolean locking;

	protected abstract void finishImpl(CommitOption option);

	protected abstract void beginImpl();

	public BaseEditor(GitSvnRepository context) {
		setLocking(true);
		// init runs before context is assigned, so an override sees it as null.
		init();
		this.context = context;
	}

	public void finish(CommitOption option) {
		beginImpl();
		if (option == null)
			option = CommitOption.DEFAULT;
		commit(option);
	}

	public void commit(CommitOption option) {
		if (locking) {
			context.reopenRepository();
		}
		finishImpl(option);
	}

	public void setLocking(boolean locking) {
		this.locking = locking;
	}

	protected void init() {
	}
}
