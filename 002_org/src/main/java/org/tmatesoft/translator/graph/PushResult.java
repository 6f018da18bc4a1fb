/*
 * Pairs a translation plan with the refs found to be non-fast-forward; the set is null when push
 * ran in ignore mode.
 */
package org.tmatesoft.translator.graph;

import java.util.Set;

public class PushResult {

  private final TranslationPlan plan;
  private final Set<RefKey> rejectedNodes;

  public PushResult(TranslationPlan plan, Set<RefKey> rejectedNodes) {
    this.plan = plan;
    this.rejectedNodes = rejectedNodes;
  }

  public TranslationPlan getPlan() {
    return plan;
  }

  public Set<RefKey> getRejectedNodes() {
    return rejectedNodes;
  }

}
