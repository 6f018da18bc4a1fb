/*
 * Replays SVN revisions into Git trees. perform runs a BranchEnumerator that includes master and
 * excludes other branches, and its ReplayCallback sends each reported revision back into
 * replayRevision. replayRevision resolves the commit's tree and opens a remote session for the
 * prefix. It then fills a PropertiesManager with handlers in a fixed order, some enabled by the
 * three flags. Finally it walks the tree from the empty root path with a TreeWalker that uses the
 * configured comparator and listener.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.attributes.special.EolHandler;
import com.miratra.svngitkit.core.internal.attributes.special.ExternalsHandler;
import com.miratra.svngitkit.core.internal.attributes.special.ExecutableBitHandler;
import com.miratra.svngitkit.core.internal.attributes.special.IgnoreHandler;
import com.miratra.svngitkit.core.internal.attributes.special.SvnAttributesHandler;
import com.miratra.svngitkit.core.internal.attributes.special.SymlinkHandler;
import com.miratra.svngitkit.core.internal.attributes.special.TreeHandler;
import com.miratra.svngitkit.core.internal.attributes2.FileNode;
import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;
import com.miratra.svngitkit.core.internal.attributes2.TreeSource;
import com.miratra.svngitkit.core.internal.attributes2.TreeWalker;
import com.miratra.svngitkit.core.internal.editor.DispatchState;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import lombok.SneakyThrows;
import org.tmatesoft.svn.core.SVNException;

/**
 Rebuilds the Git tree of every enumerated SVN revision, applying the configured property handlers.
 */
public class RevisionReplayer extends AbstractSvnOperation {

  private boolean ignoreExternals;
  private boolean fetchContent;
  private boolean keepIds;

  private NodeListener mode;
  private Comparator comparator;

  public RevisionReplayer(GitContext context) {
    super(context);
  }

  @Override
  protected void perform(SyncListener listener) {
    BranchEnumerator enumerator = new BranchEnumerator(repository);
    enumerator.setIncludeMaster(true);
    enumerator.setIncludeOthers(false);
    enumerator.setMode(new ReplayCallback(this));
    enumerator.run(listener);
  }

  /**
   * No preconditions are checked before perform.
   */
  @Override
  protected void beforePerform() {
  }

  /**
   When set, an externals handler is added. Default value is <code>false</code>.
   */
  public void setIgnoreExternals(boolean ignoreExternals) {
    this.ignoreExternals = ignoreExternals;
  }

  /**
   When set, an ignore handler is added.
   Default value is <code>false</code>.
   */
  public void setFetchContent(boolean fetchContent) {
    this.fetchContent = fetchContent;
  }

  /**
   When set, an EOL handler is added (default is <code>false</code>).
   */
  public void setKeepIds(boolean keepIds) {
    this.keepIds = keepIds;
  }

  /**
   Set listener that is passed to the change builder.
   By default, no notifications sent.
   */
  public void setMode(NodeListener mode) {
    this.mode = mode;
  }

  /**
   Set comparator for the change builder. Default value is
   {@link TreeWalker#DEFAULT_COMPARATOR}.
   */
  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  @Override
  protected void init() {
    // With these defaults, replayRevision installs only TreeHandler, SymlinkHandler,
    // ExecutableBitHandler and SvnAttributesHandler.
    setMode(NodeListener.NONE);
    setComparator(TreeWalker.DEFAULT_COMPARATOR);
    setIgnoreExternals(false);
    setFetchContent(false);
    setKeepIds(false);
  }

  @SneakyThrows
  final void replayRevision(NamePrefix name, CommitId svnCommit, Branch branch, long svnCommitIndex, DispatchState dispatchState) {
    // The tree of the given commit is the parent state that TreeSource reads from.
    CommitId gitParent = repository.resolveTree(svnCommit);

    TreeWalker changeBuilder = new TreeWalker();
    TreeSource logger = new TreeSource(repository, gitParent);
    // Each replay opens its own session, found through the remote config for the prefix.
    SvnSession session = repository.createRemoteSession(repository.getRemotes().findRemoteConfig(name));

    // Starts from an empty list, and the handlers are added below in a fixed order, with
    // TreeHandler first.
    PropertiesManager propertyManager = new PropertiesManager(repository, session, Collections.emptyList(), branch, svnCommitIndex);
    propertyManager.addHandler(new TreeHandler());
    if (fetchContent)
      propertyManager.addHandler(new IgnoreHandler(repository, branch, dispatchState));
    if (ignoreExternals)
      propertyManager.addHandler(new ExternalsHandler(repository, session, branch));
    propertyManager.addHandler(new SymlinkHandler(repository, session, svnCommitIndex, branch, svnCommitIndex));
    propertyManager.addHandler(new ExecutableBitHandler());
    if (keepIds) {
      propertyManager.addHandler(new EolHandler(repository, propertyManager.getSvnAttributesTree(), branch, dispatchState));
    }
    // Added last, after every optional handler, and given the manager's handler collection and its
    // attributes tree, which EolHandler shares.
    propertyManager.addHandler(new SvnAttributesHandler(repository, propertyManager.getSvnAttributesTree(), propertyManager.getHandlers(), branch, dispatchState));

    // A single root node at the empty path covers the whole tree, and setIncludeDirectories(true)
    // makes directories visited too.
    changeBuilder.addTree(new FileNode(logger, propertyManager, "", true));
    changeBuilder.setComparator(comparator);
    changeBuilder.setListener(mode);
    changeBuilder.setIncludeDirectories(true);

    // Both checked exception types are wrapped in GitKitException2. @SneakyThrows lets other checked
    // exceptions from this method escape undeclared.
    try {
      changeBuilder.run();
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }
}
