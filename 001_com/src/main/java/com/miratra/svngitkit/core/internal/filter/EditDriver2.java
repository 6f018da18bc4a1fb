package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.RevisionEntry;

/**
 * Holds one edit pipeline and its driver for one target revision. It counts as busy while any
 * nesting is open or after it has been deactivated.
 */
class EditDriver2 {
  final ChangeSetEditor config;

  private EditorContext pipeline;
  private TreeEditor driver;
  private RevisionEntry target;
  private int depth;
  private boolean active;

  public EditDriver2(ChangeSetEditor config, RevisionEntry target) {
    this.config = config;
    pipeline = new GitTreeEditor(config.context, config.options, config.sink, config.ignoreAncestors, config.ignoreDescendants, config.ignoreDeleted, config.ignoreUnchanged);
    pipeline.setHandler(config.listener);

    // Reverse order switches the merger and the node editor together; flipping only one would mix
    // the two directions.
    ListMerger mode = config.reverseOrder ? ListMerger.REVERSED : ListMerger.FORWARD;
    AbstractNodeEditor nodeEditor = config.reverseOrder ? new MergeInfoCommits(pipeline, config.context, config.options, config.rootUrl)
        : new MergeInfoEditor(pipeline, config.context, config.options, config.rootUrl);
    driver = new CommitEditor(pipeline, config.context, config.options, mode, nodeEditor, config.ignoreMissing, config.revisionProvider, config.flag);
    driver.start(target);

    this.depth = 0;
    this.target = target;
    active = true;
  }

  public long getRevision() {
    return target.getRevisionNumber();
  }

  public RevisionEntry getTarget() {
    return target;
  }

  public EditorContext getPipeline() {
    return pipeline;
  }

  public TreeEditor getDriver() {
    return driver;
  }

  /**
   * A new instance starts idle: depth 0 and active.
   */
  public boolean isBusy() {
    return depth > 0 || !active;
  }

  public void beginNesting() {
    depth++;
  }

  /**
   * There is no lower bound. Each call must pair with beginNesting, or depth goes negative and
   * isBusy reports idle while nesting is still open.
   */
  public void endNesting() {
    depth--;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
}
