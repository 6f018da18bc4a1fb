/*
 * Tracks an edit over a Git tree as a stack of WorkItem nodes, one per open directory, with a
 * parallel stack of path segments. openPath and openBranch first pick a starting commit for the
 * target branch, then clear both stacks and push a root PrefixedTreeEditor over that commit's
 * tree. The root is driven by a PropertiesManager whose property handlers are chosen by the
 * include flags. openEmptyPath pushes an empty root without clearing. pushPath descends one
 * segment, and popPath folds the child's commit back into the parent's tree node. setHandler and
 * setNeedsRoot are read only while a root is being built, so they must be called before opening
 * one. The methods after the marked comment are aliases of the core ones.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.CommitRange;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRuleSet;
import com.miratra.svngitkit.core.internal.eol.EolPropertyHandler;
import com.miratra.svngitkit.core.internal.eol.ExecutableHandler;
import com.miratra.svngitkit.core.internal.eol.ExternalsProperty;
import com.miratra.svngitkit.core.internal.eol.FilterAttributeHandler;
import com.miratra.svngitkit.core.internal.eol.GitlinkPropertyHandler;
import com.miratra.svngitkit.core.internal.eol.IgnoreProperty;
import com.miratra.svngitkit.core.internal.eol.PropertyCollector;
import com.miratra.svngitkit.core.internal.eol.SymlinkHandler;
import com.miratra.svngitkit.core.internal.properties.PrefixedTreeEditor;
import com.miratra.svngitkit.core.internal.properties.PropertiesManager;
import com.miratra.svngitkit.core.internal.properties.TreeNodeEditor;
import com.miratra.svngitkit.core.internal.properties.WorkItem;

import java.util.Collections;
import java.util.Stack;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;

public class FileEditorFactory {
  private final GitSvnRepository repository;
  private final FetchState remoteBinding;

  private final boolean includeDirProps;
  private final boolean includeFileProps;
  private final boolean includeExternals;
  private final boolean includeMergeInfo;

  /**
   * nodes and pathNames are always pushed and popped together, so pathNames at index i names the
   * directory held in nodes at index i. The bottom entries are the root node and the empty
   * segment.
   */
  private final Stack<WorkItem> nodes;
  private final Stack<String> pathNames;
  /**
   * The PropertiesManager of the most recently built root; each open replaces it, and finishDriver
   * initializes only this one.
   */
  private PropertiesManager currentDriver;
  /**
   * Copied into the driver by setRecursive when a root is built, so a later change affects only
   * roots opened afterwards.
   */
  private boolean needsRoot;
  private PropertyRuleSet extraHandler;
  private final PathFilter filter;

  public FileEditorFactory(GitSvnRepository repository, FetchState remoteBinding, PathFilter filter, boolean includeDirProps, boolean includeFileProps, boolean includeExternals,
                           boolean includeMergeInfo) {
    this.repository = repository;
    this.remoteBinding = remoteBinding;
    this.filter = filter;

    this.includeDirProps = includeDirProps;
    this.includeFileProps = includeFileProps;
    this.includeExternals = includeExternals;
    this.includeMergeInfo = includeMergeInfo;
    this.nodes = new Stack<WorkItem>();
    this.pathNames = new Stack<String>();
  }

  public boolean isRootLevel() {
    // Depth 1 means only the root is on the stack and no directory has been pushed below it.
    return depth() == 1;
  }

  public WorkItem peekNode() {
    return nodes.peek();
  }

  public WorkItem parentNode() {
    // The stack must not be empty. With only the root open, the root serves as its own parent.
    Log.require(nodes.size() > 0);

    if (nodes.size() == 1) {
      return nodes.peek();
    }
    return nodes.get(nodes.size() - 2);
  }

  public void setHandler(PropertyRuleSet handler) {
    this.extraHandler = handler;
  }

  public void setNeedsRoot(boolean v) {
    this.needsRoot = v;
  }

  @SneakyThrows
  public WorkItem openBranch(BranchBinding srcBranch, long srcRevision, String targetBranch, long targetRevision) {
    // targetBranch is a path string resolved through the remote's branch layout; an unknown path
    // fails here before any stack is touched.
    BranchBinding targetBinding = remoteBinding.getRemoteInfo().getBranchInfo().findBranch(targetBranch);
    if (targetBinding == null) {
      throw new GitKitException2("Cannot compute branch binding for " + targetBranch + " for remote " + remoteBinding.getRemoteName());
    }
    WorkItem node = openPath(srcBranch, srcRevision, targetBinding, targetRevision);
    // Each segment of the binding's relative path is pushed below the root in turn, so a
    // two-segment path ends at depth 3.
    for (String seg : PathUtils.segments(targetBinding.relativePath(targetBranch))) {
      node = pushPath(seg);
    }

    // Only the deepest node reached is updated before being returned.
    node.update();
    return node;
  }

  public WorkItem openEmptyPath(BranchBinding srcBranch, long srcRevision, BranchBinding targetBranch, long targetRevision) {
    pushRootNode(srcBranch, srcRevision, targetBranch, targetRevision);
    WorkItem top = nodes.peek();
    top.update();
    return top;
  }

  public WorkItem pushPath(String path) {
    WorkItem parent = nodes.peek();
    // The parent learns which child is being opened. If its result is still missing, it is
    // committed before getChild is asked for the child.
    parent.setPath(path);
    if (parent.getResult().isMissing()) {
      parent.commit();
    }
    WorkItem child = parent.getChild();
    nodes.push(child);
    pathNames.push(path);
    return child;
  }

  public void popPath() {
    // Reverses pushPath. The child's commit becomes the parent's copy-from, the popped segment
    // becomes its path, and the modified node is stored back with setValue. Popping the root
    // leaves an empty stack, and peek then throws EmptyStackException.
    String path = pathNames.pop();
    CommitId commit = nodes.pop().getConflict();
    TreeNode pop = nodes.peek().getResult();
    pop.setCopyFrom(commit);
    pop.setPath(path);
    nodes.peek().setValue(pop);
  }

  /**
   * Joins the segments bottom to top and trims slashes. For example, pathNames ["", "trunk",
   * "src"] builds "/trunk/src/", the trailing slash is dropped, then the leading one, giving
   * "trunk/src". With only the root open the result is "".
   */
  public String getPath() {
    StringBuilder path = new StringBuilder();

    for (String segment : pathNames) {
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

  public CommitId currentCommit() {
    return nodes.peek().getConflict();
  }

  public int depth() {
    return nodes.size();
  }

  public void reset() {
    // Only the stacks are cleared; currentDriver survives, so finishDriver still reaches the last
    // driver built.
    nodes.clear();
    pathNames.clear();
  }

  public void finishDriver() {
    if (currentDriver != null) {
      // Drivers replaced by a later open are never initialized here.
      currentDriver.initialize();
    }
  }

  private void openCommit(CommitId oid, BranchBinding branchBinding, long r, BranchBinding overrideBinding, long or) {
    nodes.clear();
    pathNames.clear();
    // A null commit means there is no tree to start from, so an empty root is pushed instead of
    // reading one.
    if (oid != null) {
      ObjectId tree = repository.getCommit(oid).getTree();
      openTreeNode(tree, branchBinding, r, overrideBinding, or);
    } else {
      pushRootNode(branchBinding, r, overrideBinding, or);
    }
  }

  private void pushRootNode(BranchBinding branchBinding, long r, BranchBinding overrideBinding, long or) {
    // The root of an empty tree; its driver is built with createDriver, not createDriverForPath.
    WorkItem mainNode = TreeNodeEditor.forRepository(repository);
    currentDriver = createDriver(branchBinding, r, overrideBinding, or, filter);
    nodes.push(new PrefixedTreeEditor(mainNode, currentDriver, "", true));
    pathNames.push("");
  }

  /**
   * Unlike createDriverForPath, this passes the source pair to attachHandlers as the override pair
   * too. SymlinkHandler therefore sees r instead of or, while the PropertiesManager itself still
   * gets the override pair.
   */
  private PropertiesManager createDriver(BranchBinding branchBinding, long r, BranchBinding overrideBinding, long or, PathFilter filter) {
    currentDriver = new PropertiesManager(this.repository, remoteBinding, Collections.emptyList(), overrideBinding, or);
    currentDriver = attachHandlers(branchBinding, r, branchBinding, r, filter, currentDriver);
    return currentDriver;
  }

  private PropertiesManager createDriverForPath(BranchBinding branchBinding, long r, BranchBinding overrideBinding, long or, PathFilter filter) {
    currentDriver = new PropertiesManager(this.repository, remoteBinding, Collections.emptyList(), overrideBinding, or);
    currentDriver = attachHandlers(branchBinding, r, overrideBinding, or, filter, currentDriver);
    return currentDriver;
  }

  /**
   * Handlers are added in a fixed order. Gitlink, executable and symlink handlers are always
   * added; ignore, externals, eol and PropertyCollector follow according to the include flags, and
   * the filter-attribute handler last. Only the override revision is read from the override pair.
   */
  private PropertiesManager attachHandlers(BranchBinding sourceBinding, long sourceRev, BranchBinding overrideBinding, long or, PathFilter filter, PropertiesManager m) {
    GitlinkPropertyHandler gitlinkHandler = new GitlinkPropertyHandler();
    m.addHandler(gitlinkHandler);
    m.addHandler(new ExecutableHandler());

    m.addHandler(new SymlinkHandler(repository, remoteBinding, sourceRev, sourceBinding, or));

    if (includeDirProps) {
      IgnoreProperty handler = new IgnoreProperty(repository, sourceBinding, filter);
      m.addHandler(handler);
    }

    if (includeExternals) {
      ExternalsProperty externalsProperty = new ExternalsProperty(repository, remoteBinding, sourceBinding);
      m.addHandler(externalsProperty);
    }

    if (includeFileProps) {
      EolPropertyHandler handler = new EolPropertyHandler(repository, m.getRootDirectory(), sourceBinding, filter);
      m.addHandler(handler);
    }

    if (includeMergeInfo) {
      // PropertyCollector receives the handler list as it stands at this point, which holds only
      // the handlers added above it.
      PropertyCollector handler = new PropertyCollector(repository, m.getRootDirectory(), m.getHandlers(), sourceBinding, filter);
      m.addHandler(handler);
    }

    // This handler depends only on the repository having a change listener, not on any include
    // flag.
    if (repository.getChangeListener() != null) {
      FilterAttributeHandler handler = new FilterAttributeHandler(repository, m.getRootDirectory(), sourceBinding, filter);
      m.addHandler(handler);
    }

    // extraHandler replaces the eol rule set, and only if setHandler was called before the root
    // was opened.
    if (extraHandler != null) {
      // Replaces the manager's eol store only when setHandler was called before this root was
      // built.
      m.setEolStore(extraHandler);
    }

    m.setRecursive(needsRoot);
    return m;
  }

  private void openTreeNode(ObjectId tree, BranchBinding branchBinding, long r, BranchBinding overrideBinding, long or) {
    if (tree == null) {
      pushRootNode(branchBinding, r, overrideBinding, or);
    } else {
      // Reached only with a non-null tree, which ofNonZero wraps.
      TreeNodeEditor n = new TreeNodeEditor(repository, CommitId.ofNonZero(tree));
      currentDriver = createDriverForPath(branchBinding, r, overrideBinding, or, filter);
      nodes.push(new PrefixedTreeEditor(n, currentDriver, "", true));
      pathNames.push("");
    }
  }

  /**
   * The commit range recorded for the target branch's Git reference is passed, together with both
   * branch and revision pairs, to AbstractNodeEditor.selectNode, which picks the commit to start
   * from. openCommit then clears the stacks and roots them at that commit's tree, or at an empty
   * root if selectNode returns null.
   */
  public WorkItem openPath(BranchBinding srcBranch, long srcRevision, BranchBinding targetBranch, long targetRevision) {
    FetchState binding = remoteBinding;
    CommitRange range = binding.getCommitRange(targetBranch.getGitReference());
    CommitId commit = AbstractNodeEditor.selectNode(repository, remoteBinding, range, srcBranch, srcRevision, targetBranch, targetRevision);
    openCommit(commit, srcBranch, srcRevision, targetBranch, targetRevision);
    WorkItem top = nodes.peek();
    top.update();
    return top;
  }

  // The session steps under the names GitTreeEditor and FileDeltaEditor use.

  public WorkItem getWorkItem() {
    // The innermost open node.
    return peekNode();
  }

  public WorkItem getDirectoryItem() {
    // Same as parentNode: the root counts as its own parent.
    return parentNode();
  }

  public String getCurrentDirectoryName() {
    return getPath();
  }

  public boolean isDone() {
    // True only while the root alone is open; an empty stack gives false.
    return isRootLevel();
  }

  public void close() {
    finishDriver();
  }

  public void setFirstFetch(boolean firstFetch) {
    // Affects only roots opened after this call.
    setNeedsRoot(firstFetch);
  }

  public WorkItem removeEntry(String path) {
    // Descends into path exactly as pushPath does; nothing is removed here.
    return pushPath(path);
  }

  public void closeDirectory() {
    popPath();
  }

  public WorkItem openNew(BranchBinding srcBranch, long srcRevision, BranchBinding targetBranch, long targetRevision) {
    // Does not clear the stacks first, unlike openFromRevision.
    return openEmptyPath(srcBranch, srcRevision, targetBranch, targetRevision);
  }

  public WorkItem openFromRevision(BranchBinding srcBranch, long srcRevision, BranchBinding targetBranch, long targetRevision) {
    return openPath(srcBranch, srcRevision, targetBranch, targetRevision);
  }

  public WorkItem openFileCopy(BranchBinding srcBranch, long srcRevision, String targetBranch, long targetRevision) {
    // Same as createEditor: both delegate to openBranch.
    return openBranch(srcBranch, srcRevision, targetBranch, targetRevision);
  }

  public WorkItem createEditor(BranchBinding srcBranch, long srcRevision, String targetBranch, long targetRevision) {
    return openBranch(srcBranch, srcRevision, targetBranch, targetRevision);
  }
}
