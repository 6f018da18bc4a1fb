/*
 * Bundles, for one revision entry, an editing context built from a ChangeSetEditor's settings, a
 * driver editor layered on that context, and a skip state. The constructor builds the
 * GitTreeEditor context first and then wraps it in a CommitEditor. The node editor and merge order
 * of that CommitEditor both follow config.rev2commit. Callers bracket skipped subtrees with
 * enterSkipped and leaveSkipped. isSkipping stays true while such a subtree is open, or after
 * setActive(false).
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.RevisionEntry;

class EditorEntry {
  final ChangeSetEditor config;

  private EditorContext pipeline;
  private TreeEditor driver;
  private RevisionEntry target;
  private int depth;
  private boolean active;

  public EditorEntry(ChangeSetEditor config, RevisionEntry target) {
    this.config = config;
    pipeline = new GitTreeEditor(config.context, config.options, config.sink, config.dryRun, config.full, config.forceCommit, config.featureCacheRawPaths);
    pipeline.setHandler(config.listener);

    // rev2commit selects the REVERSED order together with MergeInfoCommits, and FORWARD together
    // with MergeInfoEditor, so order and node editor always switch as a pair.
    ListMerger mode = config.rev2commit ? ListMerger.REVERSED : ListMerger.FORWARD;
    AbstractNodeEditor nodeEditor = config.rev2commit ? new MergeInfoCommits(pipeline, config.context, config.options, config.rootUrl)
        : new MergeInfoEditor(pipeline, config.context, config.options, config.rootUrl);
    // The driver and the node editor share the same pipeline instance that getContext returns.
    driver = new CommitEditor(pipeline, config.context, config.options, mode, nodeEditor, config.sparse, config.revisionProvider, config.flag);
    driver.setEntry(target);

    this.depth = 0;
    this.target = target;
    active = true;
  }

  public long getRevision() {
    return target.getRevisionNumber();
  }

  public RevisionEntry getEntry() {
    return target;
  }

  public EditorContext getContext() {
    return pipeline;
  }

  public TreeEditor getEditor() {
    return driver;
  }

  /**
   * Either condition alone suppresses work: an open skipped subtree, or an entry switched off
   * through setActive.
   */
  public boolean isSkipping() {
    return depth > 0 || !active;
  }

  public void enterSkipped() {
    depth++;
  }

  /**
   * There is no lower bound. Each call must pair with enterSkipped, or depth goes negative and
   * isSkipping reports idle while nesting is still open.
   */
  public void leaveSkipped() {
    depth--;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
}
