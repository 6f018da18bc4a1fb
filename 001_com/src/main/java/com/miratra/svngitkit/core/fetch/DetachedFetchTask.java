package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resumable detached fetch of one svn remote. The checkout stage points the remote at a single
 * branch and fetches that branch at one revision, so the working tree is usable at once; the fetch
 * stage clones the whole history of the original remote into a temporary repository beside this
 * one; the join stage copies that history into this repository, moves the mappings and refs over
 * and deletes the temporary repository. The stage reached is kept in the detached section of the
 * repository metadata, so a later run continues where the last one stopped.
 */
public class DetachedFetchTask extends BaseEditor {

	/**
	 * Metadata section that keeps the remote as it was before the checkout stage changed it.
	 */
	public static final String BACKUP_REMOTE = "backup-remote";

	private final boolean continueOnly;
	private final boolean isNewRun;
	private final boolean skipCheckout;
	private final boolean skipFetch;
	private final boolean skipJoin;
	private final GitRepositoryWriter helper;
	private SyncOptions options;
	private Location location;
	private BranchBinding binding;
	private long revision;
	private DetachedState state;
	private GitSvnRepository detachedRepository;

	/**
	 * With continueOnly the unfinished detached fetch is abandoned (its state cleared); otherwise
	 * the started one is continued.
	 */
	public DetachedFetchTask(GitSvnRepository context, boolean continueOnly, GitRepositoryWriter helper) {
		super(context);
		this.continueOnly = continueOnly;
		this.isNewRun = true;
		this.skipCheckout = false;
		this.skipFetch = false;
		this.skipJoin = false;
		this.helper = helper;
		this.options = SyncOptions.createDefault();
	}

	/**
	 * Continues a started detached fetch, skipping the stages whose flag is set.
	 */
	public DetachedFetchTask(GitSvnRepository context, boolean skipCheckout, boolean skipFetch, boolean skipJoin, GitRepositoryWriter helper) {
		super(context);
		this.continueOnly = false;
		this.isNewRun = true;
		this.skipCheckout = skipCheckout;
		this.skipFetch = skipFetch;
		this.skipJoin = skipJoin;
		this.helper = helper;
		this.options = SyncOptions.createDefault();
	}

	/**
	 * Starts a detached fetch of the remote at location, checking binding out at revision (-1 for
	 * the latest fetched one). It fails when another unfinished one has other parameters.
	 */
	public DetachedFetchTask(GitSvnRepository context, Location location, BranchBinding binding, long revision,
	                         boolean skipCheckout, boolean skipFetch, boolean skipJoin, GitRepositoryWriter helper) {
		super(context);
		this.continueOnly = false;
		this.isNewRun = false;
		this.location = location;
		this.binding = binding;
		this.revision = revision;
		this.skipCheckout = skipCheckout;
		this.skipFetch = skipFetch;
		this.skipJoin = skipJoin;
		this.helper = helper;
		this.options = SyncOptions.createDefault();
	}

	/**
	 * True when the remote at location was saved to the backup section, which the checkout stage
	 * does once before it changes the remote.
	 */
	public static boolean isBackedUp(GitSvnRepository context, Location location) {
		return context.getMetadata().getSubsections(BACKUP_REMOTE).contains(location.toString());
	}

	@NotNull
	public SyncOptions getOptions() {
		return options;
	}

	public void setOptions(@NotNull SyncOptions options) {
		this.options = options;
	}

	@Override
	protected void finishImpl(CommitOption option) {
		if (continueOnly) {
			clearState();
		} else {
			restoreState();
			run(option);
		}
	}

	@Override
	protected void beginImpl() {
	}

