package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefHistory;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.attributes.special.EolHandler;
import com.miratra.svngitkit.core.internal.attributes.special.ExecutableBitHandler;
import com.miratra.svngitkit.core.internal.attributes.special.ExternalsHandler;
import com.miratra.svngitkit.core.internal.attributes.special.IgnoreHandler;
import com.miratra.svngitkit.core.internal.attributes.special.SvnAttributesHandler;
import com.miratra.svngitkit.core.internal.attributes.special.SymlinkHandler;
import com.miratra.svngitkit.core.internal.attributes.special.TreeHandler;
import com.miratra.svngitkit.core.internal.attributes2.FileNode;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;
import com.miratra.svngitkit.core.internal.attributes2.TreeSource;
import com.miratra.svngitkit.core.internal.properties.PropertyRuleSet;

import java.util.Collections;
import java.util.Stack;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;

/**
 * The tree edit of one branch for NodeEditor: a stack of NodeEntry levels, one per directory being
 * edited, each run through a PropertiesManager with the property handlers, and the names of the
 * levels. The root is pushed with the name "".
 */
public class NodeSession {
	private final GitContext repository;
	private final SvnSession session;

	private final boolean includeDirProps;
	private final boolean includeExternals;
	private final boolean includeFileProps;
	private final boolean includeMergeInfo;

	private final Stack nodes;
	private final Stack pathNames;
	private PropertiesManager currentManager;
	private boolean firstFetch;
	private PropertyRuleSet propertyRules;
	private final DispatchState filter;

	public NodeSession(GitContext repository, SvnSession session, DispatchState filter, boolean includeDirProps, boolean includeExternals, boolean includeFileProps,
			boolean includeMergeInfo) {
		this.repository = repository;
		this.session = session;
		this.filter = filter;

		this.includeDirProps = includeDirProps;
		this.includeExternals = includeExternals;
		this.includeFileProps = includeFileProps;
		this.includeMergeInfo = includeMergeInfo;
		this.nodes = new Stack();
		this.pathNames = new Stack();
	}

	/**
	 * True when only the root level is on the stack.
	 */
	public boolean isDirty() {
		return nodes.size() == 1;
	}

	public NodeEntry getEntry() {
		return (NodeEntry) nodes.peek();
	}

	/**
	 * At root level the root is its own parent. The stack must not be empty.
	 */
	public NodeEntry getDirectoryEntry() {
		Log.require(nodes.size() > 0);

		if (nodes.size() == 1) {
			return (NodeEntry) nodes.peek();
		}
		return (NodeEntry) nodes.get(nodes.size() - 2);
	}

	public void setPropertyRules(PropertyRuleSet rules) {
		this.propertyRules = rules;
	}

	public void setFirstFetch(boolean firstFetch) {
		this.firstFetch = firstFetch;
	}

	/**
	 * Opens the branch containing targetBranch as it was at sourceRevision, then descends to
	 * targetBranch.
	 */
	@SneakyThrows
	public NodeEntry startFromPath(Branch branch, long revision, String targetBranch, long targetRevision) {
		Branch targetBinding = session.getConfig().getBranchSpec().findBranch(targetBranch);
		// The target branch must resolve in the branch layout.
		if (targetBinding == null) {
			throw new GitKitException2("Cannot compute branch binding for " + targetBranch + " for remote " + session.getId());
		}
		NodeEntry node = startFromRevision(branch, revision, targetBinding, targetRevision);
		// Descends one level per segment of the target branch path relative to its binding.
		for (String segment : PathUtils.segments(targetBinding.relativePath(targetBranch))) {
			node = enterDirectory(segment);
		}

		// Only the deepest level is entered.
		node.enterVirtual();
		return node;
	}

	public NodeEntry startWithoutSource(Branch branch, long revision, Branch targetBranch, long targetRevision) {
		pushRoot(branch, revision, targetBranch, targetRevision);
		NodeEntry top = getEntry();
		top.enterVirtual();
		return top;
	}

	/**
	 * Finds the commit of targetBranch at targetRevision, reopens the stack from that commit's
	 * tree and enters the root level.
	 */
	public NodeEntry startFromRevision(Branch branch, long revision, Branch targetBranch, long targetRevision) {
		RefHistory history = session.getHistory(targetBranch.getRefSpec());
		CommitId commit = BaseEditor.resolveCommit(repository, session, history, branch, revision, targetBranch, targetRevision);
		openCommit(commit, branch, revision, targetBranch, targetRevision);
		NodeEntry top = getEntry();
		top.enterVirtual();
		return top;
	}

