/*
 * Counts distinct authors from two sources into one shared set. Subversion log entries are keyed
 * by their raw author string. Git commits are keyed by a lowercased "name <email>" string built
 * from the author, or else the committer. Both an SVN log run and a commit walk can therefore feed
 * the same instance and give one combined count.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

public class AuthorCounter implements ISVNLogEntryHandler, CommitVisitor {
    private final Set authors = new HashSet();

    public void handleLogEntry(SVNLogEntry entry) {
        if (entry == null) return;
        this.addAuthor(entry.getAuthor());
    }

    @Override
    public void visit(File file, Date date, RevCommit commit) {
        if (commit == null) return;

        PersonIdent author = commit.getAuthorIdent();
        if (author == null) author = commit.getCommitterIdent();

        this.addAuthor(this.formatAuthor(author));
    }

    /**
     * With no ident at all the key is the empty string, so all such commits count as a single
     * author.
     */
    private String formatAuthor(PersonIdent author) {
        if (author == null) return "";
        StringBuilder sb = new StringBuilder();
        if (author.getName() != null) sb.append(author.getName().toLowerCase());

        sb.append(" <");
        if (author.getEmailAddress() != null) sb.append(author.getEmailAddress().toLowerCase());

        sb.append(">");
        return sb.toString();
    }

    private void addAuthor(String author) {
        this.authors.add(author);
    }

    public int getAuthorCount() {
        return this.authors.size();
    }
}