	private void run(CommitOption option) {
		checkFinished();
		// each stage falls through to the next one
		switch (state) {
			case NOT_STARTED:
			case DETACHED_CHECKOUT:
				Log.requireNonNull(binding);
				checkoutDetached(option);
				// A skipped stage saves no new state, so the next run repeats it.
				if (!skipCheckout) {
					state = DetachedState.DETACHED_FETCH;
					saveState(state);
				}

			case DETACHED_FETCH:
				if (!skipFetch) {
					fetchDetached(option);
					state = DetachedState.DETACHED_JOIN;
					saveState(state);
				}

			case DETACHED_JOIN:
				if (!skipJoin) {
					joinDetached(option);
					state = DetachedState.FINISHED;
					saveState(state);
				}

			default:
				// The state is cleared only when the whole chain finished; skipped stages leave it
				// in place.
				if (state == DetachedState.FINISHED) {
					clearState();
				}
		}
	}

	/**
	 * Nothing is left to fetch when the remote was checked out at r1 or r0 (its minimal revision):
	 * there is no history below it.
	 */
	private void checkFinished() {
		final long minimalRevision = context.getMetadata().getMinimalRevision(location);
		if (minimalRevision != -1 && minimalRevision <= 1) {
			state = DetachedState.FINISHED;
			clearState();
		}
	}

	private void restoreState() {
		final GitConfigFile metadata = context.getMetadata();
		final Location started = metadata.getDetachedRemote();
		final boolean hasUnfinishedTask = started != null;
		if (isNewRun && !hasUnfinishedTask) {
			throw new GitKitException2("Cannot continue detached fetch: it is not started");
		}

		// A new run may go ahead over an unfinished one only when remote, branch and revision all
		// match.
		if (!isNewRun && hasUnfinishedTask) {
			final BranchBinding oldBinding = metadata.getDetachedBranch(started);
			final long oldRevision = metadata.getDetachedRevision();
			if (!Objects.equals(oldBinding, binding) || !Objects.equals(started, location) || oldRevision != revision) {
				throw new GitKitException2("Cannot start detached fetch: you should continue or abort the previous one" +
						(oldBinding != null ? " (" + oldBinding + ", " + (oldRevision == -1 ? "HEAD" : "r" + oldRevision) + ")" : ""));
			}
		}

		if (!hasUnfinishedTask) {
			state = DetachedState.NOT_STARTED;
			Log.requireNonNull(location);
		} else {
			if (location == null) {
				location = started;
			}
			binding = metadata.getDetachedBranch(started);
			revision = metadata.getDetachedRevision();
			state = metadata.getDetachedState();
			// A missing branch or state means the saved metadata is unusable; the run stops
			// instead of guessing.
			if (binding == null || state == null) {
				throw new GitKitException2("Bad detached fetch state format: abort or repair it manually");
			}
			metadata.readDetached(options.getSettings());
		}
	}

	private void checkoutDetached(CommitOption option) {
		// The stage is stored before the work, so a crash leaves a resumable marker.
		state = DetachedState.DETACHED_CHECKOUT;
		saveState(state);
		final GitConfigFile metadata = context.getMetadata();
		metadata.setDetachedHead(location, binding, revision);
		metadata.applyDetached(options.getSettings());
		metadata.save();

		final CheckoutCommand checkout = new CheckoutCommand(context, location, binding, revision, skipCheckout, helper);
		checkout.setHook(options);
		checkout.finish(option);
	}

	private void fetchDetached(CommitOption option) {
		state = DetachedState.DETACHED_FETCH;
		saveState(state);
		final GitSvnRepository detached = getDetachedRepository();
		// The detached repository gets the original remote, as kept in the backup section, once.
		if (detached.getRemoteConfig().findRemote(location) == null) {
			final RemoteInfo original = new RemoteInfo(context, location, context.getMetadata(), BACKUP_REMOTE);
			final DiffEditor create = new DiffEditor(detached, original.getScope(), original.getBranchInfo(), location, context.getSettings());
			create.setUuid(original.getRewriteUuid());
			create.setCreateBranches(true);
			create.finish(option);
			detached.flush();
		}

		fetchUntilCaughtUp(option);
	}

