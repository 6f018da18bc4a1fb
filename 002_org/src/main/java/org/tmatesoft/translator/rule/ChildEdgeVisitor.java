/*
 * Feeds a candidate visitor each link of its host tail node, in the order getLinks returns them;
 * ProfileRule attaches it as a child of the node it has just processed.
 */
package org.tmatesoft.translator.rule;

import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.tailsearch.CandidateVisitable;
import org.tmatesoft.translator.tailsearch.CandidateVisitor;
import org.tmatesoft.translator.tailsearch.MutableTailNode;

class ChildEdgeVisitor implements CandidateVisitable {

  final MutableTailNode host;
  final ProfileRule profile;

  ChildEdgeVisitor(ProfileRule profile, MutableTailNode host) {
    this.profile = profile;
    this.host = host;
  }

  @Override
  public void visit(CandidateVisitor consumer) {
    for (CommitNode link : host.getLinks()) {
      consumer.accept(link);
    }
  }
}
