/*
 * Immutable value holding the author, committer, message, commit time in seconds and tree id of
 * one commit, compared by all five fields.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public class CommitInfo {

    private final PersonIdent authorIdent;
    private final PersonIdent committerIdent;
    private final String message;
    /**
     * Seconds since the epoch, as JGit's getCommitTime returns them.
     */
    private final long commitTime;
    private final CommitId tree;

    public CommitInfo(PersonIdent authorIdent, PersonIdent committerIdent, String message, long commitTime, CommitId tree) {
        this.authorIdent = authorIdent;
        this.committerIdent = committerIdent;
        this.message = message;
        this.commitTime = commitTime;
        this.tree = tree;
    }

    public PersonIdent getAuthor() {
        return authorIdent;
    }

    public PersonIdent getCommitter() {
        return committerIdent;
    }

    /**
     * Falls back to the author when the committer is null, and getAuthorOrCommitter does the
     * reverse; each gives null only when both are null.
     */
    public PersonIdent getCommitterOrAuthor() {
        return committerIdent != null ? committerIdent : authorIdent;
    }

    public PersonIdent getAuthorOrCommitter() {
        return authorIdent != null ? authorIdent : committerIdent;
    }

    public String getMessage() {
        return message;
    }

    public long getCommitTime() {
        return commitTime;
    }

    public Date getCommitDate() {
        // Scales seconds to the milliseconds Date expects, so 1700000000 becomes 1700000000000;
        // the product is a long, so it does not overflow an int.
        return new Date(getCommitTime() * 1000);
    }

    public CommitId getTree() {
        return tree;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommitInfo nodeInfo = (CommitInfo) o;

        if (commitTime != nodeInfo.commitTime) return false;
        // Each field is compared null-safely, and two nulls count as equal.
        if (authorIdent != null ? !authorIdent.equals(nodeInfo.authorIdent) : nodeInfo.authorIdent != null) return false;
        if (committerIdent != null ? !committerIdent.equals(nodeInfo.committerIdent) : nodeInfo.committerIdent != null) return false;
        if (message != null ? !message.equals(nodeInfo.message) : nodeInfo.message != null) return false;
        if (tree != null ? !tree.equals(nodeInfo.tree) : nodeInfo.tree != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = authorIdent != null ? authorIdent.hashCode() : 0;
        result = 31 * result + (committerIdent != null ? committerIdent.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        // Folds the long time into an int by XORing its high and low 32 bits, as Long.hashCode
        // does.
        result = 31 * result + (int) (commitTime ^ (commitTime >>> 32));
        result = 31 * result + (tree != null ? tree.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("NodeInfo");
        builder.append("[message='").append(message).append('\'');
        builder.append(", commitTime=").append(commitTime);
        builder.append(", author=").append(authorIdent);
        builder.append(", committer=").append(committerIdent);
        builder.append(", tree=").append(tree);
        builder.append(']');
        return builder.toString();
    }

}