	/**
	 * Fetches into the detached repository until it reaches the latest revision fetched in this
	 * repository, which may keep moving between passes.
	 */
	private void fetchUntilCaughtUp(CommitOption option) {
		final FetchState mainState = context.getFetchState(context.getRemoteConfig().getRemote(location));
		final GitSvnRepository detached = getDetachedRepository();
		final FetchState detachedState = detached.getFetchState(detached.getRemoteConfig().getRemote(location));
		int tries = 0;

		while (true) {
			final long mainRevision = mainState.getLatestFetchedRevision();
			final long detachedRevision = detachedState.getLatestFetchedRevision();
			if (detachedRevision >= mainRevision) {
				return;
			}

			if (tries > 0) {
				Log.getLogger().info("The detached repository has been cloned to revision " + detachedRevision +
						" but the latest fetched revision of the main repository is now " + mainRevision +
						", run background fetch once again to reach that revision (" + tries +
						" fetches are already performed)");
			}

			state = DetachedState.DETACHED_FETCH;
			saveState(state);
			final RepositoryFetcher fetch = new RepositoryFetcher(detached, location, helper);
			fetch.setState(options);
			final ConfigHandle settings = options.getSettings();
			if (settings.getTargetRevision() != -1) {
				// A fixed target revision is raised to at least the main revision, for example 120
				// and 150 give 150.
				settings.setTargetRevision(Math.max(settings.getTargetRevision(), mainRevision));
			}
			// No branch is checked out in the detached repository.
			fetch.setTarget((Ref2) null);
			fetch.setCopier((BranchBinding) null);
			// Once something is fetched, the fetch continues from there.
			if (detachedRevision > 0) {
				fetch.setStopRevision(-1);
			}
			// Each pass allows up to 3 attempts.
			fetch.setRetryPolicy(RetryPolicy.withAttempts(3));
			fetch.finish(option);
			++tries;
		}
	}

	private void joinDetached(CommitOption option) {
		// Caught up once more first, since this repository may have moved since the fetch stage.
		fetchUntilCaughtUp(option);
		option.onRange(1, 10);
		state = DetachedState.DETACHED_JOIN;
		saveState(state);
		helper.setFlags(getDetachedRepository(), true, true);
		join(option);
	}

	// The join: the detached history goes into this repository.

	private void join(CommitOption option) {
		final GitConfigFile metadata = context.getMetadata();
		final BranchBinding detachedBranch = metadata.getDetachedBranch(location);
		final long lastRevision = metadata.getDetachedRevision();
		if (detachedBranch == null) {
			throw new GitKitException2("Cannot read branch name from the detached fetch state");
		}

		final GitSvnRepository detached = getDetachedRepository();
		final RemoteInfo detachedRemote = detached.getRemoteConfig().getRemote(location);
		final BranchBinding branch = detachedRemote.getBranchInfo().findBranch(detachedBranch.getPath());
		if (branch == null) {
			throw new GitKitException2("Cannot find commit for  " + detachedBranch + " revision " + lastRevision);
		}

		Log.getLogger().info("Collecting all git objects in the main repository " + context.getLayout().getRoot());

		// Objects and refs must be in this repository before the mappings are collected and the
		// trees are compared.
		helper.copyBranch(detached, context);
		option.onRange(10, 20);
		checkTreesEqual(detached, lastRevision);
		copyRefs(detached, context);
		option.onRange(17, 20);

		Log.getLogger().info("Joining detached and main histories");

		final DefaultMergeState mappings = collectMappings(detached, branch);
		updateMappings(option, mappings);

		// The replay may rewrite refs, so both repositories are reloaded before logs, mappings and
		// refs are moved.
		context.reopenRepository();
		detached.reopenRepository();
		final BranchBinding refToReplace = metadata.getDetachedBranch(location);

		Log.getLogger().info("Joining unhandled log");
		moveLogs(detached, detachedRemote);

		Log.getLogger().info("Joining revision-commit mappings");
		syncMappings(detached, detachedRemote, mappings);

		Log.getLogger().info("Joining references");
		moveRefs(detached, detachedRemote, refToReplace);

		Log.getLogger().info("Preparing main repository");

		// The remote gets back its original settings (all branches), the backup goes away.
		final RemoteInfo original = new RemoteInfo(context, location, metadata, BACKUP_REMOTE);
		final RemoteConfig remotes = context.getRemoteConfig();
		remotes.removeRemote(metadata, BACKUP_REMOTE, location);
		remotes.addRemote(original);
		remotes.saveConfig(context, context.getGitConfig(), metadata);

		final long detachedRevision = detached.getFetchState(detachedRemote).getLatestFetchedRevision();
		// The detached revision is copied only when it is positive; otherwise this repository
		// keeps its own.
		if (detachedRevision > 0) {
			context.getFetchState(original).storeFetchedRevision(detachedRevision);
		}
		metadata.save();

		Log.getLogger().info("Deleting temporary repository");
		deleteRepository(detached);
		detachedRepository = null;

		option.onRange(20, 20);
		Log.getLogger().info("Joining is complete");
	}

