/*
 * Collects a planner's collaborators through setters, then build checks the required ones and
 * copies them into a PlanContext. That context is the CommitPlanner's only configuration. The
 * builder keeps its values after build, so it can produce further planners.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.List;

import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.push.SyncEngine;
import org.tmatesoft.translator.push.PushedRefResolver;
import org.tmatesoft.translator.branchdetect.CandidateFinder;
import org.tmatesoft.translator.rules.RuleStep;
import org.tmatesoft.translator.rules.SetupStep;
import org.tmatesoft.translator.filter.RefFilter;

public class PlanBuilder {

	private SyncEngine engine;
	private PushedRefResolver refResolver;
	private IdentityResolver authorsResolver;
	/**
	 * Defaults to true, which makes buildCommit map the committer identity first unless it is set
	 * to false.
	 */
	private boolean sendAll = true;
	private PlanOptions options;
	/**
	 * PlanContext.findCandidate consults these finders in list order, and the first non-null
	 * result wins.
	 */
	private List<CandidateFinder> changeProcessors;
	/**
	 * These steps are applied after the commit hooks' turn comes second in notifyListeners, and
	 * their ratings are summed in collectTreeChanges.
	 */
	private List<RuleStep> refListeners;
	private List<SetupStep> commitHooks;
	/**
	 * A tail node is accepted only when every filter accepts it.
	 */
	private List<RefFilter> commitFilters;
	private RepositoryLayout repository;
	private SvnAuthProvider authProvider;

	public SyncEngine getEngine() {
		return engine;
	}

	public void setEngine(SyncEngine engine) {
		this.engine = engine;
	}

	public PushedRefResolver getRefResolver() {
		return refResolver;
	}

	public void setRefResolver(PushedRefResolver refResolver) {
		this.refResolver = refResolver;
	}

	public IdentityResolver getAuthorsResolver() {
		return authorsResolver;
	}

	public void setAuthorsResolver(IdentityResolver authorsResolver) {
		this.authorsResolver = authorsResolver;
	}

	public boolean isSendAll() {
		return sendAll;
	}

	public void setSendAll(boolean sendAll) {
		this.sendAll = sendAll;
	}

	public PlanOptions getOptions() {
		return options;
	}

	public void setOptions(PlanOptions options) {
		this.options = options;
	}

	public List<CandidateFinder> getChangeProcessors() {
		return changeProcessors;
	}

	public void setChangeProcessors(List<CandidateFinder> changeProcessors) {
		this.changeProcessors = changeProcessors;
	}

	public List<RuleStep> getRefListeners() {
		return refListeners;
	}

	public void setRefListeners(List<RuleStep> refListeners) {
		this.refListeners = refListeners;
	}

	public List<SetupStep> getCommitHooks() {
		return commitHooks;
	}

	public void setCommitHooks(List<SetupStep> commitHooks) {
		this.commitHooks = commitHooks;
	}

	public List<RefFilter> getCommitFilters() {
		return commitFilters;
	}

	public void setCommitFilters(List<RefFilter> commitFilters) {
		this.commitFilters = commitFilters;
	}

	public RepositoryLayout getRepository() {
		return repository;
	}

	public void setRepository(RepositoryLayout repository) {
		this.repository = repository;
	}

	public SvnAuthProvider getAuthProvider() {
		return authProvider;
	}

	public void setAuthProvider(SvnAuthProvider authProvider) {
		this.authProvider = authProvider;
	}

	/**
	 * PlanContext stores the same references, so a later setter call does not reach a built
	 * planner. Changes to a list's contents would still reach it.
	 */
	public CommitPlanner build() {
		checkRequired();
		PlanContext context = new PlanContext(this);
		return new CommitPlanner(context);
	}

	/**
	 * refResolver and authProvider are not checked and may stay null in the planner.
	 */
	private void checkRequired() {
		// Fails on the first missing field, in this order.
		Log.assertNotNull(engine);
		Log.assertNotNull(authorsResolver);
		Log.assertNotNull(options);
		Log.assertNotNull(changeProcessors);
		Log.assertNotNull(refListeners);
		Log.assertNotNull(commitHooks);
		Log.assertNotNull(commitFilters);
		Log.assertNotNull(repository);
	}
}
