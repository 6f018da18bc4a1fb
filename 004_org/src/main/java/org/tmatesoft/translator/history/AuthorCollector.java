/*
 * Gathers the distinct, non-empty author names of the commits seen during a history walk, checking
 * for cancellation before each commit.
 */
package org.tmatesoft.translator.history;

import java.util.Collection;
import java.util.HashSet;

import org.tmatesoft.translator.history2.CommitVisitor;

class AuthorCollector implements CommitVisitor {

    private final Collection<String> authors;
    final HistoryQuery history;
    
    @Override
    public void visit(CommitInfo entry) {
        history.checkCancelled();
        String author = entry.getCommit().getAuthorIdent().getName();
        // Null and empty names are skipped, and the HashSet drops duplicates, so the result has no
        // order.
        if (author != null && !"".equals(author)) {
            authors.add(author);
        }
    }
    
    public AuthorCollector(HistoryQuery history) {
        this.history = history;
        authors = new HashSet<String>();
    }
    
    public Collection<String> getAuthors() {
        return authors;
    }
}