	/**
	 * The commit checked out by the checkout stage and the detached repository's commit for the
	 * same branch and revision must have the same tree (the objects are already copied here).
	 */
	private void checkTreesEqual(GitSvnRepository detached, long lastRevision) {
		final GitConfigFile metadata = context.getMetadata();
		final CommitId headId = metadata.getDetachedCommit();
		final Location remote = metadata.getDetachedRemote();
		final BranchBinding branch = remote == null ? null : metadata.getDetachedBranch(remote);
		Log.check(headId != null && remote != null && branch != null);

		final CommitId detachedId = findDetachedCommit(detached, remote, branch, lastRevision);

		Log.getLogger().info("Checking that joining commits " + headId + " and " + detachedId + " have the same contents");

		final DirectoryEntry headTree = readTree(headId);
		final DirectoryEntry detachedTree = readTree(detachedId);
		final String difference = findFirstDifference(headTree, detachedTree);
		if (difference != null) {
			dumpTree("HEAD", headTree, "");
			dumpTree("Background", detachedTree, "");
			throw new GitKitException2("An error occurred while cloning. Trees of detached head " + headId + " and background clone " + detachedId + " are not equal. Details: " + difference);
		}
	}

	@NotNull
	private CommitId findDetachedCommit(GitSvnRepository detached, Location remote, BranchBinding branch, long lastRevision) {
		final RemoteInfo remoteInfo = detached.getRemoteConfig().findRemote(remote);
		if (remoteInfo == null) {
			throw new GitKitException2("Cannot find remote " + remote + " in the repostiory at " + detached.getLayout().getRoot() + ".\n" +
					"Re-clone the repository from scratch.");
		}
		final CommitId commitId = detached.getFetchState(remoteInfo).getCommitRange(branch.getGitReference()).getHashAt(lastRevision);
		if (commitId == null) {
			throw new GitKitException2("Cannot find revision " + lastRevision + ", branch " + branch.getPath() + " in repository at " + detached.getLayout().getRoot() + ".\n" +
					"Re-clone the repository from scratch.");
		}
		return commitId;
	}

	/**
	 * The top level of the commit's tree, without the generated metadata files.
	 */
	private DirectoryEntry readTree(CommitId commitId) {
		final DirectoryEntry tree = new DirectoryEntry();
		tree.readTreeRecursive(context, context.resolveTreeId(commitId), false);
		tree.removeEntryNamed(".gitignore");
		tree.removeEntryNamed(".gitattributes");
		tree.removeEntryNamed(".gitsvnextmodules");
		tree.removeEntryNamed(".gitsvnattributes");
		return tree;
	}

