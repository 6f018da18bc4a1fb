// Stands in for the org.tmatesoft.svn library: the outcome of a commit (new revision, author, date, or an error).
package org.tmatesoft.svn.core;

import java.util.Date;

public class SVNCommitInfo {

    private final long newRevision;
    private final String author;
    private final Date date;
    private final SVNErrorMessage errorMessage;

    public SVNCommitInfo(long newRevision, String author, Date date) {
        this(newRevision, author, date, null);
    }

    public SVNCommitInfo(long newRevision, String author, Date date, SVNErrorMessage error) {
        this.newRevision = newRevision;
        this.author = author;
        this.date = date;
        this.errorMessage = error;
    }

    /** The committed revision, -1 when nothing was committed. */
    public long getNewRevision() {
        return newRevision;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    /** The error or warning of the commit, or null. */
    public SVNErrorMessage getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return newRevision < 0 ? "EMPTY COMMIT" : "r" + newRevision + " by '" + author + "' at " + date;
    }
}
