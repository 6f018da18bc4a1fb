/*
 * Gathers the distinct author names of replayed commits into a hash set, checking the owning
 * scanner for interruption before each commit; the caller reads the set after the replay finishes.
 */
package org.tmatesoft.translator.layout.generator;

import java.util.Collection;
import java.util.HashSet;

import org.tmatesoft.translator.history.CommitInfo;
import org.tmatesoft.translator.history.RevisionHandler;

class AuthorCollector implements RevisionHandler {

    private final Collection authors;
    final PathScanner owner;


    public AuthorCollector(PathScanner owner) {
        this.owner = owner;
        authors = new HashSet();
    }

    @Override
    public void handle(CommitInfo commit) {
        owner.checkInterrupted();
        String author = commit.getCommit().getAuthorIdent().getName();
        // Null and empty names are skipped, and the set drops repeats, so each author appears
        // once.
        if (author != null && !"".equals(author)) {
            authors.add(author);
        }
    }

    public Collection getAuthors() {
        return authors;
    }
}
