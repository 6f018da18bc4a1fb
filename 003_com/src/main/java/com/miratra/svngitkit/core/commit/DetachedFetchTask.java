/*
 * Runs a resumable detached fetch in three stages. First it checks out into a separate repository
 * at the operation directory, then it fetches there until that repository has caught up with the
 * main one, and finally it joins the result back by repacking and running PostCheckout. After each
 * step the stage, prefix, branch, revision and request are saved in the main config, so a task
 * built with one of the two constructors without a prefix resumes at the saved stage. The
 * constructor that takes a prefix, branch and revision starts a run, and it refuses if a run with
 * other parameters is already recorded. With continueOnly set, perform only clears the saved
 * state.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RefState;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.StateStore;

import java.io.File;
import java.util.Set;

import lombok.SneakyThrows;

public class DetachedFetchTask extends AbstractSvnOperation {

	/**
	 * Config key listing the prefixes whose backup remote was stored; entries are matched against
	 * ref.toString().
	 */
	public static final String BACKUP_REMOTE = "backup-remote";
	/**
	 * When true, perform skips all stages and only clears the recorded state.
	 */
	private final boolean continueOnly;
	/**
	 * True for the two constructors that can only resume a recorded run; false for the one that
	 * starts or re-enters a run with explicit parameters.
	 */
	private final boolean isNewRun;
	private final boolean skipFetch;
	private final boolean skipJoin;
	private final Merger helper;
	private FetchSpec spec;
	private NamePrefix branch;
	private Branch remoteTarget;
	private long revision;
	private DetachedState state;
	private CommitVisitor policy;
	private ProgressListener filter;
	/**
	 * 0 means no pack threshold is set and no repack happens after each catch-up fetch.
	 */
	private long packThreshold;
	/**
	 * The detached repository, opened lazily by getDetachedRepository and then reused.
	 */
	private GitContext repository;
	private boolean skipCheckout;

	public DetachedFetchTask(GitContext context, boolean continueOnly, Merger helper) {
		super(context);
		this.continueOnly = continueOnly;
		isNewRun = true;
		skipJoin = false;
		skipFetch = false;
		this.helper = helper;
		spec = FetchSpec.create();
	}

	public DetachedFetchTask(GitContext context, boolean skipCheckout, boolean skipFetch, boolean skipJoin,
			Merger helper) {
		super(context);
		isNewRun = true;
		continueOnly = false;
		this.skipCheckout = skipCheckout;
		this.skipFetch = skipFetch;
		this.skipJoin = skipJoin;
		this.helper = helper;
		spec = FetchSpec.create();
	}

	public DetachedFetchTask(GitContext context, NamePrefix ref, Branch remote, long revision, boolean skipCheckout,
			boolean skipFetch, boolean skipJoin, Merger helper) {
		super(context);
		isNewRun = false;
		continueOnly = false;
		branch = ref;
		remoteTarget = remote;
		this.revision = revision;
		this.skipCheckout = skipCheckout;
		this.skipFetch = skipFetch;
		this.skipJoin = skipJoin;
		this.helper = helper;
		spec = FetchSpec.create();
	}

	@Override
	protected void perform(SyncListener listener) {
		if (continueOnly) {
			finish();
		} else {
			restoreState();
			this.run(listener);
		}

	}

	static boolean hasBackupRemote(GitContext repository, NamePrefix ref) {
		GitConfigFile config = repository.getConfig();
		Set values = config.getValues("backup-remote");
		// A missing key, which returns null, counts as no backup.
		return values != null && values.contains(ref.toString());
	}

	@Override
	protected void beforePerform() {
	}

	public void setPolicy(CommitVisitor policy) {
		this.policy = policy;
	}

	public void setFilter(ProgressListener filter) {
		this.filter = filter;
	}

	public FetchSpec getFetchSpec() {
		return spec;
	}

	public void setSpec(FetchSpec spec) {
		this.spec = spec;
	}

	public void setPackThreshold(long packThreshold) {
		this.packThreshold = packThreshold;
	}

	private void run(SyncListener listener) {
		// If nothing remains to fetch, the state becomes FINISHED. Since FINISHED is not a case
		// label, control jumps to default and clears the state.
		this.checkFinished();
		// each stage falls through to the next one
		switch (state) {
			case NOT_STARTED:
			case DETACHED_CHECKOUT:
				Log.require(remoteTarget);
				this.checkoutDetached(remoteTarget, revision, listener);
				// skipCheckout is also passed as force to DetachedCheckoutTask, so nothing is
				// fetched. The saved stage stays DETACHED_CHECKOUT, but control still falls into
				// the fetch stage.
				if (!this.skipCheckout) {
					state = DetachedState.DETACHED_FETCH;
					this.saveState(state);
				}

			case DETACHED_FETCH:
				// Skipping leaves the saved stage unchanged, so a later run repeats this stage.
				if (!this.skipFetch) {
					this.fetchDetached(listener);
					state = DetachedState.DETACHED_JOIN;
					this.saveState(state);
				}

			case DETACHED_JOIN:
				if (!this.skipJoin) {
					this.joinDetached(listener);
					state = DetachedState.FINISHED;
					this.saveState(state);
				}
			default:
				// Reached after a completed join or straight from checkFinished. When a stage was
				// skipped, the state is kept for a later run.
				if (state == DetachedState.FINISHED) {
					this.clearState();
				}

		}
	}

	private void checkFinished() {
		StateStore stateStore = this.context.stateStore();
		RefState ref = stateStore.load(branch);
		SvnSession session = this.context.openSession(ref);
		// The remaining count is taken from a main-repository session for the branch prefix; zero
		// or less means the run is done.
		if (session.getRemaining() <= 0L) {
			state = DetachedState.FINISHED;
			this.clearState();
		}

	}

	@SneakyThrows
	private void restoreState() {
		GitConfigFile config = this.context.getConfig();
		NamePrefix prefix = config.getPrefix();
		boolean hasUnfinishedTask = prefix != null;
		// A non-null prefix in the config marks a recorded run. Trying to resume when none is
		// recorded is an error.
		if (this.isNewRun && !hasUnfinishedTask) {
			throw new GitKitException2("Cannot continue detached fetch: it is not started");
		}

		// Starting again is allowed only with the same branch, prefix and revision as the recorded
		// run. Otherwise the error names that run, for example "(trunk, r42" or "(trunk, HEAD"
		// when its revision is -1.
		if (!this.isNewRun && hasUnfinishedTask) {
			Branch oldRemote = config.loadBranch(prefix);
			long oldRevision = config.getRevision();
			if (!java.util.Objects.equals(oldRemote, remoteTarget) ||
					!java.util.Objects.equals(prefix, branch) || oldRevision != revision) {
				throw new GitKitException2(
						"Cannot start detached fetch: you should continue or abort the previous one" +
								(oldRemote != null ? " (" + oldRemote.getName() + ", " +
										(oldRevision == -1L ? "HEAD" : "r" + oldRevision) : ""));
			}
		}

		if (!hasUnfinishedTask) {
			state = DetachedState.NOT_STARTED;
			Log.require(branch);
		} else {
			// The resuming constructors carry no prefix, so it is taken from the config.
			if (branch == null) {
				branch = prefix;
			}

			remoteTarget = config.loadBranch(prefix);
			revision = config.getRevision();
			state = config.getDetachedState();
			// A run cut off during checkout may have no backup yet. It is rebuilt from the
			// config's backup-remote entry so that repeating the checkout stage finds it.
			if (state == DetachedState.DETACHED_CHECKOUT && !hasBackupRemote(this.context, prefix)) {
				RefState remote = new RefState(this.context, prefix, config, "backup-remote");
				StateStore store = this.context.stateStore();
				store.save(remote);
				store.flushState(this.context, this.context.getConfigWriter(), config);
			}

			// Both the branch and the stage must load. loadDetached then fills this spec's request
			// from the config.
			if (remoteTarget != null && state != null) {
				config.loadDetached(spec.getRequest());
			} else {
				throw new GitKitException2("Bad detached fetch state format: abort or repair it manually");
			}
		}
	}

	@Override
	protected void init() {
		this.setPolicy(CommitVisitor.NONE);
	}

	private void checkoutDetached(Branch remoteTarget, long revision, SyncListener listener) {
		// The stage is saved before any work, so a failure during checkout resumes here.
		state = DetachedState.DETACHED_CHECKOUT;
		this.saveState(state);
		GitConfigFile config = this.context.getConfig();
		config.saveState(branch, this.remoteTarget, revision);
		config.setRequest(spec.getRequest());
		config.save();
		// The checkout always runs under NamePrefix.SVN, with this task's policy and spec.
		DetachedCheckoutTask process = new DetachedCheckoutTask(this.context, NamePrefix.SVN, remoteTarget, revision,
				this.skipCheckout, helper);
		process.setPolicy(policy);
		process.setSpec(spec);
		process.perform(listener);
	}

	private void fetchDetached(SyncListener listener) {
		state = DetachedState.DETACHED_FETCH;
		this.saveState(state);
		NamePrefix branch = this.branch;
		// Done only the first time. It copies the backed-up state into the detached repository,
		// fetches the ref there and saves a state flagged true, flushing the repository both
		// before and after the state is saved.
		if (this.getDetachedRepository().stateStore().find(branch) == null) {
			RefState remoteState = new RefState(this.context, this.branch, this.context.getConfig(), "backup-remote")
					.attach(this.getDetachedRepository());
			BranchSpec spec = remoteState.getSpec();
			RefState newState = new RefState(branch, remoteState.getRef(), spec, remoteState.getRemote(),
					remoteState.getRevision(), true).attach(this.getDetachedRepository());
			RefFetchTask run = new RefFetchTask(this.getDetachedRepository(), remoteState.getRef(), spec,
					branch, this.context.getConfig().getAttributes());
			run.setTracking(this.context.getTracking());
			run.perform(listener);
			this.getDetachedRepository().flush();
			StateStore store = this.getDetachedRepository().stateStore();
			store.save(newState);
			store.flushState(this.getDetachedRepository(), this.getDetachedRepository().getConfigWriter(),
					this.getDetachedRepository().getConfig());
			this.getDetachedRepository().flush();
		}

		this.fetchUntilCaughtUp(listener);
	}

	/**
	 * Loops until the detached repository's latest revision reaches the main repository's latest.
	 * For example, with the main repository at r120 and the detached one at r100, it fetches; if
	 * the main repository has moved to r130 meanwhile, it logs and fetches again.
	 */
	private void fetchUntilCaughtUp(SyncListener listener) {
		StateStore store = this.context.stateStore();
		RefState initialState = store.load(branch);
		SvnSession initialSession = this.context.openSession(initialState);
		store = this.getDetachedRepository().stateStore();
		RefState remoteState = store.load(branch);
		SvnSession remoteSession = this.getDetachedRepository().openSession(remoteState);
		int tries = 0;

		while (true) {
			long initialRevision = initialSession.getLatestRevision();
			long remoteRevision = remoteSession.getLatestRevision();
			if (remoteRevision >= initialRevision) {
				return;
			}

			if (tries > 0) {
				Log.getLogger()
						.info("The detached repository has been cloned to revision " + remoteRevision +
								" but the latest fetched revision of the main repository is now " + initialRevision +
								", run background fetch once again to reach that revision (" + tries +
								" fetches are already performed)");
			}

			state = DetachedState.DETACHED_FETCH;
			this.saveState(state);
			FetchOperation fetch = new FetchOperation(this.getDetachedRepository(), remoteState.getName(),
					helper);
			fetch.setFilter(spec.getFilter());
			FetchRequest request = spec.getRequest();
			if (request.getRevision() != -1L) {
				// A fixed request revision is raised to at least the main repository's latest and
				// written back into the request. A request of 110 against a main repository at 120
				// becomes 120, while 150 stays 150.
				long revision = Math.max(request.getRevision(), initialRevision);
				fetch.setRevision(revision);
				request.setRevision(revision);
			}

			fetch.setRef((RefSpec2) null);
			fetch.setBranch((Branch) null);
			fetch.setVisitor(policy);
			fetch.setProgress(filter);
			if (packThreshold != 0L) {
				fetch.setPackThreshold(packThreshold);
			}

			// Once the detached repository holds a revision above 0, the base revision is set to
			// -1; on an empty one the fetch keeps its default.
			if (remoteRevision > 0L) {
				fetch.setBaseRevision(-1L);
			}

			// Each catch-up fetch allows up to 3 retries.
			fetch.setRetries(RetryCounter.withLimit(3));
			fetch.perform(listener);
			if (packThreshold != 0L) {
				Log.getLogger().info("Packing " + this.repository.getOperationContext().getName() + " for better performance.");
				helper.repack(this.getDetachedRepository(), true, false);
			}

			++tries;
		}
	}

	private void joinDetached(SyncListener listener) {
		// The repositories are caught up again first, because the main repository may have
		// advanced since the fetch stage.
		this.fetchUntilCaughtUp(listener);
		listener.onProgress(1L, 10L);
		state = DetachedState.DETACHED_JOIN;
		this.saveState(state);
		// The detached repository is repacked with both flags set before PostCheckout runs on the
		// main context.
		helper.repack(this.getDetachedRepository(), true, true);
		new PostCheckout(this.context, branch, helper).perform(listener);
	}

	private void saveState(DetachedState state) {
		GitConfigFile config = this.context.getConfig();
		config.setDetachedState(state);
		config.save();
	}

	private void finish() {
		this.clearState();
	}

	private void clearState() {
		GitConfigFile config = this.context.getConfig();
		config.clearState();
		config.save();
	}

	private GitContext getDetachedRepository() {
		// Opened on the first call from the main context's operation directory, then cached in the
		// repository field.
		if (this.repository == null) {
			File dir = this.context.getOperationContext().getDirectory();
			this.repository = this.context.openRepository(dir);
		}

		return this.repository;
	}

}
