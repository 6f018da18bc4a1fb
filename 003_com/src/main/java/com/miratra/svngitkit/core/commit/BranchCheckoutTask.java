/*
 * Fetches a ref into the repository and then runs a detached fetch for one branch and revision, in
 * that order, within a single perform call. The setters tune only the ref fetch, while
 * getFetchSpec exposes the detached step's spec so callers can adjust its request before perform.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.GitContext;

public class BranchCheckoutTask extends AbstractSvnOperation {

	private final RefFetchTask fetch;
	private final DetachedFetchTask checkout;

	public BranchCheckoutTask(GitContext repository, RefSpec remote, BranchSpec spec, NamePrefix ref, Merger helper,
			GitSvnSettings attributes, Branch branch, long revision) {
		super(repository);
		fetch = new RefFetchTask(repository, remote, spec, ref, attributes);
		// The three false flags mean that none of the checkout, fetch or join stages is skipped.
		checkout = new DetachedFetchTask(repository, ref, branch, revision, false, false, false, helper);
	}

	@Override
	protected void perform(SyncListener listener) {
		fetch.execute(listener);
		checkout.execute(listener);
	}

	@Override
	protected void beforePerform() {
	}

	public void setOverwrite(boolean overwrite) {
		fetch.setOverwrite(overwrite);
	}

	public void setRef(RefSpec ref) {
		fetch.setRef(ref);
	}

	public void setBranchName(String name) {
		fetch.setBranchName(name);
	}

	public FetchSpec getFetchSpec() {
		return checkout.getFetchSpec();
	}

}
