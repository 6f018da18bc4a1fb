/*
 * Turns the state gathered for one Subversion revision of a branch into a Git commit, ref updates,
 * an optional annotated tag and history records. Callers set the source revision with setSource,
 * open a branch with openTarget, then call flush, which flushes the delegate revisionSource,
 * rewinds the workspace editor and hands its tree to fetchBranch. fetchBranch picks parents
 * through the PathMerger and then does one of three things: reuses a mapped commit, writes a new
 * commit, or falls back to the first parent. It then moves the branch ref, keeps the previous tip
 * under an attic ref when that tip is not a parent, and records the result in the branch's
 * RefHistory. All ref writes and deletes go to the NodeListener delegate when one is set, and
 * straight to the repository otherwise.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.internal.RefHistory;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.CommitMessageRewriter;
import com.miratra.svngitkit.core.commit.CommitVisitor;
import com.miratra.svngitkit.core.commit.Counter;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.commit.RefUpdater;
import com.miratra.svngitkit.core.internal.AtticRefNamer;
import com.miratra.svngitkit.core.internal.attributes2.TreeDirectory;
import com.miratra.svngitkit.core.internal.CommitInfo2;
import com.miratra.svngitkit.core.internal.FileChange;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepoBinding;
import com.miratra.svngitkit.core.internal.RevisionResolver;
import com.miratra.svngitkit.core.internal.SvnSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.TagBuilder;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class CommitEditor2 extends EditorBase implements StateEditor, NodeListener {

	private final GitContext workspace;

	private final SvnSession context;

	private final WorkspaceEditor stateHolder;

	/**
	 * Receives each forwarded call and supplies the root, target and child commits that
	 * collectParents merges into the parent list.
	 */
	private final CommitEditor revisionSource;

	private final boolean createTags;

	private final Counter fileCounter;

	/**
	 * Combines the delegate's root, target and child commits into the ordered parent list of the
	 * new commit.
	 */
	private PathMerger mode;

	/**
	 * Revision being converted. It must be set through setSource before openTarget, because
	 * logFetching reads it there.
	 */
	private CommitInfo2 fetchContext;

	private Branch currentBranch;

	private CommitVisitor progressListener;

	/**
	 * Commit produced by the last flush. It is reset to null on each openTarget, so getRoot
	 * returns null until flush has run.
	 */
	private CommitId currentCommit;

	/**
	 * Starts at -1, so parentCommits is ignored until setRevision names the revision being
	 * flushed.
	 */
	private long lastRevision;

	/**
	 * Explicit parent list that replaces the delegate's children, but only for the revision stored
	 * in lastRevision.
	 */
	private Collection parentCommits;

	/**
	 * When non-null, every ref deletion and update is handed to this listener instead of being
	 * applied here.
	 */
	private NodeListener wrapped;

	private AtticRefNamer resolver;

	private CommitPolicy policy;

	private RevisionResolver branchMapper;

	private CommitMessageRewriter messageBuilder;

	public CommitEditor2(
			WorkspaceEditor stateHolder,
			GitContext workspace,
			SvnSession context,
			PathMerger mode,
			CommitEditor revisionSource,
			boolean createTags,
			Counter fileCounter) {
		this.workspace = workspace;
		this.context = context;
		this.stateHolder = stateHolder;
		this.mode = mode;
		this.revisionSource = revisionSource;
		this.createTags = createTags;
		this.fileCounter = fileCounter;
		progressListener = CommitVisitor.NONE;
		lastRevision = -1;
		resolver = AtticRefNamer.DEFAULT_NAMER;
		policy = CommitPolicy.DEFAULT;
		branchMapper = RevisionResolver.DEFAULT;
		messageBuilder = CommitMessageRewriter.DEFAULT;
	}

	/**
	 * primaryParent true selects LAST_MERGER with MergeInfoEditor2, and false selects FIRST_MERGER
	 * with MergeInfoEditor. The cast gives the conditional expression the CommitEditor type.
	 */
	public CommitEditor2(
			WorkspaceEditor stateHolder,
			GitContext workspace,
			SvnSession context,
			boolean primaryParent,
			String svnPrefix,
			boolean createTags,
			Counter fileCounter) {
		this(stateHolder,
				workspace,
				context,
				primaryParent ? PathMerger.LAST_MERGER : PathMerger.FIRST_MERGER,
				primaryParent
						? (CommitEditor) new MergeInfoEditor2(
								stateHolder,
								workspace,
								context,
								svnPrefix)
						: new MergeInfoEditor(
								stateHolder,
								workspace,
								context,
								svnPrefix),
				createTags,
				fileCounter);
	}

	@Override
	public CommitId getRoot() {
		return currentCommit;
	}

	@Override
	public void setMerger(PathMerger mode) {
		this.mode = mode;
	}

	@Override
	public PathMerger getMerger() {
		return mode;
	}

	@Override
	public void setDryRun(boolean dryRun) {
		stateHolder.setFirstFetch(dryRun);
	}

	@Override
	public void setPaths(Collection paths) {
		parentCommits = paths;
	}

	@Override
	public void setRevision(long revision) {
		lastRevision = revision;
	}

	/**
	 * The delegate and this editor share the same source, so the parents it reports and the commit
	 * metadata used here come from one revision.
	 */
	@Override
	public void setSource(CommitInfo2 source) {
		revisionSource.setSource(source);
		fetchContext = source;
	}

	@Override
	public void setResolver(AtticRefNamer resolver) {
		this.resolver = resolver;
	}

	@Override
	public void setPolicy(CommitPolicy policy) {
		this.policy = policy;
	}

	@Override
	public void setBranchMapper(RevisionResolver branchMapper) {
		this.branchMapper = branchMapper;
	}

	@Override
	public void setMessageBuilder(CommitMessageRewriter messageBuilder) {
		this.messageBuilder = messageBuilder;
	}

	/**
	 * Ignored; the revision number is taken from fetchContext instead.
	 */
	@Override
	public void targetRevision(long revision) {
	}

	@Override
	public void onNode(GitContext workspace, RefSpec2 node) {
		if (wrapped != null) {
			wrapped.onNode(workspace, node);
		} else {
			RefUpdater.deleteRef(workspace, node);
			workspace.removeMapping(node);
		}
	}

	@Override
	public void onNodeChanged(GitContext workspace, RefSpec2 node, CommitId commitId, boolean commit) {
		writeNodeAndCommit(workspace, node, commitId, commit);
	}

	/**
	 * The forced update is followed by reloadRepository, so later lookups in the same run see the
	 * moved ref.
	 */
	public void writeNodeAndCommit(GitContext workspace, RefSpec2 node, CommitId commitId,
			boolean commit) {
		if (wrapped != null) {
			wrapped.onNodeChanged(workspace, node, commitId, commit);
		} else {
			RefUpdater.updateRefForced(workspace, node, commitId, commit);
			workspace.reloadRepository();
		}
	}

	@Override
	public void openTarget(Branch branch, String path, long revision) {
		revisionSource.openTarget(branch, path, revision);
		currentBranch = branch;
		logFetching();
		currentCommit = null;
	}

	/**
	 * Outside compatibility mode, the commit that the branch held at the previous revision is
	 * first saved under an attic ref, so it stays reachable once the branch ref is deleted. For a
	 * branch deleted in r10, the commit at r9 is kept and then the branch ref goes.
	 */
	@Override
	public void skipEntry(Branch branch) {
		if (!workspace.isCompatibilityMode()) {
			long rev = fetchContext.getRevisionNumber();
			RefHistory history = context.historyFor(branch.getRefName());
			CommitId hash = history.commitAt(rev - 1);
			if (hash != null) {
				long atticRev = history.lastRevisionBefore(rev - 1, 1);
				RefSpec2 nodeAttic = resolver.nameAtticRef(
						context.getConfig().getBranchSpec(),
						branch,
						atticRev);
				writeNodeAndCommit(workspace, nodeAttic, hash, true);
			}
		}
		onNode(workspace, branch.getRefName());
	}

	/**
	 * No commit info is produced; results reach callers through getRoot and the listener.
	 */
	@Override
	public SVNCommitInfo closeEdit() {
		return null;
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		revisionSource.changeDirProperty(name, value);
	}

	@Override
	public void openTarget(Branch branch, long revision) {
		revisionSource.openTarget(branch, revision);
		currentBranch = branch;
		logFetching();
		currentCommit = null;
	}

	/**
	 * The delegate is flushed first so its root, target and children are final before fetchBranch
	 * reads them through collectParents.
	 */
	@Override
	public void flush() {
		revisionSource.flush();
		stateHolder.rewind();
		fetchBranch(stateHolder.getTarget());
	}

	@Override
	public void setDelegate(NodeListener decorator) {
		wrapped = decorator;
	}

	@Override
	public void setListener(CommitVisitor finisher) {
		progressListener = finisher;
	}

	/**
	 * Flushes the state to concrete SCM structure.
	 */
	private void fetchBranch(CommitId target) {
		CommitId effectiveTarget = target;
		// With no target tree, the tree written from a new TreeDirectory is committed instead.
		if (effectiveTarget == null) {
			effectiveTarget = new TreeDirectory().writeTree(
					workspace);
		}

		// When the workspace supports the session's ref kind, no parents are collected and the
		// commit becomes a root commit.
		List parents = workspace.isRefSupported(context.getRefKind())
				? Collections.emptyList()
				: collectParents(fetchContext.getRevisionNumber());
		boolean existingBranch = branchExists(context, currentBranch);
		// Holds only for exactly one parent whose tree equals the target. For example, parent P
		// with tree T and target T gives true, while two parents always give false.
		boolean noChanges = parents.size() == 1
				&& effectiveTarget.equals(workspace
						.resolveTree((CommitId) parents.get(0)));
		boolean inheritParent = shouldReuseCommit(
				currentBranch,
				fetchContext,
				parents,
				effectiveTarget,
				noChanges);
		// A change in content always writes; an unchanged tree writes only if the policy says so.
		boolean write = !noChanges
				|| policy.shouldWrite(workspace,
						context,
						currentBranch,
						fetchContext,
						parents,
						existingBranch,
						inheritParent);
		// A mapped commit bypasses writing. Its binding to the Subversion path and revision is
		// stored only when the object resolver has none for it yet.
		CommitId mapped = branchMapper == null
				? null
				: branchMapper.resolve(currentBranch,
						fetchContext.getRevisionNumber());
		boolean fetched = true;
		if (mapped != null) {
			currentCommit = mapped;
			if (workspace
					.getObjectResolver()
					.lookup(currentCommit) == null) {

				String svnPath = currentBranch.getSvnPath();
				RefSpec origin = fetchContext
						.getRevision()
						.appendPathEncoded(svnPath, false);
				RepoBinding info = new RepoBinding(
						origin,
						fetchContext.getRevisionNumber(),
						fetchContext.getRevisionText());
				workspace.getObjectResolver().storeBinding(currentCommit, info);
			}
		} else if (write) {
			// The Subversion author is used as both author and committer.
			PersonIdent authorInfo = fetchContext.getAuthor();
			PersonIdent committerInfo = fetchContext.getAuthor();

			CommitBuilder builder = new CommitBuilder();
			builder.setTreeId(CommitId.toObjectId(effectiveTarget));
			builder.setAuthor(authorInfo);
			builder.setCommitter(committerInfo);

			ObjectId[] parentIds = new ObjectId[parents.size()];
			for (int i = 0; i < parentIds.length; ++i) {
				parentIds[i] = ((CommitId) parents.get(i)).getObjectId();
			}
			builder.setParentIds(parentIds);

			String svnPath = currentBranch.getSvnPath();
			RefSpec origin = fetchContext.getRevision().appendPathEncoded(svnPath,
					false);
			RepoBinding info = new RepoBinding(
					origin,
					fetchContext.getRevisionNumber(),
					fetchContext.getRevisionText());

			String message = messageBuilder.rewrite(authorInfo,
					committerInfo,
					fetchContext.getLogMessage(),
					svnPath,
					fetchContext.getRevisionNumber(),
					fetchContext.getCleanMessage());
			currentCommit = workspace
					.getObjectResolver()
					.writeCommit(builder, message, info);
		} else if (parents.size() > 0) {
			currentCommit = (CommitId) parents.get(0);
		} else {
			// With no mapping, no write and no parents, the ref and history are left untouched.
			fetched = false;
			currentCommit = null;
		}

		if (fetched) {
			Log.getLogger().debug("fetched: "
					+ "hash = "
					+ currentCommit
					+ ", branch = "
					+ currentBranch.getRefName()
					+ ", revision = "
					+ fetchContext.getRevisionNumber());
			// Suspension is lifted only while the branch tail is written, then restored to its
			// previous value.
			boolean suspendedScan = context.isSuspended();
			context.setSuspended(false);
			RefHistory history = context.historyFor(currentBranch.getRefName());
			writeBranchTail(
					currentBranch,
					history,
					fetchContext.getRevisionNumber(),
					parents);

			context.setSuspended(suspendedScan);
			writeNodeAndCommit(workspace,
					currentBranch.getRefName(),
					currentCommit,
					true);
			// A tag is written only when tags are enabled and the tags spec holds an entry for
			// this branch's path.
			if (createTags && existingBranch) {
				CommitId storedTag = createTag(currentCommit,
						inheritParent,
						write,
						parents);

				RefSpec2 tagRef = nodeOf(context, currentBranch);
				writeNodeAndCommit(workspace, tagRef, storedTag, true);
			}
			progressListener.visit(currentCommit,
					currentBranch,
					fetchContext.getRevisionNumber());
			// With ref-kind support there are no parents, so earlier history is cleared before
			// this commit is recorded.
			if (workspace.isRefSupported(context.getRefKind())) {
				history.reset();
			}
			history.record(currentCommit, fetchContext.getRevisionNumber());
			if (branchMapper != null && mapped != null) {
				branchMapper.record(mapped,
						currentBranch,
						fetchContext.getRevisionNumber());
			}
		}

		// Cleared so that every flush needs a fresh openTarget.
		currentBranch = null;
	}

	private CommitId createTag(CommitId currentCommit, boolean inheritParent, boolean write,
			List parents) {

		// Tags the single parent only when a new commit was written for a copy that left the tree
		// unchanged; otherwise it tags currentCommit.
		CommitId tagTarget = chooseCommit(currentCommit,
				inheritParent,
				write,
				parents);
		TagBuilder tagBuilder = new TagBuilder();
		tagBuilder.setMessage(fetchContext.getCleanMessage());
		tagBuilder.setObjectId(tagTarget.getObjectId(), 1);
		tagBuilder.setTagger(fetchContext.getAuthor());
		tagBuilder.setTag(currentBranch.getRefName().getName());
		return workspace.writeTag(tagBuilder);
	}

	private CommitId chooseCommit(CommitId currentCommit, boolean inheritParent, boolean write,
			List parents) {

		if (!write) {
			return currentCommit;
		}
		if (!inheritParent) {
			return currentCommit;
		}
		// inheritParent implies noChanges, which already required exactly one parent.
		Log.checkEquals(1,
				parents.size());
		return (CommitId) parents.get(0);
	}

	private boolean shouldReuseCommit(Branch currentBranch, CommitInfo2 fetchContext,
			List parents,
			CommitId target, boolean noChanges) {

		// True only when this revision added or replaced the branch path by copy and the tree
		// equals the single parent's tree.
		FileChange change = fetchContext
				.getContext()
				.findChange(currentBranch.getSvnPath());
		if (change != null && change.isCopy()) {
			if (change.isAdded() || change.isReplaced()) {
				return noChanges;
			}
		}
		return false;
	}

	private void writeBranchTail(Branch parent, RefHistory history, long revision, List parents) {
		// Finds the branch's last recorded commit before this revision. When that commit is not
		// among the new parents, it would otherwise become unreachable from the moved ref, so it
		// is kept under an attic ref named for its revision.
		long lastRev = history.lastRevisionBefore(revision - 1, 0);
		if (lastRev == -1) {
			return;
		}

		CommitId lastHash = history.commitAt(lastRev);
		if (lastHash == null) {
			return;
		}

		boolean writeLastCommit = false;
		for (Iterator it = parents.iterator(); it.hasNext();) {
			CommitId next = (CommitId) it.next();
			if (next.equals(lastHash)) {
				writeLastCommit = true;
			}
		}

		if (!writeLastCommit) {
			RefSpec2 nodeAttic = resolver.nameAtticRef(
					context.getConfig().getBranchSpec(),
					parent,
					lastRev);
			writeNodeAndCommit(workspace, nodeAttic, lastHash, false);
		}
	}

	private List collectParents(long newRev) {
		CommitId parent1 = revisionSource.getRoot();
		CommitId parent2 = revisionSource.getTarget();
		List childPaths;
		// The stored paths apply only to the revision set with setRevision, and they are copied
		// before merging. Any other revision uses the delegate's children.
		if (parentCommits != null && lastRevision == newRev) {
			childPaths = new ArrayList();
			childPaths.addAll(parentCommits);
		} else {
			childPaths = revisionSource.getChildren();
		}
		return mode.mergePaths(parent1, parent2, childPaths);
	}

	private void logFetching() {
		Log.getLogger().info("fetching: "
				+ "branch = "
				+ currentBranch.getRefName()
				+ ", revision = "
				+ fetchContext.getRevisionNumber()
				+ ", receivedFileCount="
				+ fileCounter.getCount());
	}

	private static boolean branchExists(SvnSession context, Branch currentBranch) {
		Branch start = context
				.getConfig()
				.getBranchSpec()
				.getTags();
		// Returns true only when a tags spec exists and has a ref for the branch's Subversion
		// path.
		return start != null && start.findRef(currentBranch.getSvnPath()) != null;
	}

	private static RefSpec2 nodeOf(SvnSession context, Branch branch) {
		// Both lookups are required to be non-null; this is only called after branchExists
		// returned true for the same branch.
		Branch root = Log.requireNonNull(context
				.getConfig()
				.getBranchSpec()
				.getTags());
		return RefSpec2.ofTag(Log.requireNonNull(root
				.findRefName(branch.getSvnPath())));
	}

}
