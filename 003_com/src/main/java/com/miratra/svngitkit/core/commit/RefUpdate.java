/*
 * Sends the local Git commits of a branch to an SVN remote and then aligns local history with what
 * the remote recorded. perform calls pushCommits. That call collects the commits, resolves the
 * remote session and source branch, and may first create a target branch in a commit of its own.
 * It then sends commits one at a time from the end of the list until batchSize remain. Each step
 * returns a new PushBatch. In rebase mode every sent commit is fetched back, and local commits are
 * moved either through a StateTracker rebase (trackCommits) or through the Merger's rebase. The
 * fields hold options set before perform, plus per-run state (remoteBranch, sourceBranch,
 * targetBranch, hasPendingBranch) that later steps change.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.exceptions.CommitFailedException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.error.WrapperException;
import com.miratra.svngitkit.core.internal.ChangeListener;
import com.miratra.svngitkit.core.internal.CommitWalker;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Logger;
import com.miratra.svngitkit.core.internal.MergeInfoBuilder;
import com.miratra.svngitkit.core.internal.PathRef;
import com.miratra.svngitkit.core.internal.RefTarget;
import com.miratra.svngitkit.core.internal.RepoBinding;
import com.miratra.svngitkit.core.internal.RepositoryConfig;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.TemplateExpander;
import com.miratra.svngitkit.core.internal.properties.PropertyProvider;
import com.miratra.svngitkit.core.internal.push.CommitList;
import com.miratra.svngitkit.core.internal.text.CommitMessageFormatter;
import com.miratra.svngitkit.core.internal.walk.CommitIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class RefUpdate extends AbstractSvnOperation {

	/**
	 * Merger used for prepare, checkout and rebase; beforePerform asserts it is non-null.
	 */
	private final Merger repository2;
	private RefSpec2 branch;
	/**
	 * Remote session set during collectCommits; when the walker finds a commit it must still be
	 * null, so an instance handles only one run.
	 */
	private com.miratra.svngitkit.core.internal.SvnSession remoteBranch;
	/**
	 * Branch whose SVN path receives commits; pushSingle replaces it with targetBranch after the
	 * first commit that carries a target.
	 */
	private Branch sourceBranch;

	private boolean keepMetadata;
	private boolean remoteFetched;
	private FetchListener reporter;
	private Branch targetBranch;
	private boolean keepLocal;
	private String commitMessage;
	/**
	 * True while the target branch still has to be created; pushSingle clears it after its first
	 * commit, and beforePerform requires targetBranch whenever it is set.
	 */
	private boolean hasPendingBranch;
	private boolean replaceBranch;
	private boolean preserveMerges;
	private boolean trackCommits;
	private boolean writeMetadata;
	private NamePrefix remoteRef;
	private boolean fetchBeforeCommit;
	/**
	 * Handed to TagRetargeter in rewriteHistory; init does not reset it.
	 */
	private Collection conflictFilter;
	/**
	 * Number of commits left unsent when sendAll stops; beforePerform requires 0 unless
	 * trackCommits is on.
	 */
	private int batchSize;
	private PropertyProvider propertyMode;
	private boolean ignoreExternals;
	private PathRef.AuthorResolver mergeStrategy;
	private boolean rebase;
	private boolean preferLocal;
	private CommitList fetchedChanges;
	private boolean verifyParents;
	/**
	 * Filled by rememberCommits with each collected commit as key; the value starts equal to the
	 * key and then follows the commit through markPushed, clearMapping and remapCommits.
	 */
	private final Map commitMap;
	/**
	 * Keys of commitMap whose commit was sent and received an SVN revision.
	 */
	private final Set removedCommits;

	public RefUpdate(final GitContext repository, final Merger repository2) {
		super(repository);
		this.repository2 = repository2;
		commitMap = new HashMap();
		removedCommits = new HashSet();
	}

	/**
	 * Runs the push and, when a reporter is set, reports the resulting fromCommit together with
	 * the batch revision.
	 */
	@Override
	public void perform(final SyncListener events) {
		final PushBatch batch = pushCommits(events);
		if (reporter != null) {
			final CommitId commitId = CommitId.fromNonZeroId(batch.fromCommit.getId());
			reporter.onRevision(remoteBranch.getRemoteId(), branch, commitId, 0L, true, sourceBranch, batch.revision, false, false);
		}
	}

	/**
	 * Checks the option combinations the push relies on: branch and repository2 are set,
	 * targetBranch is present when a pending branch is requested, batchSize is 0 without
	 * trackCommits, and trackCommits is on whenever preserveMerges is.
	 */
	@Override
	protected void beforePerform() {
		Log.assertNotNull(branch);
		if (hasPendingBranch) {
			Log.assertNotNull(targetBranch);
		}
		Log.assertNotNull(repository2);
		if (!trackCommits) {
			Log.assertEquals(0, batchSize);
		}
		if (preserveMerges) {
			Log.assertTrue(trackCommits);
		}
	}

	/**
	 * Resets options to their defaults; trackCommits and conflictFilter are not touched here.
	 */
	@Override
	protected void init() {
		setKeepMetadata(true);
		setRemoteFetched(false);
		setTargetBranch(null);
		setKeepLocal(false);
		setReporter(null);
		setHasPendingBranch(false);
		setReplaceBranch(false);
		setPreserveMerges(false);
		setRemoteRef(null);
		setFetchBeforeCommit(false);
		setBatchSize(0);
		setPropertyMode(PropertyProvider.DEFAULT);
		setIgnoreExternals(true);
		setMergeStrategy(PathRef.AuthorResolver.DEFAULT);
		setRebase(true);
		setWriteMetadata(true);
		setCommitMessage(null);
		setPreferLocal(true);
		setFetchedChanges(null);
		setVerifyParents(true);
	}

	public void setBranch(final RefSpec2 branch) {
		this.branch = branch;
	}

	public void setKeepMetadata(final boolean keepOldRevMap) {
		this.keepMetadata = keepOldRevMap;
	}

	public void setRebase(final boolean rebase) {
		this.rebase = rebase;
	}

	public boolean getRebase() {
		return rebase;
	}

	public void setTargetBranch(final Branch svnFinalDstPath) {
		this.targetBranch = svnFinalDstPath;
	}

	public void setRemoteFetched(final boolean isIncremental) {
		this.remoteFetched = isIncremental;
	}

	public void setKeepLocal(final boolean keepLocal) {
		this.keepLocal = keepLocal;
	}

	public void setReporter(final FetchListener reporter) {
		this.reporter = reporter;
	}

	public void setHasPendingBranch(final boolean forceMerge) {
		this.hasPendingBranch = forceMerge;
	}

	public void setReplaceBranch(final boolean existingOnly) {
		this.replaceBranch = existingOnly;
	}

	public void setTrackCommits(final boolean updateIds) {
		this.trackCommits = updateIds;
	}

	public void setPreserveMerges(final boolean preserveMerges) {
		this.preserveMerges = preserveMerges;
	}

	public void setRemoteRef(final NamePrefix remoteRef) {
		this.remoteRef = remoteRef;
	}

	public void setFetchBeforeCommit(final boolean fetchBeforeCommit) {
		this.fetchBeforeCommit = fetchBeforeCommit;
	}

	public void setConflictFilter(final Collection conflictFilter) {
		this.conflictFilter = conflictFilter;
	}

	public void setBatchSize(final int batchSize) {
		this.batchSize = batchSize;
	}

	public void setIgnoreExternals(final boolean ignoreExternals) {
		this.ignoreExternals = ignoreExternals;
	}

	public void setMergeStrategy(final PathRef.AuthorResolver mergeStrategy) {
		this.mergeStrategy = mergeStrategy;
	}

	public void setPropertyMode(final PropertyProvider propertyMode) {
		this.propertyMode = propertyMode;
	}

	public void setWriteMetadata(final boolean writeMetadata) {
		this.writeMetadata = writeMetadata;
	}

	public void setCommitMessage(final String commitMessage) {
		this.commitMessage = commitMessage;
	}

	public void setPreferLocal(final boolean preferLocal) {
		this.preferLocal = preferLocal;
	}

	public void setFetchedChanges(final CommitList fetchedChanges) {
		this.fetchedChanges = fetchedChanges;
	}

	public void setVerifyParents(final boolean verifyParents) {
		this.verifyParents = verifyParents;
	}

	public CommitList getFetchedChanges() {
		return fetchedChanges;
	}

	public Map getCommitMap() {
		return commitMap;
	}

	public Set getRemovedCommits() {
		return removedCommits;
	}

	/**
	 * Collects the commits, refuses snapshot remotes, refreshes the remote unless
	 * fetchBeforeCommit is set, and sends everything. HEAD's target is resolved first so that
	 * finishTransaction can restore it after success or after a GitKitException2.
	 */
	@SneakyThrows
	private PushBatch pushCommits(final SyncListener events) {
		final RefTarget t = repository.resolveRefTarget(RefSpec2.HEAD);
		// prepare is called only when remoteFetched is false and the repository is not bare.
		if (!remoteFetched && !repository.isBare()) {
			beginLock();
		}
		final PushBatch batch = collectCommits(branch);
		// Must run before any commit is sent, because markPushed and clearMapping assert that the
		// sent commit is already a value in commitMap.
		rememberCommits(batch);
		if (repository.isSnapshot(remoteBranch.getRemoteId())) {
			throw new GitKitException2("The repository is \"snapshot\", unable to push");
		}
		if (!fetchBeforeCommit) {
			syncRemote();
		}
		try {
			final PushBatch result = sendAll(batch, events);
			finishTransaction(t);
			return result;
		} catch (final WrapperException e) {
			throw e;
		} catch (final GitKitException2 e) {
			finishTransaction(t);
			throw e;
		}
	}

	/**
	 * Restores HEAD only in rebase mode and only when the saved target reports it can be restored.
	 */
	private void finishTransaction(final RefTarget t) throws GitKitException2 {
		if (getRebase() && t.isRestorable()) {
			commitTransaction(t);
		}
	}

	/**
	 * Walks the branch's commits into a list, stopping at the first null, and derives the starting
	 * revision. When the walker reports no commit, remoteRef must be set, and it supplies both the
	 * remote and the revision. Otherwise the walker's commit becomes the boundary commit, and the
	 * remote and source branch come from the walker.
	 */
	private PushBatch collectCommits(final RefSpec2 spec) {
		final CommitWalker walker = repository.createRefView(spec);
		final List commits = new ArrayList();
		for (final CommitIterator i = walker.commits(); i.hasNext();) {
			final RevCommit commit = (RevCommit) i.next();
			if (commit == null) {
				break;
			}
			commits.add(commit);
		}
		RevCommit toCommit;
		long revision;
		if (walker.hasNoCommit()) {
			toCommit = null;
			Log.assertNotNull(remoteRef, "All history consists of local commits, don't know remoteId and branch where to send commits.");
			resolveRemoteBranch();
			revision = remoteBranch.getRevision();
		} else {
			toCommit = walker.getCommit();
			// A second run on the same instance fails these checks, because the first run already
			// set both fields.
			Log.requireNull(remoteBranch);
			Log.requireNull(sourceBranch);
			updateSource(walker, commits.size() != 0);
			revision = walker.getRevision();
		}
		// fromCommit and toCommit both start at the walker's commit (null when there is none);
		// remoteRevision -1 means nothing has been sent yet.
		return new PushBatch(commits, batchSize, toCommit, toCommit, revision, false, -1L, createOutcome());
	}

	private void syncRemote() throws GitKitException2 {
		remoteBranch.refresh();
	}

	private void commitTransaction(final RefTarget t) throws GitKitException2 {
		try {
			repository2.checkout(repository, t, true);
			RefUpdater.applyChange(repository, RefSpec2.HEAD, t);
		} catch (final IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private void beginLock() {
		repository2.prepare(repository);
	}

	private void resolveRemoteBranch() {
		final RepositoryConfig remoteId = repository.getRemotes().resolve(remoteRef);
		remoteBranch = repository.createRemoteSession(remoteId);
		sourceBranch = null;
	}

	/**
	 * A target that differs from the source, with no commits to send, forces branch creation. A
	 * target equal to the source is dropped unless replaceBranch is set. Example: source trunk,
	 * target trunk and replaceBranch false give targetBranch null and no pending branch.
	 */
	private void updateSource(final CommitWalker walker, final boolean hasCommits) {
		final RepositoryConfig remoteId2 = walker.requireRemoteRef();
		remoteBranch = repository.createRemoteSession(remoteId2);
		sourceBranch = (Branch) Log.assertNotNull(walker.getBranch());
		if (targetBranch != null && !sourceBranch.equals(targetBranch) && !hasCommits) {
			hasPendingBranch = true;
		} else if (sourceBranch.equals(targetBranch) && !replaceBranch) {
			targetBranch = null;
			hasPendingBranch = false;
		}
	}

	/**
	 * Optionally creates the branch, then sends commits one by one until batchSize remain; for 5
	 * commits and batchSize 2, pushNext runs three times. In rebase mode the remaining commits are
	 * then moved onto fromCommit, and the batch is rebuilt from the branch's current commits.
	 */
	protected PushBatch sendAll(PushBatch batch, final SyncListener events) throws GitKitException2 {
		// Creation needs a base commit. Without fromCommit no separate creation commit is made,
		// and pushSingle passes the pending flag along with the first sent commit instead.
		if (needsBranchCreation() && batch.fromCommit != null) {
			batch = createBranch(batch, events);
		}
		while (batch.hasMore()) {
			batch = pushNext(batch, events);
		}
		if (getRebase()) {
			final CommitId down = CommitId.fromNonZeroId(batch.fromCommit);
			recordPushed(batch.toCommit, batch.commits, batch.mapping, down, false);
			final List newCommits = listNewCommits(repository, branch);
			batch = new PushBatch(newCommits, batchSize, batch.fromCommit, batch.toCommit, batch.revision, false, batch.remoteRevision,
					batch.mapping);
		}
		return batch;
	}

	/**
	 * Sends the batch's last commit. In rebase mode finalizePush fetches the result back and
	 * reconciles it. Otherwise a new revision is bound to the commit in the object resolver and in
	 * the session, and the commit becomes both boundary commits. Without a new revision (-1) the
	 * old revision is kept: 10 stays 10, while a new 11 replaces it.
	 */
	private PushBatch pushNext(final PushBatch batch, final SyncListener events) throws GitKitException2 {
		events.onFinish();
		final RevCommit commit = batch.getLastCommit();
		final String message = formatMessage(commit);
		final PushBatch result = pushOneCommit(batch, commit, message, events);
		if (getRebase()) {
			return finalizePush(result, true);
		}
		if (result.remoteRevision != -1L) {
			final CommitId up = CommitId.wrap(commit);
			final String svnPath = sourceBranch.getSvnPath();
			final BranchLocation remoteBranchSpec = remoteBranch.getConnection().getLayout().getLocation(svnPath, false);
			final RepoBinding repoCommit = new RepoBinding(remoteBranchSpec, result.remoteRevision, remoteBranch.getRepositoryId());
			repository.getObjectResolver().storeBinding(up, repoCommit);
			repository.getObjectResolver().putRevision(remoteBranch.getRepositoryId(), sourceBranch.getRef().getName(), result.remoteRevision, up);
			remoteBranch.setRevision(result.remoteRevision);
		}
		return new PushBatch(result.commits, result.batchSize, commit, commit, result.remoteRevision == -1L ? result.revision : result.remoteRevision,
				false, result.remoteRevision, result.mapping);
	}

	/**
	 * Sends the change from toCommit's tree to the commit's tree (no base tree when toCommit is
	 * null). It returns the batch without its last commit and with toCommit moved to the sent
	 * commit. partial is set when merge info was built, and needsPush treats that as requiring a
	 * rewrite.
	 */
	private PushBatch pushOneCommit(final PushBatch batch, final RevCommit commit, final String message, final SyncListener events)
			throws CommitFailedException {
		final CommitId last = toTreeId(batch.toCommit);
		final CommitId current = toTreeId(commit);
		if (preserveMerges && isMerge(commit)) {
			checkMergeCommit(commit);
		}
		final ChangeListener mergeInfo = buildRecord(commit);
		try {
			final long rev = pushSingle(last, current, events, message, batch.revision, mergeInfo);
			// A -1 revision means the commit produced no SVN change, so its commitMap value is
			// zeroed instead of being marked as pushed.
			if (rev != -1L) {
				markPushed(batch);
			} else {
				clearMapping(batch);
			}
			return new PushBatch(batch.commits.subList(0, batch.commits.size() - 1), batchSize, batch.fromCommit, commit, batch.revision, mergeInfo != null, rev, batch.mapping);
		} catch (final CommitFailedException e) {
			// On failure in rebase mode, local history is still aligned with what was already sent
			// before the exception propagates.
			if (getRebase()) {
				final CommitId down = CommitId.fromNonZeroId(batch.fromCommit);
				if (batch.toCommit != null) {
					recordPushed(batch.toCommit, batch.commits, batch.mapping, down, false);
				}
				listNewCommits(repository, branch);
			}
			throw e;
		}
	}

	/**
	 * Refuses a merge commit whose ancestry, the commit itself included, contains any commit
	 * recorded in fetchedChanges. Nothing is checked when that list is unset or empty.
	 */
	@SneakyThrows
	private void checkMergeCommit(final RevCommit commit) {
		final CommitList changes = getFetchedChanges();
		if (changes == null) {
			return;
		}
		final List commits = changes.getCommits();
		if (commits.size() > 0 && hasNewerCommit(commit, commits)) {
			throw new GitKitException2("Unable to send merge commit "
					+ commit.getName()
					+ " to the SVN repository. While sending we've fetched commits that were done by someone else: "
					+ changes
					+ ". Please review fetched changes and retry.");
		}
	}

	/**
	 * Walks every ancestor of the commit, starting with the commit itself, and stops at the first
	 * one found in the list; the walk is disposed in every case.
	 */
	@SneakyThrows
	private boolean hasNewerCommit(final RevCommit commit, final List list) {
		final RevWalk walk = new RevWalk(repository.getGitRepository());
		boolean result = false;
		try {
			try {
				walk.reset();
				walk.markStart(walk.lookupCommit(commit.getId()));
				walk.setRevFilter(RevFilter.ALL);
				final Iterator i = walk.iterator();
				while (i.hasNext()) {
					final RevCommit committed = (RevCommit) i.next();
					if (list.contains(committed)) {
						result = true;
						break;
					}
				}
				return result;
			} catch (final IOException e) {
				throw GitKitException2.wrap(e);
			}
		} finally {
			walk.dispose();
		}
	}

	/**
	 * Uses the tree id rather than the commit id, so pushSingle compares content; null stands for
	 * no previous tree.
	 */
	private CommitId toTreeId(final RevCommit last) {
		return last != null ? CommitId.fromNonZeroId(last.getTree()) : null;
	}

	private String formatMessage(final RevCommit commit) {
		return CommitMessageFormatter.format(ExecutableSupport.getCommitMessage(commit));
	}

	/**
	 * isSourceDifferent dereferences targetBranch, which is set whenever hasPendingBranch is true,
	 * as beforePerform and updateSource ensure.
	 */
	private boolean needsBranchCreation() {
		return hasPendingBranch && isSourceDifferent();
	}

	/**
	 * Merge info is built only with preserveMerges; the null result keeps partial false in
	 * pushOneCommit.
	 */
	private ChangeListener buildRecord(final RevCommit commit) {
		if (!preserveMerges) {
			return null;
		}
		final MergeInfoBuilder mergeInfoBuilder = new MergeInfoBuilder(repository, remoteBranch, sourceBranch,
				CommitId.fromNonZeroId(commit));
		mergeInfoBuilder.setEnabled(preferLocal);
		return mergeInfoBuilder.computeMergeInfo();
	}

	private boolean isSourceDifferent() {
		return !targetBranch.equals(sourceBranch) || replaceBranch;
	}

	// Creates the target branch with a commit of its own before the local commits are sent.
	private PushBatch createBranch(final PushBatch batch, final SyncListener events) throws GitKitException2 {
		// The creation commit uses zero ids on both sides, so it carries no tree change.
		// pushSingle then switches sourceBranch to the new branch and clears the pending flag, so
		// later commits go to that branch and no second creation happens. Without rebase, the new
		// revision is recorded for that branch's ref when the ref resolves.
		events.onFinish();
		final String createMessage = buildMessage(batch.revision);
		final long rev = pushSingle(
				CommitId.zeroId(),
				CommitId.zeroId(),
				events,
				createMessage,
				batch.revision,
				null);
		// Branch creation must yield a revision.
		Log.assertTrue(rev != -1L, "Unable to create a the branch in separate commit");
		final PushBatch resultBatch = new PushBatch(batch.commits, batchSize, batch.fromCommit, batch.fromCommit, batch.revision, false, rev,
				batch.mapping);
		PushBatch result;
		if (getRebase()) {
			result = finalizePush(resultBatch, false);
		} else {
			remoteBranch.setRevision(resultBatch.remoteRevision);
			final RefSpec2 sourceRef = sourceBranch.getRef();
			final CommitId commitId = repository.findRefCommit(sourceRef);
			if (commitId != null) {
				repository.getObjectResolver().putRevision(remoteBranch.getRepositoryId(), sourceRef.getName(), rev, commitId);
			}
			result = resultBatch;
		}
		return result;
	}

	/**
	 * An explicit commitMessage takes precedence over the generated text.
	 */
	private String buildMessage(final long sourceRevision) {
		if (commitMessage != null) {
			return commitMessage;
		}
		return buildDefaultMessage(sourceRevision);
	}

	/**
	 * A configured pattern is expanded with action, target, source and sourceRevision tags, always
	 * in the create wording. Otherwise the text is built directly: target branches/b, source trunk
	 * and revision 12 give "Created branch /branches/b from /trunk:12", and replaceBranch changes
	 * the start to "Created or replaced". A sourceRevision of -1 omits the revision.
	 */
	private String buildDefaultMessage(final long sourceRevision) {
		final String pattern = PushJob.getConfiguredName();
		if (pattern != null) {
			final Map tags = new HashMap();
			tags.put("action", "create");
			tags.put("actiond", "created");
			tags.put("Action", "Create");
			tags.put("Actiond", "Created");
			tags.put("target", "/" + targetBranch.getSvnPath());
			if (sourceBranch != null) {
				tags.put("source", "/" + sourceBranch.getSvnPath());
				if (sourceRevision != -1L) {
					tags.put("sourceRevision", String.valueOf(sourceRevision));
				}
			}
			return TemplateExpander.expand(pattern, tags);
		}
		final StringBuilder sb = new StringBuilder();
		if (replaceBranch) {
			sb.append("Created or replaced");
		} else {
			sb.append("Created");
		}
		sb.append(" branch /");
		sb.append(targetBranch.getSvnPath());
		if (sourceBranch != null) {
			sb.append(" from /").append(sourceBranch.getSvnPath());
			if (sourceRevision != -1L) {
				sb.append(':').append(sourceRevision);
			}
		}
		return sb.toString();
	}

	/**
	 * Fetches what the remote now holds, records commits made by others when a fetched-changes
	 * list is kept, and lets chooseResult decide whether local history must be rewritten.
	 * showRewritten is false for branch creation, so that path never rewrites here.
	 */
	private PushBatch finalizePush(final PushBatch batch, final boolean showRewritten) throws GitKitException2 {
		final PushBatch fetchedBatch = fetchAndCheck(batch);
		if (hasFetchedChanges()) {
			syncMetadata(batch, fetchedBatch);
		}
		return chooseResult(batch, fetchedBatch, showRewritten);
	}

	private boolean hasFetchedChanges() {
		return getFetchedChanges() != null;
	}

	/**
	 * Nothing is recorded when the fetch produced no tip, or when the tip is the base commit of
	 * this send.
	 */
	private void syncMetadata(final PushBatch batch, final PushBatch fetchedBatch) {
		final RevCommit newCommit = batch.fromCommit;
		final RevCommit finalFetchedCommit = fetchedBatch.fromCommit;
		final long rev = fetchedBatch.remoteRevision;
		if (finalFetchedCommit == null) {
			return;
		}
		if (newCommit != null && newCommit.getId().equals(finalFetchedCommit.getId())) {
			return;
		}
		markCommits(newCommit, finalFetchedCommit, rev);
	}

	/**
	 * Walks from the fetched tip back to the base commit. Each commit bound to a revision other
	 * than the one just committed goes into fetchedChanges; unbound commits are skipped. Example:
	 * base at r10, push made r12, and fetched commits are bound to r11 and r12; only the r11
	 * commit is recorded.
	 */
	private void markCommits(final RevCommit newCommit, final RevCommit finalFetchedCommit, final long rev) {
		final RevWalk walk = new RevWalk(repository.getGitRepository());
		try {
			for (final CommitIterator it = ExecutableSupport.newCommitIterator(walk, finalFetchedCommit); it.hasNext();) {
				final RevCommit commit = (RevCommit) it.next();
				if (commit == null) {
					break;
				}
				if (newCommit != null && newCommit.getId().equals(commit.getId())) {
					break;
				}
				final RepoBinding bind = repository.getObjectResolver().findBinding(CommitId.wrap(commit));
				if (bind == null || bind.getRevision() == rev) {
					continue;
				}
				recordFetched(commit);
			}
		} finally {
			walk.dispose();
		}
	}

	private void recordFetched(final RevCommit commit) {
		final CommitList changes = getFetchedChanges();
		if (changes != null) {
			changes.addCommit(commit);
		}
	}

	/**
	 * When needsPush asks for a rewrite and showRewritten is set, the waiting commits are moved
	 * onto the fetched tip. The batch is then rebuilt from the branch, with both boundaries at
	 * that tip and a fresh tracker. Otherwise the fetched batch is returned with partial cleared.
	 */
	private PushBatch chooseResult(final PushBatch nonRewritten, final PushBatch rewritten, final boolean showRewritten) {
		if (needsPush(nonRewritten, rewritten) && showRewritten) {
			final CommitId down = CommitId.wrap(rewritten.fromCommit.getId());
			recordPushed(rewritten.toCommit, rewritten.commits, rewritten.mapping, down, !rewritten.hasRevision());
			final List newCommits = listNewCommits(repository, branch);
			return new PushBatch(newCommits, batchSize, rewritten.fromCommit, rewritten.fromCommit, rewritten.revision, false,
					rewritten.remoteRevision, createOutcome());
		}
		return new PushBatch(rewritten.commits, batchSize, rewritten.fromCommit,
				rewritten.toCommit, rewritten.revision, false, rewritten.remoteRevision, rewritten.mapping);
	}

	/**
	 * Each call gives a new tracker, so mappings from an earlier rebase do not carry over.
	 */
	private RewriteTracker createOutcome() {
		return new RepositoryRewriteTracker(repository);
	}

	/**
	 * Decides whether the fetched tip can stand in for the sent commit without rewriting local
	 * history. No rewrite is needed when both commits are roots. None is needed either when both
	 * have one parent, the fetched parent is the old base, the trees match, and the next waiting
	 * commit, if any, is not a merge. Merge info or a missing remote revision always forces a
	 * rewrite.
	 */
	private boolean needsPush(final PushBatch sent, final PushBatch rewritten) {
		final RevCommit[] lastParents = getParents(sent.toCommit);
		final ObjectId lastBase = pickBase(lastParents, sent.fromCommit);
		if (rewritten.partial) {
			return true;
		}
		if (!rewritten.hasRevision()) {
			return true;
		}
		final RevCommit[] currentParents = getParents(rewritten.fromCommit);
		if (lastParents.length == 0 && currentParents.length == 0) {
			return false;
		}
		if (lastParents.length == 1 && currentParents.length == 1 && currentParents[0].equals(lastBase)
				&& rewritten.toCommit.getTree().equals(rewritten.fromCommit.getTree())
				&& (!rewritten.hasMore() || !isMerge(rewritten.getLastCommit()))) {
			return false;
		}
		return true;
	}

	/**
	 * Prefers the batch's fromCommit; without it, a single parent is the base, and otherwise there
	 * is none.
	 */
	private ObjectId pickBase(final RevCommit[] lastParents, final RevCommit oldFrom) {
		if (oldFrom != null) {
			return oldFrom;
		}
		return lastParents.length == 1 ? lastParents[0] : null;
	}

	/**
	 * Used without trackCommits. It checks out branch when branch is not HEAD, passes oldRef's id
	 * and newRef to the Merger's rebase, then force-moves branch to the resulting HEAD. When HEAD
	 * already resolves to newRef it returns early, skipping both the rebase and the ref update. A
	 * SyncException triggers abortRebase before it propagates.
	 */
	@SneakyThrows
	private void commitToBranch(final RevCommit oldRef, final CommitId newRef) {
		final CommitId beforeRef = oldRef == null ? null : CommitId.fromNonZeroId(oldRef);
		try {
			repository2.prepare(repository);
			// Compared by reference, so only the HEAD constant itself skips the checkout.
			if (branch != RefSpec2.HEAD) {
				repository2.checkout(repository, new RefTarget(repository.getRefCommit(branch)), true);
			}
			if (repository.getRefCommit(RefSpec2.HEAD).equals(newRef)) {
				return;
			}
			repository2.rebase(repository, null, beforeRef, newRef);
		} catch (final SyncException e) {
			abortRebase();
			throw e;
		} catch (final IOException e) {
			throw GitKitException2.wrap(e);
		}
		if (branch != RefSpec2.HEAD) {
			RefUpdater.updateRefForced(repository, branch, repository.getRefCommit(RefSpec2.HEAD), false);
		}
	}

	/**
	 * A failing reset is only logged, so the original SyncException is the one thrown.
	 */
	private void abortRebase() {
		try {
			repository2.prepare(repository);
		} catch (final IOException e) {
			Logger.getLogger().warn("Unable to abort rebase", e);
		}
	}

	/**
	 * Does nothing without newRef or with writeMetadata off; trackCommits selects the StateTracker
	 * rebase, and otherwise the Merger rebase is used.
	 */
	private void recordPushed(final RevCommit oldRef, final List sentCommits, final StateTracker mapping, final CommitId newRef,
			final boolean nothingWasSent) {
		if (newRef == null || !writeMetadata) {
			return;
		}
		if (trackCommits) {
			rewriteHistory(newRef, sentCommits, mapping);
		} else {
			commitToBranch(oldRef, newRef);
		}
	}

	/**
	 * The list holds the commits still waiting, and its last element is the next to send. Mapping
	 * that element's first parent to newRef makes the rebase replay the waiting commits onto
	 * newRef; a root commit is mapped itself through mapRoot instead.
	 */
	@SneakyThrows
	private void rewriteHistory(final CommitId newRef, final List sentCommits, final StateTracker mapping) {
		if (sentCommits.size() != 0) {
			final RevCommit remoteCommit = (RevCommit) sentCommits.get(sentCommits.size() - 1);
			if (remoteCommit.getParentCount() == 0) {
				final CommitId down = CommitId.wrap(remoteCommit);
				mapping.mapRoot(down, newRef);
				mapping.markRewritten(down);
			} else {
				final CommitId down = CommitId.fromNonZeroId(getParents(remoteCommit)[0]);
				mapping.mapCommit(down, newRef);
				mapping.markRewritten(down);
			}
		}
		// Every ref tip is classified so the rebase knows which refs to move; tips without a
		// mapping stay unchanged.
		final Collection<RefSpec2> refs = repository.listRefs();
		for (final RefSpec2 spec : refs) {
			final CommitId tip = repository.getRefCommit(spec);
			if (mapping.getMapped(tip) == null) {
				mapping.markUnchanged(tip);
			} else {
				mapping.markRewritten(tip);
			}
		}
		final RebaseOperation rebaseOperation = new RebaseOperation(repository, mapping, repository2);
		rebaseOperation.setUpdateRefs(true);
		rebaseOperation.setRefHandler(new TagRetargeter(repository, repository2, conflictFilter));
		rebaseOperation.run(SyncListener.NONE);
		// Conflicts abort the push, and commitMap is remapped only after a clean rebase.
		if (rebaseOperation.getResult().hasConflicts()) {
			throw new GitKitException2("The received commits conflict with local commits, resolve conflicts manually or abort");
		}
		remapCommits(mapping);
		// With nothing waiting there is nothing to replay, so branch is pointed at newRef
		// directly.
		if (sentCommits.size() == 0) {
			RefUpdater.applyChangeWithCallback(repository, branch, new RefTarget(newRef), repository2);
		}
	}

	private PushBatch fetchAndCheck(final PushBatch batch) throws GitKitException2 {
		setupSend(batch.toCommit, batch.remoteRevision);
		return rebaseOntoRemote(batch);
	}

	/**
	 * Reads the tip of sourceBranch's ref after the fetch; that ref belongs to the new branch once
	 * pushSingle has switched branches. The tip's revision comes from its binding, which must
	 * exist. When a commit was sent (toCommit differs from fromCommit) and the fetch produced a
	 * different commit, trackCommits maps the sent commit to the fetched one. The returned batch
	 * uses the fetched tip as fromCommit.
	 */
	private PushBatch rebaseOntoRemote(final PushBatch batch) throws GitKitException2 {
		final RefSpec2 branchRef = sourceBranch.getRef();
		final CommitId finalFetchedId = repository.getRefCommit(branchRef);
		final RepoBinding meta = repository.getObjectResolver().findBinding(finalFetchedId);
		if (meta == null) {
			throw new GitKitException2("Unexpected situation: the commit being fetched (" + finalFetchedId + ", branch: " + branchRef
					+ ") is without metadata");
		}
		final long rev = meta.getRevision();
		final RevCommit finalFetchedCommit = repository.parseCommit(finalFetchedId);
		final CommitId finalIncomingId = CommitId.wrap(batch.toCommit);
		if (!finalIncomingId.equals(CommitId.fromNonZeroId(batch.fromCommit))) {
			if (!finalIncomingId.equals(finalFetchedId)) {
				if (trackCommits) {
					batch.mapping.mapCommit(finalIncomingId, finalFetchedId);
					batch.mapping.markRewritten(finalIncomingId);
				}
			}
		}
		return new PushBatch(batch.commits, batchSize, finalFetchedCommit, batch.toCommit, rev, batch.partial, batch.remoteRevision,
				batch.mapping);
	}

	/**
	 * Fetches the remote silently with no branch restriction. When a revision was just committed,
	 * the fetch expects exactly that revision, skips a full fetch and, for a preserved merge,
	 * receives the extra parents.
	 */
	private void setupSend(final RevCommit lastCommit, final long lastRevision) {
		final FetchOperation fetchOperation = new FetchOperation(repository, remoteBranch.getRemoteId(), repository2);
		fetchOperation.setStartRevision(-1L);
		if (lastRevision != -1L) {
			fetchOperation.setExpectedRevision(lastRevision);
			if (preserveMerges && isMerge(lastCommit)) {
				fetchOperation.setMergeParents(getExtraParents(lastCommit));
			}
			fetchOperation.setFullFetch(false);
		}
		fetchOperation.setSilent(true);
		fetchOperation.setIgnoreExternals(ignoreExternals);
		fetchOperation.setMergeStrategy(mergeStrategy);
		fetchOperation.setBranch((RefSpec2) null);
		fetchOperation.execute(SyncListener.NONE);
	}

	private boolean isMerge(final RevCommit commit) {
		return commit.getParentCount() > 1;
	}

	/**
	 * Returns all parents except the first: parents P0, P1 and P2 give [P1, P2].
	 */
	private Collection getExtraParents(final RevCommit commit) {
		final Collection parentCommits = new ArrayList(commit.getParentCount() - 1);
		final RevCommit[] commitParents = getParents(commit);
		for (int i = 1; i < commitParents.length; i++) {
			parentCommits.add(CommitId.fromNonZeroId(commitParents[i]));
		}
		return parentCommits;
	}

	/**
	 * Treats a null parent array as no parents, so callers can test its length.
	 */
	private RevCommit[] getParents(final RevCommit commit) {
		final RevCommit[] parents = commit.getParents();
		return parents == null ? new RevCommit[0] : parents;
	}

	/**
	 * Runs one CommitOperation from tree from to tree to and returns its new revision; callers
	 * compare it with -1 to tell whether anything was committed.
	 */
	private long pushSingle(final CommitId from, final CommitId to, final SyncListener events, final String commitMessage,
			final long sourceRevision, final ChangeListener mergeInfoListener) {
		final CommitOperation commitOperation = new CommitOperation(repository, remoteBranch, from, to, sourceBranch, sourceRevision);
		commitOperation.setTargetBranch(targetBranch);
		commitOperation.setMessage(commitMessage);
		commitOperation.setKeepMetadata(keepMetadata);
		commitOperation.setKeepLocal(keepLocal);
		commitOperation.setCreateBranch(hasPendingBranch);
		commitOperation.setReplaceBranch(replaceBranch);
		commitOperation.setForceReplace(replaceBranch);
		commitOperation.setMergeInfo(mergeInfoListener);
		commitOperation.setPropertyMode(propertyMode);
		commitOperation.setVerifyParents(verifyParents);
		if (replaceBranch || targetBranch != null) {
			commitOperation.setSourceRevision(sourceRevision);
		}
		commitOperation.execute(events);
		// After the first commit that has a target, the target becomes the source and creation is
		// no longer pending, so later sends write to the new branch.
		if (targetBranch != null) {
			sourceBranch = targetBranch;
			targetBranch = null;
			hasPendingBranch = false;
		}
		return commitOperation.getNewRevision();
	}

	private List listNewCommits(final GitContext repository, final RefSpec2 ref) {
		final CommitWalker view = repository.createCommitView(repository.getRefCommit(ref));
		final List newCommits = new ArrayList();
		for (final CommitIterator it = view.commits(); it.hasNext();) {
			newCommits.add((RevCommit) it.next());
		}
		return newCommits;
	}

	/**
	 * Registers each collected commit mapped to itself, so later steps can find it by its current
	 * id.
	 */
	private void rememberCommits(final PushBatch plan) {
		if (!trackCommits) {
			return;
		}
		for (final Iterator it = plan.commits.iterator(); it.hasNext();) {
			final RevCommit commit = (RevCommit) it.next();
			commitMap.put(CommitId.fromNonZeroId(commit.copy()), CommitId.fromNonZeroId(commit.copy()));
		}
	}

	/**
	 * Finds the entry whose current value is the just-sent commit, which is the batch's last, and
	 * records its key as pushed. Only the first match is used, and a missing entry fails the
	 * assertion.
	 */
	private void markPushed(final PushBatch batch) {
		if (!trackCommits) {
			return;
		}
		boolean found = false;
		for (final Iterator i = commitMap.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			if (((CommitId) e.getValue()).equals(CommitId.wrap(((RevCommit) batch.commits.get(batch.commits.size() - 1)).copy()))) {
				removedCommits.add(e.getKey());
				found = true;
				break;
			}
		}
		Log.assertTrue(found);
	}

	/**
	 * Same lookup as markPushed, but the value is zeroed because the commit produced no revision.
	 */
	private void clearMapping(final PushBatch batch) {
		if (!trackCommits) {
			return;
		}
		boolean found = false;
		for (final Iterator i = commitMap.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			if (((CommitId) e.getValue()).equals(CommitId.wrap(((RevCommit) batch.commits.get(batch.commits.size() - 1)).copy()))) {
				e.setValue(CommitId.zeroId());
				found = true;
				break;
			}
		}
		Log.assertTrue(found);
	}

	private void replaceMapping(final CommitId oldFinal, final CommitId finalFetchedId) {
		if (!trackCommits) {
			return;
		}
		boolean found = false;
		for (final Iterator i = commitMap.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			if (((CommitId) e.getValue()).equals(oldFinal)) {
				e.setValue(finalFetchedId);
				found = true;
				break;
			}
		}
		Log.assertTrue(found);
	}

	/**
	 * Moves each value to the commit the rebase produced for it; values without a mapping stay as
	 * they are.
	 */
	private void remapCommits(final StateTracker mapping) {
		if (!trackCommits) {
			return;
		}
		for (final Iterator i = commitMap.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			final CommitId newLocal = mapping.getMapped((CommitId) e.getValue());
			if (newLocal == null) {
				continue;
			}
			e.setValue(newLocal);
		}
	}
}
