/*
 * Callback that receives each commit fed by a CandidateVisitable.
 */
package org.tmatesoft.translator.tailsearch;

import org.tmatesoft.translator.graph.CommitNode;

public interface CandidateVisitor {

    public void accept(CommitNode candidate);

}
