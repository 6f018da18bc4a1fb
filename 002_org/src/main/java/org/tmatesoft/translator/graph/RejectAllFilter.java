/*
 * Provides a CommitFilter whose accepts method returns false for every ref.
 */
package org.tmatesoft.translator.graph;

final class RejectAllFilter implements CommitFilter {
    @Override
    public boolean accepts(RefKey ref) {
        return false;
    }
}
