package org.tmatesoft.translator.push;

import java.util.Date;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.commit.CommitDetails;

/**
 * Message, svn author and date of a commit planned from a Git commit. The author is already the
 * mapped svn name (null when the commit has none), so the resolver handed to formatAuthor is not
 * consulted.
 */
public class CommitHeader implements CommitDetails {

    private final String message;
    @Nullable
    private final String author;
    private final Date date;

    /**
     * The Date is kept as passed, not copied, so changing it later changes equals and hashCode.
     */
    public CommitHeader(String message, @Nullable String author, Date date) {
        this.message = message;
        this.author = author;
        this.date = date;
    }

    /**
     * The layout is ignored; the stored message is returned unchanged.
     */
    @Override
    public String formatMessage(RepositoryLayout layout) {
        return message;
    }

    @Override
    @Nullable
    public String formatAuthor(com.miratra.svngitkit.core.internal.authors.IdentityResolver node) {
        return author;
    }

    @Override
    public Date getDate() {
        return date;
    }

    /**
     * All three fields take part and any of them may be null; hashCode uses the same fields,
     * keeping the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommitHeader that = (CommitHeader) o;

        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        return date != null ? date.equals(that.date) : that.date == null;
    }

    @Override
    public int hashCode() {
        int result = message != null ? message.hashCode() : 0;
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CommitHeader[author=" + author + ", date=" + date + ", message='" + message + "']";
    }
}
