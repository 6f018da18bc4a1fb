/*
 * Callback that receives commit nodes; BranchResolver uses it to find neighbours.
 */
package org.tmatesoft.translator.branch;

import org.tmatesoft.translator.push.CommitNode;

public interface NodeVisitor {

  public void visitCommit(CommitNode node);
}
