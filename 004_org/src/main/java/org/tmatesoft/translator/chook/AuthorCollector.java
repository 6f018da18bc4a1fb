/*
 * Counts distinct authors seen from two sources: SVN log entries, whose author string is stored as
 * given, and Git commits, whose identity is stored as a lowercase "name <email>" string. Both
 * paths feed one hash set, so getAuthorCount returns the number of distinct strings gathered so
 * far.
 */
package org.tmatesoft.translator.chook;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

public class AuthorCollector implements ISVNLogEntryHandler, CommitHandler {

    private final Set<String> authors = new HashSet<String>();

    @Override
    public void handleLogEntry(SVNLogEntry logEntry) {
        // A null entry is skipped, but a non-null entry with no author still adds a null element
        // to the set.
        if (logEntry == null) return;

        addAuthor(logEntry.getAuthor());
    }

    @Override
    public void handleCommit(@NotNull RepositoryKey revision, @NotNull ObjectId commitId, @NotNull PersonIdent author, @Nullable String msg) {
        addAuthor(formatAuthor(author));
    }

    @NotNull
    private String formatAuthor(@Nullable PersonIdent author) {
        // Example: name "Ann Lee" with no email gives "ann lee <>"; a missing name still keeps the
        // " <...>" part, so the result is never empty for a non-null identity.
        if (author == null) return "";

        final StringBuilder builder = new StringBuilder();
        if (author.getName() != null) {
            builder.append(author.getName().toLowerCase());
        }
        builder.append(" <");
        if (author.getEmailAddress() != null) {
            builder.append(author.getEmailAddress().toLowerCase());
        }
        builder.append(">");
        return builder.toString();
    }

    private void addAuthor(@Nullable String author) {
        authors.add(author);
    }

    public int getAuthorCount() {
        return authors.size();
    }
}