	@Nullable
	private String findFirstDifference(DirectoryEntry headTree, DirectoryEntry detachedTree) {
		if (headTree.size() != detachedTree.size()) {
			return "Tree sizes are different.";
		}
		final Iterator<TreeNode> headEntries = headTree.iterator();
		final Iterator<TreeNode> detachedEntries = detachedTree.iterator();
		while (headEntries.hasNext() && detachedEntries.hasNext()) {
			final TreeNode headEntry = headEntries.next();
			final TreeNode detachedEntry = detachedEntries.next();
			if (headEntry.getKind() != detachedEntry.getKind()
					|| !headEntry.getName().equals(detachedEntry.getName())
					|| !Objects.equals(headEntry.getObjectId(), detachedEntry.getObjectId())) {
				return describe(headEntry) + " (" + headEntry.getObjectId() + ") is not equal to " + describe(detachedEntry) + " (" + detachedEntry.getObjectId() + ")";
			}
		}
		return null;
	}

	private static String describe(TreeNode entry) {
		return entry.isMissing() ? "<missing>" : entry.getName();
	}

	private void dumpTree(String indent, DirectoryEntry tree, String path) {
		Log.getLogger().info(indent + " " + path + "  " + tree.getObjectId());
		for (TreeNode entry : tree) {
			if (entry instanceof DirectoryEntry) {
				final DirectoryEntry child = (DirectoryEntry) entry;
				child.readTreeRecursive(context, child.getObjectId(), false);
				dumpTree(indent + "  ", child, entry.getName());
			} else {
				Log.getLogger().info(indent + "  " + entry.getName() + " " + entry.getObjectId() + " " + entry.getKind());
			}
		}
	}

	private static void copyRefs(GitSvnRepository source, GitSvnRepository target) {
		// Every ref of the source is applied to the target; moveRefs later drops those that do not
		// belong there.
		for (Ref2 ref : source.listRefs()) {
			final GitRef state = source.resolveRef(ref);
			RefUpdate2.applyRemoteState(target, ref, state);
		}
	}

	/**
	 * Every ref tip of this repository is queued for the replay; a commit mapped to this branch at
	 * some revision is paired with the detached commit of the same revision.
	 */
	private DefaultMergeState collectMappings(GitSvnRepository detached, BranchBinding branch) {
		final DefaultMergeState mappings = new DefaultMergeState();
		for (Ref2 ref : context.listRefs()) {
			mappings.pushPending(context.resolveCommit(ref));
		}

		final String uuid = mainState().getUuid();
		final RevisionRange all = new RevisionRange(0, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.INCLUDING, Long.MAX_VALUE);
		final List<RefTarget> mainEntries = context.getCommitHandler().findEntries(uuid, branch.getGitReference(), all);
		final List<RefTarget> detachedEntries = detached.getCommitHandler().findEntries(uuid, branch.getGitReference(), all);

		final List<CommitId> skipped = new ArrayList<CommitId>();
		for (RefTarget mainEntry : mainEntries) {
			for (RefTarget detachedEntry : detachedEntries) {
				if (detachedEntry.getRevision() == mainEntry.getRevision()) {
					mappings.putForward(mainEntry.getObjectId(), detachedEntry.getObjectId());
					skipped.add(mainEntry.getObjectId());
				}
			}
		}
		// Commits are marked done only after every pair has been added.
		for (CommitId id : skipped) {
			mappings.markProcessed(id);
		}
		return mappings;
	}

	/**
	 * Replays the commits made on top of the checked-out revision onto the detached history. The
	 * run only computes the mappings: the ref writer is not ended and HEAD is kept.
	 */
	private void updateMappings(CommitOption option, DefaultMergeState mappings) {
		final CommitReplay replay = new CommitReplay(context, mappings, helper);
		replay.setNoRefUpdate(true);
		replay.setDeferFlush(true);
		replay.setListener(new TagRewriter(context, helper, null));
		replay.finish(option);
	}