	public NodeEntry enterDirectory(String path) {
		NodeEntry parent = getEntry();
		parent.setName(path);
		// A parent whose entry is missing is created before its child is taken.
		if (parent.getEntry().isReplaced()) {
			parent.finish();
		}
		NodeEntry child = parent.enterChild();
		nodes.push(child);
		pathNames.push(path);
		return child;
	}

	/**
	 * The tree id of the level left becomes the id of its entry in the parent level, which is
	 * stored back there. The root must stay on the stack.
	 */
	public void leaveDirectory() {
		String path = (String) pathNames.pop();
		CommitId commit = ((NodeEntry) nodes.pop()).getCommitId();
		SvnNode node = getEntry().getEntry();
		node.setCommitId(commit);
		node.setPath(path);
		getEntry().setNode(node);
	}

	/**
	 * Example: names ["", "trunk", "src"] build "/trunk/src/", which loses its trailing slash and
	 * then its leading slash to give "trunk/src". With only the root on the stack the result is "".
	 */
	public String getDirectoryName() {
		StringBuilder path = new StringBuilder();

		for (Object segment : pathNames) {
			path.append(segment).append('/');
		}
		if (path.length() > 0) {
			path.deleteCharAt(path.length() - 1);
		}
		if (path.length() > 0 && path.charAt(0) == '/') {
			path.deleteCharAt(0);
		}
		return path.toString();
	}

	public void flush() {
		// Does nothing until a root level has been pushed.
		if (currentManager != null) {
			currentManager.reset();
		}
	}

	private void openCommit(CommitId commitId, Branch branch, long revision, Branch targetBranch, long targetRevision) {
		nodes.clear();
		// With no commit, the root starts from an empty tree.
		if (commitId != null) {
			ObjectId tree = repository.parseCommit(commitId).getTree();
			openTree(tree, branch, revision, targetBranch, targetRevision);
		} else {
			pushRoot(branch, revision, targetBranch, targetRevision);
		}
	}

	private void pushRoot(Branch branch, long revision, Branch targetBranch, long targetRevision) {
		NodeEntry root = TreeSource.forRepository(repository);
		// An empty root gives the symlink handler the source revision twice; openTree gives it the
		// target revision as its second one.
		currentManager = createManager(branch, revision, revision, targetBranch, targetRevision);
		nodes.push(new FileNode(root, currentManager, "", true));
		pathNames.push("");
	}

	private void openTree(ObjectId tree, Branch branch, long revision, Branch targetBranch, long targetRevision) {
		// A null tree falls back to the same empty root as a missing commit.
		if (tree == null) {
			pushRoot(branch, revision, targetBranch, targetRevision);
		} else {
			NodeEntry root = new TreeSource(repository, CommitId.fromNonZeroId(tree));
			currentManager = createManager(branch, revision, targetRevision, targetBranch, targetRevision);
			nodes.push(new FileNode(root, currentManager, "", true));
			pathNames.push("");
		}
	}

	private PropertiesManager createManager(Branch sourceBranch, long sourceRevision, long symlinkRevision, Branch targetBranch, long targetRevision) {
		PropertiesManager manager = new PropertiesManager(repository, session, Collections.emptyList(), targetBranch, targetRevision);
		manager.addHandler(new TreeHandler());
		manager.addHandler(new ExecutableBitHandler());

		manager.addHandler(new SymlinkHandler(repository, session, sourceRevision, sourceBranch, symlinkRevision));

		if (includeDirProps) {
			manager.addHandler(new IgnoreHandler(repository, sourceBranch, filter));
		}

		if (includeExternals) {
			manager.addHandler(new ExternalsHandler(repository, session, sourceBranch));
		}

		if (includeFileProps) {
			// The EOL handler is added before SvnAttributesHandler, which gets the handlers as
			// they stand at that point.
			manager.addHandler(new EolHandler(repository, manager.getSvnAttributesTree(), sourceBranch, filter));
		}

		if (includeMergeInfo) {
			manager.addHandler(new SvnAttributesHandler(repository, manager.getSvnAttributesTree(), manager.getHandlers(), sourceBranch, filter));
		}

		// The rules replace the default ones only if setPropertyRules was called before the root
		// was opened.
		if (propertyRules != null) {
			manager.setMode(propertyRules);
		}

		// firstFetch is read when the manager is built, so setFirstFetch affects only managers
		// created afterwards.
		manager.setFlag(firstFetch);
		return manager;
	}
}
