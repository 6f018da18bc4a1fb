/*
 * Feeds a candidate visitor every pending commit node of the translation plan whose index is 0, in
 * the order the plan returns them; BranchRule attaches it as a child of tail nodes that have no
 * links.
 */
package org.tmatesoft.translator.rule;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.CandidateVisitable;
import org.tmatesoft.translator.tailsearch.CandidateVisitor;

class BranchCallback implements CandidateVisitable {

  final TranslationPlan context;
  final BranchRule owner;

  BranchCallback(BranchRule owner, TranslationPlan context) {
    this.owner = owner;
    this.context = context;
  }

  @Override
  public void visit(CandidateVisitor consumer) {
    for (CommitNode head : context.getPendingNodes()) {
      if (head.getIndex() == 0) {
        consumer.accept(head);
      }
    }
  }
}
