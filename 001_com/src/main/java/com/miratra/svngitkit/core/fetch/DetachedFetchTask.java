package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import org.jetbrains.annotations.NotNull;

/**
 * The detached fetch that RepositorySession, UpdateEditor and ExpandWalker create: the members
 * they are compiled against. Its first-commit body is 003 commit.DetachedFetchTask with
 * PostCheckout, written on the 003 GitContext types and on a state store and a join check that
 * exist nowhere (StateStore, RefState, TreeDispatchHandler, JoinConsistencyListener), so it is not
 * built; no job starts a detached fetch, and running one fails.
 */
public class DetachedFetchTask extends BaseEditor {

	/**
	 * Metadata section that keeps the remote as it was before a detached checkout changed it.
	 */
	public static final String BACKUP_REMOTE = "backup-remote";

	private SyncOptions options;

	public DetachedFetchTask(GitSvnRepository context, boolean continueOnly, GitRepositoryWriter helper) {
		super(context);
		// Every constructor starts from the default options, whichever arguments it is given; only
		// setOptions changes them.
		this.options = SyncOptions.createDefault();
	}

	public DetachedFetchTask(GitSvnRepository context, boolean skipCheckout, boolean skipFetch, boolean skipJoin, GitRepositoryWriter helper) {
		super(context);
		this.options = SyncOptions.createDefault();
	}

	public DetachedFetchTask(GitSvnRepository context, Location location, BranchBinding binding, long revision,
	                         boolean skipCheckout, boolean skipFetch, boolean skipJoin, GitRepositoryWriter helper) {
		super(context);
		this.options = SyncOptions.createDefault();
	}

	/**
	 * True when the remote at location was saved to the backup section, which a detached checkout
	 * does once before it changes the remote.
	 */
	public static boolean isBackedUp(GitSvnRepository context, Location location) {
		// The match is on location.toString(), so it must equal the subsection name exactly.
		return context.getMetadata().getSubsections(BACKUP_REMOTE).contains(location.toString());
	}

	@NotNull
	public SyncOptions getOptions() {
		return options;
	}

	/**
	 * The options are replaced outright, not merged with the defaults.
	 */
	public void setOptions(@NotNull SyncOptions options) {
		this.options = options;
	}

	@Override
	protected void finishImpl(CommitOption option) {
		// Finishing always throws, whatever the option. Starting does nothing, so the failure
		// shows up only at finish.
		throw new GitKitException2("Detached fetch is not supported");
	}

	@Override
	protected void beginImpl() {
	}
}
