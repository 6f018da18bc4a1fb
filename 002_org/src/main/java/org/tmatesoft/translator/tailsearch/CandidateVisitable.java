/*
 * Something that can feed commits one at a time to a CandidateVisitor.
 */
package org.tmatesoft.translator.tailsearch;

public interface CandidateVisitable {

    public void visit(CandidateVisitor visitor);

}
