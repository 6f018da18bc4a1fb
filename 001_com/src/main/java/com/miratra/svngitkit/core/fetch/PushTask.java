/*
 * Pushes the Git commits of one branch into the Subversion repository that branch is bound to,
 * turning each commit into a revision where one is produced, and can then bring local history back
 * in line with what the server stored. pushChanges collects the branch's commits and then calls
 * pushAllCommits. pushAllCommits creates the target branch first when a switch is pending, then
 * calls pushNextCommit once per commit. Each step returns a new CommitSelection holding the
 * commits still to push, the last pushed commit, the current revision offset and the revision just
 * created. With rebasing on, each push is followed by a fetch of the new revision and, when
 * needed, a replay or rebase of local work onto the fetched commit. The fields are mutable task
 * state: the first applyCommit moves targetBranch into sourceBranch, so later commits go to that
 * branch.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.FlaggedException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.error.WrapperException;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.CommitHistory;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.MergeInfo;
import com.miratra.svngitkit.core.internal.MergeInfoCalculator;
import com.miratra.svngitkit.core.internal.Metadata;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.TemplateExpander;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.autoprops.PropertyProvider;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;
import com.miratra.svngitkit.core.internal.eol2.StringEscaper;
import com.miratra.svngitkit.core.internal.push.CommitList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PushTask extends BaseEditor {
	/**
	 * Shared with RepositoryFetcher, CommitReplay, TagRewriter and RefUpdate2 calls, so every step
	 * of the push works through the same instance.
	 */
	private final GitRepositoryWriter rebaser;
	private Ref2 branch;

	// Where push from
	private FetchState repository;
	/**
	 * Binding that commits are sent to. It is set by collectCommits, and the first applyCommit
	 * that runs while targetBranch is set replaces it with targetBranch.
	 */
	private BranchBinding sourceBranch;
	private boolean skipConflicts;
	private boolean historyLoaded;
	private RevisionImportListener pushListener;

	// Where push to
	private BranchBinding targetBranch;
	private boolean allowNew;
	private String commitMessage;
	private boolean pendingBranchSwitch;
	private boolean replaceExisting;
	private boolean preserveMerges;
	private Location remoteId;
	private boolean remoteFetched;
	private Collection<Ref2> excludedBranches;
	/**
	 * beginImpl requires this to stay 0 unless trackCommits is on. It is passed into every
	 * CommitSelection as its commit count.
	 */
	private int limit;
	private PropertyProvider ignoreMode;
	private boolean allowEmptyCommits;
	private IdentityResolver mergeStrategy;
	private boolean rebaseEnabled;
	private boolean syncEnabled;
	private boolean verbose;
	private CommitList conflictSink;
	private boolean trackCommits;
	private boolean forceOverwrite;
	/**
	 * Maps each original commit id to what it currently stands for. It starts as identity, becomes
	 * zero when pushing the commit created no revision, and is moved forward by remapAll after a
	 * replay.
	 */
	private final Map<CommitId, CommitId> commitMapping;
	/**
	 * Original ids, taken from commitMapping keys, of commits whose push produced a new revision.
	 */
	private final Set<CommitId> rewrittenCommits;

	public PushTask(
			@NotNull GitSvnRepository context,
			@NotNull GitRepositoryWriter rebaser) {
		super(context);
		this.rebaser = rebaser;
		commitMapping = new HashMap<CommitId, CommitId>();
		rewrittenCommits = new HashSet<CommitId>();
	}

	@Override
	public void finishImpl(@NotNull CommitOption opts) {
		// The selection's startCommit and offset go to the listener. With rebasing on, these are
		// the last fetched head and its revision rather than the last local commit.
		CommitSelection selection = pushChanges(opts);

		if (pushListener != null) {
			CommitId commitId = CommitId.ofNonZero(selection.startCommit.getId());

			pushListener.onRevisionImported(
					repository.getLocation(), branch,
					commitId, 0, true, sourceBranch, selection.offset, false, false);
		}
	}

	@Override
	protected void beginImpl() {
		// Configuration preconditions checked before the push starts; each failing check goes
		// through Log.
		Log.requireNonNull(branch);

		if (pendingBranchSwitch) {
			Log.requireNonNull(targetBranch);
		}

		Log.requireNonNull(rebaser);
		// Without commit tracking, the only accepted limit is 0.
		if (!trackCommits) {
			Log.requireIntsEqual(0, limit);
		}

		// Merge info is only computed when commit tracking is on as well.
		if (preserveMerges) {
			Log.require(trackCommits);
		}
	}

	@Override
	protected void init() {
		// Resets defaults. branch, trackCommits and excludedBranches are not touched here, so they
		// keep the Java default or whatever a setter stored.
		setSkipConflicts(true);
		setHistoryLoaded(false);
		setTargetBranch((BranchBinding) null);
		setAllowNew(false);
		setPushListener((RevisionImportListener) null);
		setPendingBranchSwitch(false);
		setReplaceExisting(false);
		setPreserveMerges(false);
		setRemoteId((Location) null);
		setRemoteFetched(false);
		setLimit(0);
		setIgnoreMode(PropertyProvider.PASSTHROUGH);
		setAllowEmptyCommits(true);
		setMergeStrategy(IdentityResolver.DEFAULT);
		setRebaseEnabled(true);
		setSyncEnabled(true);
		setCommitMessage((String) null);
		setVerbose(true);
		setConflictSink((CommitList) null);
		setForceOverwrite(true);
	}

	public void setBranch(Ref2 value) {
		branch = value;
	}

	public void setSkipConflicts(boolean value) {
		skipConflicts = value;
	}

	public void setRebaseEnabled(boolean value) {
		rebaseEnabled = value;
	}

	public boolean getRebaseEnabled() {
		return rebaseEnabled;
	}

	public void setTargetBranch(BranchBinding value) {
		targetBranch = value;
	}

	public void setHistoryLoaded(boolean value) {
		historyLoaded = value;
	}

	public void setAllowNew(boolean value) {
		allowNew = value;
	}

	public void setPushListener(RevisionImportListener value) {
		pushListener = value;
	}

	public void setPendingBranchSwitch(boolean value) {
		pendingBranchSwitch = value;
	}

	public void setReplaceExisting(boolean value) {
		replaceExisting = value;
	}

	public void setTrackCommits(boolean value) {
		trackCommits = value;
	}

	public void setPreserveMerges(boolean value) {
		preserveMerges = value;
	}

	public void setRemoteId(Location value) {
		remoteId = value;
	}

	public void setRemoteFetched(boolean value) {
		remoteFetched = value;
	}

	public void setExcludedBranches(Collection<Ref2> value) {
		excludedBranches = value;
	}

	public void setLimit(int value) {
		limit = value;
	}

	public void setAllowEmptyCommits(boolean value) {
		allowEmptyCommits = value;
	}

	public void setMergeStrategy(IdentityResolver value) {
		mergeStrategy = value;
	}

	public void setIgnoreMode(PropertyProvider value) {
		ignoreMode = value;
	}

	public void setSyncEnabled(boolean value) {
		syncEnabled = value;
	}

	public void setCommitMessage(String value) {
		commitMessage = value;
	}

	public void setVerbose(boolean value) {
		verbose = value;
	}

	public void setConflictSink(@Nullable CommitList value) {
		conflictSink = value;
	}

	public void setForceOverwrite(boolean value) {
		forceOverwrite = value;
	}

	@Nullable
	public CommitList getConflictSink() {
		return conflictSink;
	}

	public Map<CommitId, CommitId> getCommitMapping() {
		return commitMapping;
	}

	public Set<CommitId> getRewrittenCommits() {
		return rewrittenCommits;
	}

	@NotNull
	@SneakyThrows
	private CommitSelection pushChanges(@NotNull CommitOption opts) {
		// HEAD is resolved before anything else runs, so rebaseIfRequired can return to the ref
		// that was checked out when the push began.
		GitRef orgBranch = context.resolveRef(Ref2.head);

		// rebaser.end is called up front only for non-bare repositories and only when
		// historyLoaded is false.
		if (!historyLoaded && !context.isBare()) {
			initRebase();
		}

		// Commit ids are recorded before any push, so commitMapping has one identity entry per
		// collected commit for the later lookups in markRewrittenCommit and resetMappedCommit.
		CommitSelection selection = collectCommits(branch);

		recordCommitMapping(selection);

		// A snapshot repository is rejected only after collectCommits, because `repository` is not
		// set until then.
		if (context.isSnapshot(repository.getLocation())) {
			throw new GitKitException2("The repository is \"snapshot\", unable to push");
		}

		// The UUID check is skipped when remoteFetched is set.
		if (!remoteFetched) {
			unlockRepository();
		}
		try {
			// On success HEAD is restored after all commits are pushed. A GitKitException2 also
			// restores it before propagating. A WrapperException propagates without the restore.
			selection = pushAllCommits(selection, opts);
			rebaseIfRequired(orgBranch);
			return selection;
		} catch (WrapperException e) {
			throw e;
		} catch (GitKitException2 e) {
			rebaseIfRequired(orgBranch);
			throw e;
		}
	}

	private void rebaseIfRequired(@NotNull GitRef orgBranch) throws GitKitException2 {
		// Only a ref that holds a branch name is restored. A detached HEAD is left as the push
		// left it.
		if (getRebaseEnabled() && orgBranch.holdsBranchName()) {
			startRebase(orgBranch);
		}
	}

	@NotNull
	private CommitSelection collectCommits(@NotNull Ref2 branch) {
		// The iterator is drained into a list. A null entry ends collection early, so the list
		// holds only the commits seen before it.
		final CommitHistory history = context.loadHistory(branch);
		final List<RevCommit> commits = new ArrayList<RevCommit>();
		final EntryIterator<RevCommit> svnNodes = history.iterate();
		long contextOffset;

		while (svnNodes.hasNext()) {
			RevCommit next = svnNodes.next();

			if (next == null) {
				break;
			}

			commits.add(next);
		}

		RevCommit lastGitCommit;
		// When no commit in the history has Subversion metadata, the remote must come from
		// remoteId and the push starts at the remote's latest revision. Otherwise the remote,
		// branch and starting revision come from the history's head commit.
		if (history.hasNoHeadCommit()) {
			lastGitCommit = null;
			Log.requireNonNullWithMessage(remoteId, "All history consists of local commits, don't know remoteId and branch where to send commits.");
			resolveRemoteBranch();
			contextOffset = repository.getLatestRevision();
		} else {
			lastGitCommit = history.getHeadCommit();
			// repository and sourceBranch must still be null here, so collectCommits runs at most
			// once per configured task.
			Log.requireNull(repository);
			Log.requireNull(sourceBranch);
			updateRemoteState(history, commits.size() != 0);
			contextOffset = history.getRevisionNumber();
		}

		// startCommit and endCommit both begin at the head commit, which is null for fully local
		// history. Revision -1 means nothing has been created yet.
		return new CommitSelection(commits, limit, lastGitCommit, lastGitCommit, contextOffset, false, -1, createReporter());
	}

	private void unlockRepository() throws GitKitException2 {
		repository.verifyUuid();
	}

	private void startRebase(@NotNull GitRef ref) throws GitKitException2 {
		try {
			// Commits the tree for the saved ref, then points HEAD back at it. IOException is
			// rethrown wrapped as GitKitException2.
			rebaser.commitTree(context, ref, true);
			RefUpdate2.applyRemoteState(context, Ref2.head, ref);
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private void initRebase() {
		rebaser.end(context);
	}

	private void resolveRemoteBranch() {
		RemoteInfo remoteInfo = context.getRemoteConfig().lookup(remoteId);
		// sourceBranch is cleared, so buildDefaultMessage omits the source part when the branch is
		// created from purely local history.
		repository = context.getFetchState(remoteInfo);
		sourceBranch = null;
	}

	private void updateRemoteState(@NotNull CommitHistory history, boolean hasCommits) {
		RemoteInfo remote = history.requireRemote();
		repository = context.getFetchState(remote);
		sourceBranch = Log.requireNonNull(history.getBranch());

		// A different target with no commits to push becomes a pending branch switch. A target
		// equal to the source is dropped, together with the pending switch, unless replaceExisting
		// asks to recreate it. A different target while commits exist leaves both fields as they
		// were.
		if (targetBranch != null && !sourceBranch.equals(targetBranch) && !hasCommits) {
			pendingBranchSwitch = true;
		} else if (sourceBranch.equals(targetBranch)) {
			if (!replaceExisting) {
				targetBranch = null;
				pendingBranchSwitch = false;
			}
		}
	}

	@NotNull
	protected CommitSelection pushAllCommits(@NotNull CommitSelection selection,
											 @NotNull CommitOption opts) throws GitKitException2 {
		// The branch-creation commit is made only when a switch is pending and a head commit
		// exists to branch from.
		if (isBranchSwitchPending() && selection.startCommit != null) {
			selection = createBranchCommit(selection, opts);
		}

		while (selection.hasMoreCommits()) {
			selection = pushNextCommit(selection, opts);
		}
		// After the last push, local work is synced onto the final start commit, and the
		// selection's commit list is rebuilt from the branch as it now stands.
		if (getRebaseEnabled()) {
			CommitId currentMergeBase = CommitId.ofNonZero(selection.startCommit);
			syncHistory(selection.endCommit, selection.commits, selection.context, currentMergeBase, false);
			List<RevCommit> commitList = listBranchCommits(context, branch);

			selection = new CommitSelection(
					commitList,
					limit,
					selection.startCommit,
					selection.endCommit,
					selection.offset,
					false,
					selection.limit,
					selection.context
			);
		}
		return selection;
	}

	@NotNull
	private CommitSelection pushNextCommit(@NotNull CommitSelection selection, @NotNull CommitOption opts) throws GitKitException2 {
		// opts.onEnd() is called before each commit, the same way createBranchCommit calls it
		// before the branch commit.
		opts.onEnd();
		// Commits are taken from the end of the list; applySelectedCommit returns a list one
		// element shorter.
		RevCommit commit = selection.getLastCommit();

		String msg = describeCommit(commit);

		CommitSelection newSelection = applySelectedCommit(selection, commit, msg, opts);

		if (getRebaseEnabled()) {
			newSelection = completePush(newSelection, true);
		} else {
			// A revision of -1 means the commit produced no revision, so no metadata is written
			// for it.
			if (newSelection.limit != -1) {
				// Without rebasing, the local commit itself is tagged with the new revision's
				// location and number, and the fetch state's revision is advanced to match.
				CommitId commitId = CommitId.of(commit);
				String repositoryPath = sourceBranch.getSvnPattern();
				RepositoryLocation location = repository.getSvnUrl().resolve(repositoryPath, false);
				Metadata metadata = new Metadata(location, newSelection.limit, repository.getPath());
				context.getCommitHandler().put(commitId, metadata);

				context.getCommitHandler().storeRevision(repository.getPath(), sourceBranch.getGitReference(), newSelection.limit, commitId);
				repository.setRevision(newSelection.limit);
			}

			// Example: offset 100 and a push that creates r105 gives offset 105 for the next
			// commit. A push returning -1 keeps offset 100.
			newSelection = new CommitSelection(
					newSelection.commits,
					newSelection.commitCount,
					commit,
					commit,
					newSelection.limit == -1 ? newSelection.offset : newSelection.limit,
					false,
					newSelection.limit,
					newSelection.context
			);
		}
		return newSelection;
	}

	@NotNull
	private CommitSelection applySelectedCommit(@NotNull CommitSelection selection,
												@NotNull RevCommit currGitCommit,
												@NotNull String msg,
												@NotNull CommitOption opts) throws FlaggedException {
		// Tree ids, not commit ids, are compared, so the change sent is the difference between the
		// previous pushed tree and this commit's tree. A null endCommit gives a null old id.
		CommitId oldCommitId = toTreeId(selection.endCommit);
		CommitId newCommitId = toTreeId(currGitCommit);

		if (preserveMerges && hasMultipleParents(currGitCommit)) {
			checkMergeCommit(currGitCommit);
		}

		MergeInfo commitInfo = createCommitInfo(currGitCommit);
		try {
			// Called before the last element is dropped, so markRewrittenCommit and
			// resetMappedCommit still find the current commit at the end of selection.commits.
			long newRevision = applyCommit(oldCommitId, newCommitId, opts, msg, selection.offset, commitInfo);
			if (newRevision != -1) {
				markRewrittenCommit(selection);
			} else {
				resetMappedCommit(selection);
			}
			// The reversed flag is true whenever merge info was computed, which happens on every
			// commit when preserveMerges is on. needsCommit then always asks for a sync.
			return new CommitSelection(
					selection.commits.subList(0, selection.commits.size() - 1),
					limit,
					selection.startCommit,
					currGitCommit,
					selection.offset,
					commitInfo != null,
					newRevision,
					selection.context
			);
		} catch (FlaggedException e) {
			// Before a FlaggedException propagates, work already pushed is synced back onto the
			// start commit, so local history reflects what reached the server.
			if (getRebaseEnabled()) {
				CommitId mergeBase = CommitId.ofNonZero(selection.startCommit);

				if (selection.endCommit != null) {
					syncHistory(selection.endCommit, selection.commits, selection.context, mergeBase, false);
				}
				listBranchCommits(context, branch);
			}
			throw e;
		}
	}

	@SneakyThrows
	private void checkMergeCommit(@NotNull RevCommit currGitCommit) {
		// Without a conflict sink, no fetched-commit list exists to check against, so the merge is
		// allowed.
		CommitList list = getConflictSink();

		if (list == null) {
			return;
		}

		List<RevCommit> operations = list.getCommits();
		// A merge commit is refused if any commit fetched during this push is reachable from it,
		// including the merge itself.
		if (operations.size() > 0 && isInHistory(currGitCommit, operations)) {
			throw new GitKitException2(
					"Unable to send merge commit " + currGitCommit.getName() + " to the " + "SVN repository. While sending we've fetched commits that were done by someone else: "
							+ list + ". Please review fetched changes and retry.");
		}
	}

	@SneakyThrows
	private boolean isInHistory(@NotNull RevCommit currGitCommit, @NotNull List<RevCommit> commits) {
		// Walks every ancestor of the merge with no filter and stops at the first match. With no
		// match, the whole reachable history is walked; the walk is disposed either way.
		RevWalk revWalk = new RevWalk(context.getRepository());
		try {
			revWalk.reset();
			RevCommit revMergeCommit = revWalk.lookupCommit(currGitCommit.getId());
			revWalk.markStart(revMergeCommit);
			revWalk.setRevFilter(RevFilter.ALL);
			for (RevCommit revCommit : revWalk) {
				if (commits.contains(revCommit)) {
					return true;
				}
			}
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		} finally {
			revWalk.dispose();
		}
		return false;
	}

	@Nullable
	private CommitId toTreeId(@Nullable RevCommit commit) {
		return commit != null ? CommitId.ofNonZero(commit.getTree()) : null;
	}

	@NotNull
	private String describeCommit(@NotNull RevCommit commit) {
		return StringEscaper.stripTrailingNewline(CommitBuilders.getCommitMessage(commit));
	}

	private boolean isBranchSwitchPending() {
		// Depends on beginImpl's check that targetBranch is non-null whenever pendingBranchSwitch
		// is set, because isBranchMismatch dereferences it.
		return pendingBranchSwitch && isBranchMismatch();
	}

	@Nullable
	private MergeInfo createCommitInfo(@NotNull RevCommit currGitCommit) {
		if (!preserveMerges) {
			return null;
		} else {
			// `verbose` decides whether the calculator includes parents.
			MergeInfoCalculator calculator = new MergeInfoCalculator(context, repository, sourceBranch, CommitId.ofNonZero(currGitCommit));
			calculator.setIncludeParents(verbose);
			return calculator.calculate();
		}
	}

	private boolean isBranchMismatch() {
		return !targetBranch.equals(sourceBranch) || replaceExisting;
	}

	@NotNull
	private CommitSelection createBranchCommit(@NotNull CommitSelection selection,
											   @NotNull CommitOption opts) throws GitKitException2 {
		// The branch is created by an applyCommit with zero old and new ids, so no tree change is
		// sent, only the branch copy and its message. It must produce a revision or the push
		// stops.
		opts.onEnd();

		// The message is built before applyCommit, while targetBranch and the original
		// sourceBranch are still set.
		String firstCommitMessage = getCommitMessage(selection.offset);
		long targetRevision = applyCommit(CommitId.zero(), CommitId.zero(), opts, firstCommitMessage, selection.offset, null);

		Log.requireTrue(targetRevision != -1, "Unable to create a the branch in separate commit");

		CommitSelection finishedSelection = new CommitSelection(
				selection.commits,
				limit,
				selection.startCommit,
				selection.startCommit,
				selection.offset,
				false,
				targetRevision,
				selection.context
		);

		if (getRebaseEnabled()) {
			// The flag passed as false means completeCommit never syncs history after the
			// branch-creation commit.
			finishedSelection = completePush(finishedSelection, false);
		} else {
			repository.setRevision(finishedSelection.limit);

			// applyCommit has already replaced sourceBranch with the old target, so this stores
			// the new revision against the new branch's ref, and only when that ref resolves to a
			// commit.
			Ref2 sourceRef = sourceBranch.getGitReference();
			CommitId lastCommit = context.findCommitId(sourceRef);
			if (lastCommit != null) {
				context.getCommitHandler().storeRevision(repository.getPath(), sourceRef, targetRevision, lastCommit);
			}
		}
		return finishedSelection;
	}

	@NotNull
	private String getCommitMessage(long svnRev) {
		if (commitMessage != null) {
			return commitMessage;
		} else {
			return buildDefaultMessage(svnRev);
		}
	}

	@NotNull
	private String buildDefaultMessage(long svnRev) {
		// A non-null template is expanded with action words, the target path and, when known, the
		// source path and revision. Otherwise a fixed message is built.
		String template = PushOperation.getRemoteName();
		if (template != null) {
			Map<String, String> expand = new HashMap<String, String>();
			expand.put("action", "create");
			expand.put("actiond", "created");
			expand.put("Action", "Create");
			expand.put("Actiond", "Created");

			expand.put("target", "/" + targetBranch.getSvnPattern());
			if (sourceBranch != null) {
				expand.put("source", "/" + sourceBranch.getSvnPattern());
				if (svnRev != -1) {
					expand.put("sourceRevision", String.valueOf(svnRev));
				}
			}

			return TemplateExpander.expand(template, expand);
		} else {
			// Example: target pattern branches/feature, source trunk, revision 100 gives "Created
			// branch /branches/feature from /trunk:100". replaceExisting changes the start to
			// "Created or replaced". A revision of -1 drops ":100", and a null source drops the
			// whole "from" part.
			StringBuilder sb = new StringBuilder();
			if (replaceExisting) {
				sb.append("Created or replaced");
			} else {
				sb.append("Created");
			}
			sb.append(" branch /");
			sb.append(targetBranch.getSvnPattern());

			if (sourceBranch != null) {
				sb.append(" from /").append(sourceBranch.getSvnPattern());
				if (svnRev != -1) {
					sb.append(':').append(svnRev);
				}
			}
			return sb.toString();
		}
	}

	@NotNull
	private CommitSelection completePush(@NotNull CommitSelection old, boolean replace) throws GitKitException2 {
		// Fetching first makes fetched.startCommit the server's head for the branch and
		// fetched.offset its revision. Both conflict marking and completeCommit compare against
		// that head.
		CommitSelection fetchedSelection = fetchLatest(old);
		if (hasConflictSink()) {
			markRemoteCommits(old, fetchedSelection);
		}
		return completeCommit(old, fetchedSelection, replace);
	}

	private boolean hasConflictSink() {
		return getConflictSink() != null;
	}

	private void markRemoteCommits(@NotNull CommitSelection old,
								   @NotNull CommitSelection fetched) {
		// old.startCommit is the head before this push and fetched.startCommit is the head after
		// it. Nothing is marked when there is no new head or the head has not moved.
		RevCommit oldEnd = old.startCommit;
		RevCommit newEnd = fetched.startCommit;
		long createdRevisionId = fetched.limit;

		if (newEnd == null) {
			return;
		}

		if (oldEnd != null && oldEnd.getId().equals(newEnd.getId())) {
			return;
		}

		markNewerCommits(oldEnd, newEnd, createdRevisionId);
	}

	private void markNewerCommits(@Nullable RevCommit oldEnd, @NotNull RevCommit newEnd, long createdRevisionId) {
		RevWalk walk = new RevWalk(context.getRepository());

		try {
			// Walks back from the new head until the old head. Any commit carrying metadata for a
			// revision other than the one this push created was made by someone else and goes to
			// the conflict sink.
			EntryIterator<RevCommit> fetched = CommitBuilders.commitIterator(walk, newEnd);

			while (fetched.hasNext()) {
				RevCommit revCommit = fetched.next();

				if (revCommit == null) {
					break;
				} else if (oldEnd != null && oldEnd.getId().equals(revCommit.getId())) {
					break;
				}

				Metadata svnMetadata = context.getCommitHandler().get(CommitId.of(revCommit));

				if (svnMetadata != null && svnMetadata.getRevision() != createdRevisionId) {
					addConflictCommit(revCommit);
				}
			}
		} finally {
			walk.dispose();
		}
	}

	private void addConflictCommit(@NotNull RevCommit fetchedCommit) {
		CommitList list = getConflictSink();
		if (list != null) {
			list.addCommit(fetchedCommit);
		}
	}

	@NotNull
	private CommitSelection completeCommit(@NotNull CommitSelection old, @NotNull CommitSelection fetched, boolean safe) {
		// A sync happens only when needsCommit finds the fetched commit is not a plain replacement
		// of the pushed one and the caller's flag allows it. Local work is then replayed or
		// rebased onto the fetched head, and the commits still to push are re-read from the
		// branch.
		if (needsCommit(old, fetched) && safe) {
			CommitId mergeBase = CommitId.of(fetched.startCommit.getId());
			syncHistory(fetched.endCommit, fetched.commits, fetched.context, mergeBase, !fetched.hasLimit());

			// Remmeber current commits
			List<RevCommit> fetchedCommits = listBranchCommits(context, branch);

			return new CommitSelection(
					fetchedCommits,
					limit,
					fetched.startCommit,
					fetched.startCommit,
					fetched.offset,
					false,
					fetched.limit,
					createReporter()
			);
		} else {
			// With no sync, the remaining commits stay as they were and only the head and revision
			// move to the fetched values.
			List<RevCommit> updatedCommits = fetched.commits;
			return new CommitSelection(
					updatedCommits,
					limit,
					fetched.startCommit,
					fetched.endCommit,
					fetched.offset,
					false,
					fetched.limit,
					fetched.context
			);
		}
	}

	@NotNull
	private DefaultMergeState createReporter() {
		return new RecordingMergeState(context);
	}

	private boolean needsCommit(@NotNull CommitSelection old, @NotNull CommitSelection fetched) {
		final RevCommit[] oldParents = getParentsOrEmpty(old.endCommit);
		RevCommit oldStart = old.startCommit;

		// The base is the start commit, or the pushed commit's only parent when there is no start
		// commit.
		final ObjectId oldRootCommitId = pickBaseId(oldParents, oldStart);

		if (fetched.reversed) {
			return true;
		}

		if(!fetched.hasLimit()) {
			return true;
		}

		final RevCommit[] oldFetchedParents = getParentsOrEmpty(fetched.startCommit);

		// Root commits
		if (oldParents.length == 0 && oldFetchedParents.length == 0) {
			return false;
		}

		final boolean isFirst = oldParents.length == 1 && oldFetchedParents.length == 1;
		// The fetched head can stand in for the pushed commit only if both have one parent, the
		// fetched head's parent is the base, both trees match, and the next commit to push is not
		// a merge. Any other case asks for a sync.
		final boolean hasSameTree = fetched.endCommit.getTree().equals(fetched.startCommit.getTree());
		boolean hasMergeMore = false;
		if (fetched.hasMoreCommits()) {
			hasMergeMore = hasMultipleParents(fetched.getLastCommit());
		}

		if (isFirst && oldFetchedParents[0].equals(oldRootCommitId) && hasSameTree && !hasMergeMore) {
			return false;
		}

		return true;
	}

	@Nullable
	private ObjectId pickBaseId(@NotNull RevCommit[] oldParents, RevCommit oldStart) {
		if (oldStart != null) {
			return oldStart;
		} else {
			return oldParents.length == 1 ? oldParents[0] : null;
		}
	}

	@SneakyThrows
	private void commitRebaseState(@Nullable RevCommit currGitCommit, @NotNull CommitId latestRev) {
		CommitId mergeBaseId = currGitCommit == null ? null : CommitId.ofNonZero(currGitCommit);

		try {
			// If the branch is not HEAD, its tree is committed first. When HEAD already points at
			// latestRev, the method returns early and leaves the branch ref as it is.
			rebaser.end(context);
			if (this.branch != Ref2.head) {
				CommitId branchId = context.getCommitId(this.branch);
				rebaser.commitTree(context, new GitRef(branchId), true);
			}
			if (context.getCommitId(Ref2.head).equals(latestRev)) {
				return;
			}

			rebaser.applyChanges(context, null, mergeBaseId, latestRev);
		} catch (SyncException se) {
			abortRebase();
			throw se;
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}

		// Compared by reference against Ref2.head. A non-HEAD branch is moved to where HEAD ended
		// up after the changes were applied.
		if (this.branch != Ref2.head) {
			RefUpdate2.setRefKeepLog(context, this.branch, context.getCommitId(Ref2.head), false);
		}
	}

	private void abortRebase() {
		try {
			rebaser.begin(context);
		} catch (IOException e) {
			Log.getLogger().error("Unable to abort rebase", e);
		}
	}

	private void syncHistory(@NotNull RevCommit fetchedBase,
							 List<RevCommit> fetchedCommits,
							 @NotNull CommitMap fetchedMap,
							 @Nullable CommitId returnTo,
							 boolean limit) {

		// A null target or disabled sync makes the whole step a no-op.
		if (returnTo == null || !syncEnabled) {
			return;
		}

		// With commit tracking, commits are replayed through a CommitMap. Otherwise the working
		// branch is rebased onto the new revision's commit.
		if (trackCommits) {
			replayCommits(returnTo, fetchedCommits, fetchedMap);
		} else {
			commitRebaseState(fetchedBase, returnTo);
		}
	}

	@SneakyThrows
	private void replayCommits(@NotNull CommitId returnTo,
							   List<RevCommit> fetchedCommits,
							   CommitMap fetchedMap) {
		if (fetchedCommits.size() != 0) {
			// The last listed commit is where replay starts. A root commit is mapped backward to
			// the fetched commit, while any other commit has its first parent mapped forward to
			// it.
			RevCommit lastCommit = fetchedCommits.get(fetchedCommits.size() - 1);
			if (lastCommit.getParentCount() == 0) {
				CommitId sourceId = CommitId.of(lastCommit);
				fetchedMap.putBackward(sourceId, returnTo);
				fetchedMap.markProcessed(sourceId);
			} else {
				RevCommit first = getParentsOrEmpty(lastCommit)[0];
				CommitId sourceId = CommitId.ofNonZero(first);

				fetchedMap.putForward(sourceId, returnTo);
				fetchedMap.markProcessed(sourceId);
			}
		}

		// Each ref whose commit has no forward mapping is queued for replay. Refs that are already
		// mapped are marked done, so the replay does not rewrite them.
		for (Ref2 ref : context.listRefs()) {
			CommitId refId = context.getCommitId(ref);

			if (fetchedMap.getForward(refId) == null) {
				fetchedMap.pushPending(refId);
			} else {
				fetchedMap.markProcessed(refId);
			}
		}

		CommitReplay replay = new CommitReplay(context, fetchedMap, rebaser);
		replay.setDeferFlush(true);
		replay.setListener(new TagRewriter(context, rebaser, excludedBranches));
		replay.finish(CommitOption.NOOP);

		CommitMap replayMap = replay.getCommitMap();
		// A map still interrupted after replay means the fetched commits conflicted with local ones.
		if (replayMap.isInterrupted()) {
			throw new GitKitException2("The received commits conflict with local commits, resolve conflicts manually or abort");
		}

		// The mapping is updated only after a replay that was not interrupted, so commitMapping
		// points at the replayed commits.
		remapAll(fetchedMap);


		if (fetchedCommits.size() == 0) {
			// With nothing to replay, the branch is moved straight to the fetched commit.
			RefUpdate2.applyWithCallback(context, branch, new GitRef(returnTo), rebaser);
		}
	}

	@NotNull
	private CommitSelection fetchLatest(@NotNull CommitSelection selection) throws GitKitException2 {
		// The just-pushed commit is fetched back first, so the source ref then points at the
		// server's version and carries metadata, which resolveRemoteHead requires.
		writeCommitMetadata(selection.endCommit, selection.limit);
		return resolveRemoteHead(selection);
	}

	@NotNull
	private CommitSelection resolveRemoteHead(@NotNull CommitSelection selection) throws GitKitException2 {
		Ref2 sourceRef = this.sourceBranch.getGitReference();
		CommitId commitId = context.getCommitId(sourceRef);
		Metadata svnMetadata = context.getCommitHandler().get(commitId);

		if (svnMetadata == null) {
			throw new GitKitException2("Unexpected situation: the commit being fetched (" + commitId + ", branch: " + sourceRef + ") is without metadata");
		}

		// The fetched revision becomes the new offset, and the fetched commit becomes the new
		// start commit.
		long fetchedRevision = svnMetadata.getRevision();
		RevCommit fetchedCommit = context.getCommit(commitId);

		CommitId localLastHead = CommitId.of(selection.endCommit);

		// When tracking, a pushed commit that is neither the previous start nor the fetched commit
		// itself is mapped forward to the fetched commit, so a later replay treats it as already
		// handled.
		if (!localLastHead.equals(CommitId.ofNonZero(selection.startCommit)) && !localLastHead.equals(commitId) && trackCommits) {
			selection.context.putForward(localLastHead, commitId);
			selection.context.markProcessed(localLastHead);
		}

		return new CommitSelection(
				selection.commits,
				limit,
				fetchedCommit,
				selection.endCommit,
				fetchedRevision,
				selection.reversed,
				selection.limit,
				selection.context
		);
	}

	private void writeCommitMetadata(@NotNull RevCommit curentGitCommit, long fetchedRevision) {
		RepositoryFetcher fetcher = new RepositoryFetcher(context, repository.getLocation(), rebaser);
		// No explicit target revision is set (-1); the fetch is limited only through the
		// substitute settings below.
		fetcher.setTargetRevision(-1);

		// -1 means no revision was created, so the fetch keeps its default substitute revision and
		// glue-feature settings.
		if (fetchedRevision != -1) {
			fetcher.setSubstituteRevision(fetchedRevision);

			// The extra parents of a merge are passed as substitute merge parents to this fetch.
			if (preserveMerges && hasMultipleParents(curentGitCommit)) {
				fetcher.setSubstituteMergeParents(getExtraParents(curentGitCommit));
			}

			fetcher.setGlueFeature(false);
		}

		// allowEmptyCommits and mergeStrategy are passed on here as parent searching and identity
		// resolution, and no local branch is checked out by this fetch.
		fetcher.setSkipUuidCheck(true);
		fetcher.setGitSvnCompatibleParentSearching(allowEmptyCommits);
		fetcher.setIdentityResolver(mergeStrategy);
		fetcher.setLocalBranchToCheckout((Ref2) null);
		fetcher.commit(CommitOption.NOOP);
	}

	private boolean hasMultipleParents(@NotNull RevCommit currGitCommit) {
		return currGitCommit.getParentCount() > 1;
	}

	@NotNull
	private Collection<CommitId> getExtraParents(@NotNull RevCommit commit) {
		// Example: a merge with three parents gives its second and third parents as the extra
		// parents.
		Collection<CommitId> extraParents = new ArrayList<CommitId>(commit.getParentCount() - 1);

		RevCommit[] parents = getParentsOrEmpty(commit);
		for (int i = 1; i < parents.length; i++) {
			RevCommit parent = parents[i];

			extraParents.add(CommitId.ofNonZero(parent));
		}
		return extraParents;
	}

	@NotNull
	private RevCommit[] getParentsOrEmpty(@NotNull RevCommit commit) {
		RevCommit[] parents = commit.getParents();
		// A commit whose parents have not been parsed reports null, which is treated as having no
		// parents.
		return parents == null ? new RevCommit[0] : parents;
	}

	private long applyCommit(@Nullable CommitId oldCommitId,
							 @Nullable CommitId newCommitId,
							 @NotNull CommitOption opts,
							 @NotNull String msg,
							 long offset,
							 @Nullable MergeInfo commitInfo) {
		SvnCommitter committer = new SvnCommitter(context, repository, oldCommitId, newCommitId, sourceBranch, offset);
		committer.setReplacedPath(targetBranch);
		committer.setCommitMessage(msg);
		// Several task flags map onto committer options under different names; for example
		// skipConflicts becomes skip-empty-commit and allowNew becomes retry-on-conflict.
		committer.setSkipEmptyCommit(skipConflicts);
		committer.setRetryOnConflict(allowNew);
		committer.setFullReplace(pendingBranchSwitch);
		committer.setAllowOverwrite(replaceExisting);
		committer.setSkipRevisionLookup(replaceExisting);
		committer.setPostCommitHandler(commitInfo);
		committer.setListener(ignoreMode);
		committer.setDetectCopies(forceOverwrite);

		// The revision to copy from is pinned to the current offset when replacing or creating a
		// branch.
		if (replaceExisting || targetBranch != null) {
			committer.setPinnedRevision(offset);
		}

		committer.commit(opts);

		// After the first commit to a new target, that target becomes the source and the switch is
		// cleared. Every later commit therefore goes to the new branch as an ordinary commit.
		if (targetBranch != null) {
			sourceBranch = targetBranch;
			targetBranch = null;
			pendingBranchSwitch = false;
		}

		// Callers treat -1 as "no revision created".
		return committer.getNewRevision();
	}

	@NotNull
	private List<RevCommit> listBranchCommits(@NotNull GitSvnRepository context, @NotNull Ref2 branch) {
		// The walk starts from the branch's current commit. Unlike collectCommits, it does not
		// stop on a null entry.
		CommitHistory history = context.openHistory(context.getCommitId(branch));
		EntryIterator<RevCommit> svnNodes = history.iterate();
		List<RevCommit> commits = new ArrayList<RevCommit>();

		while (svnNodes.hasNext()) {
			RevCommit next = svnNodes.next();
			commits.add(next);
		}

		return commits;
	}

	private void recordCommitMapping(@NotNull CommitSelection selection) {
		if (trackCommits) {
			for (RevCommit commit : selection.commits) {
				// Each commit starts mapped to itself. Later steps change only the values and
				// never the keys.
				commitMapping.put(CommitId.ofNonZero(commit.copy()), CommitId.ofNonZero(commit.copy()));
			}
		}
	}

	private void markRewrittenCommit(@NotNull CommitSelection selection) {
		if (trackCommits) {
			boolean found = false;
			for (Map.Entry<CommitId, CommitId> entry : commitMapping.entrySet()) {
				CommitId id = entry.getValue();
				// Finds the commit being pushed by its current mapped value, not by key, because
				// an earlier remap may have changed it. A missing match fails the Log.require
				// check.
				if (id.equals(CommitId.of(selection.commits.get(selection.commits.size() - 1).copy()))) {
					rewrittenCommits.add(entry.getKey());
					found = true;
					break;
				}
			}
			Log.require(found);
		}
	}

	private void resetMappedCommit(@NotNull CommitSelection selection) {
		if (trackCommits) {
			boolean found = false;
			for (Map.Entry<CommitId, CommitId> entry : commitMapping.entrySet()) {
				CommitId id = entry.getValue();
				if (id.equals(CommitId.of(selection.commits.get(selection.commits.size() - 1).copy()))) {
					// A commit that produced no revision is mapped to the zero id.
					entry.setValue(CommitId.zero());
					found = true;
					break;
				}
			}
			Log.require(found);
		}
	}

	private void remapCommit(CommitId from, CommitId to) {
		if (trackCommits) {
			boolean found = false;
			for (Map.Entry<CommitId, CommitId> entry : commitMapping.entrySet()) {
				CommitId id = entry.getValue();
				if (id.equals(from)) {
					entry.setValue(to);
					found = true;
					break;
				}
			}
			Log.require(found);
		}
	}

	private void remapAll(CommitMap map) {
		if (trackCommits) {
			for (Map.Entry<CommitId, CommitId> entry : commitMapping.entrySet()) {
				CommitId id = entry.getValue();
				// Values with no forward entry in the replay map stay unchanged.
				CommitId to = map.getForward(id);
				if (to != null) {
					entry.setValue(to);
				}
			}
		}
	}

	// The task under the names its drivers use (PushOperation, internal.push.PushPlanner). Witnessed
	// by order, type and the twins' checks: see /work/coord/reports/ppush-plan.md; setRemoteCheck,
	// setUpdateLocal and setVerifyLayout have no witness (all three default to true on both sides).

	public void setRef(Ref2 value) {
		setBranch(value);
	}

	public void setRevision(BranchBinding value) {
		setTargetBranch(value);
	}

	public void setLocation(Location value) {
		setRemoteId(value);
	}

	public void setRefFilter(Collection<Ref2> value) {
		setExcludedBranches(value);
	}

	public void setRepoCache(RevisionImportListener value) {
		setPushListener(value);
	}

	public void setMode(PropertyProvider value) {
		setIgnoreMode(value);
	}

	public void setStrategy(IdentityResolver value) {
		setMergeStrategy(value);
	}

	public void setProgressTracker(@Nullable CommitList value) {
		setConflictSink(value);
	}

	public void setMessage(String value) {
		setCommitMessage(value);
	}

	/**
	 * setSkip stores the task's limit, which beginImpl allows to be non-zero only when
	 * setDetached(true) has turned on commit tracking.
	 */
	public void setSkip(int value) {
		setLimit(value);
	}

	public void setAutoCreate(boolean value) {
		setAllowNew(value);
	}

	public void setForce(boolean value) {
		setReplaceExisting(value);
	}

	public void setCreateBranch(boolean value) {
		setPendingBranchSwitch(value);
	}

	public void setKeepLocal(boolean value) {
		setHistoryLoaded(value);
	}

	/**
	 * setFollowTags turns on preserveMerges, which beginImpl accepts only together with
	 * setDetached(true).
	 */
	public void setFollowTags(boolean value) {
		setPreserveMerges(value);
	}

	public void setDetached(boolean value) {
		setTrackCommits(value);
	}

	public void setDeleteOnPush(boolean value) {
		setRemoteFetched(value);
	}

	public void setRemoteCheck(boolean value) {
		setAllowEmptyCommits(value);
	}

	public void setUpdateLocal(boolean value) {
		setSyncEnabled(value);
	}

	public void setVerifyLayout(boolean value) {
		setRebaseEnabled(value);
	}

	/**
	 * pushWith, pushBranch and execute are interchangeable; all three call finish with the given
	 * option.
	 */
	public void pushWith(CommitOption option) {
		finish(option);
	}

	public void pushBranch(CommitOption option) {
		finish(option);
	}

	public void execute(CommitOption option) {
		finish(option);
	}

	/**
	 * Returns the live set, so it reflects later pushes made by this task.
	 */
	public Set<CommitId> getCommitSet() {
		return getRewrittenCommits();
	}

	public Set<CommitId> getPushedCommits() {
		return getRewrittenCommits();
	}

	/**
	 * Returns the live map, which replay keeps updating during the push.
	 */
	public Map<CommitId, CommitId> getCommitMap() {
		return getCommitMapping();
	}
}