	private void moveLogs(GitSvnRepository detached, RemoteInfo detachedRemote) {
		for (Ref2 ref : detached.listTrackedRefs()) {
			if (detachedRemote.getBranchInfo().findRefSpecForPath(ref) == null) {
				continue;
			}
			final File detachedFile = detached.getLayout().getUnhandledLogFile(detached, ref);
			final File file = context.getLayout().getUnhandledLogFile(context, ref);
			// Without a detached log file, this repository's file for the ref is removed, so no
			// stale log stays behind.
			if (detachedFile == null || !detachedFile.exists() || file == null) {
				if (file != null && file.exists()) {
					file.delete();
				}
			} else {
				FileUtil.mkdirs(file.getParentFile());
				try {
					Files.move(detachedFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					throw GitKitException2.wrap(e);
				}
			}
		}
	}

	private void syncMappings(GitSvnRepository detached, RemoteInfo detachedRemote, DefaultMergeState mappings) {
		final String uuid = mainState().getUuid();
		final RevisionStore mainStore = context.getCommitHandler();
		final RevisionStore detachedStore = detached.getCommitHandler();
		for (Ref2 ref : detached.listTrackedRefs()) {
			if (detachedRemote.getBranchInfo().findRefSpecForPath(ref) == null) {
				continue;
			}

			final RevisionRange first = new RevisionRange(0, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.EXCLUDING, 1);
			final boolean hasMainMappings = mainStore.findEntries(uuid, ref, first).size() > 0;
			final boolean hasDetachedMappings = detachedStore.findEntries(uuid, ref, first).size() > 0;

			if (hasDetachedMappings) {
				final RevisionRange range = new RevisionRange(0, RangeBound.INCLUDING, Long.MAX_VALUE, RangeBound.EXCLUDING, -1);
				final List<RefTarget> mainEntries = mainStore.findEntries(uuid, ref, range);
				final List<RefTarget> detachedEntries = detachedStore.findEntries(uuid, ref, range);

				// The detached mappings are written first, then this repository's ones, each commit
				// replaced by its replayed commit where there is one.
				mainStore.clearRevisions(uuid, ref);
				for (RefTarget entry : detachedEntries) {
					mainStore.storeRevision(uuid, ref, entry.getRevision(), entry.getObjectId());
				}
				for (RefTarget entry : mainEntries) {
					final CommitId mapped = mappings.getForward(entry.getObjectId());
					mainStore.storeRevision(uuid, ref, entry.getRevision(), mapped != null ? mapped : entry.getObjectId());
				}
				detachedStore.clearRevisions(uuid, ref);
			} else if (hasMainMappings) {
				mainStore.clearRevisions(uuid, ref);
			}
		}
	}

	private void moveRefs(GitSvnRepository detached, RemoteInfo detachedRemote, BranchBinding refToReplace) {
		for (Ref2 ref : detached.listRefs()) {
			// Refs outside the layout stay in the detached repository; the joined branch is only
			// deleted there; every other ref is moved to this repository.
			if (detachedRemote.getBranchInfo().findRefSpecForPath(ref) == null) {
				continue;
			}
			if (refToReplace == null || !ref.equals(refToReplace.getGitReference())) {
				RefUpdate2.applyRemoteState(context, ref, detached.resolveRef(ref));
			}
			RefUpdate2.setRef(detached, ref);
		}
		context.reopenRepository();
		detached.reopenRepository();
	}

	private FetchState mainState() {
		return context.getFetchState(context.getRemoteConfig().getRemote(location));
	}

	private void saveState(DetachedState state) {
		final GitConfigFile metadata = context.getMetadata();
		metadata.setDetachedState(state);
		metadata.save();
	}

	private void clearState() {
		final GitConfigFile metadata = context.getMetadata();
		metadata.removeDetached();
		metadata.save();
	}

	private static void deleteRepository(GitSvnRepository repository) {
		final File root = repository.getLayout().getRoot();
		// Closed before the directory is removed, so no file stays open during the delete.
		repository.close();
		FileUtil.deleteRecursively(root);
	}

	private GitSvnRepository getDetachedRepository() {
		// Opened lazily once and reused by every stage.
		if (detachedRepository == null) {
			final File dir = context.getLayout().getDetachedRepositoryDir();
			FileUtil.mkdirs(dir);
			detachedRepository = context.openSubmodule(dir);
		}
		return detachedRepository;
	}
}
