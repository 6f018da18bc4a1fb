/*
 * Provides a CommitFilter whose accepts method returns true for every ref.
 */
package org.tmatesoft.translator.graph;

final class AcceptAllFilter implements CommitFilter {
    @Override
    public boolean accepts(RefKey ref) {
        return true;
    }
}
