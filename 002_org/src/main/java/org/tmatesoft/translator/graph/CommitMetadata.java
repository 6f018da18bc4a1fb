/*
 * Immutable value holding the author, committer, full message, commit time in seconds and tree id
 * of one commit. Equality and hash cover all five fields.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public class CommitMetadata {

  private final PersonIdent author;
  private final PersonIdent committer;
  private final String message;
  private final long commitTime;
  private final CommitId treeId;

  public CommitMetadata(PersonIdent author, PersonIdent committer, String message, long commitTime, CommitId treeId) {
    this.author = author;
    this.committer = committer;
    this.message = message;
    this.commitTime = commitTime;
    this.treeId = treeId;
  }

  public PersonIdent getAuthor() {
    return author;
  }

  public PersonIdent getCommitter() {
    return committer;
  }

  /**
   * Falls back to the committer when no author is set, and returns null only when both are null.
   */
  public PersonIdent getAuthorOrCommitter() {
    return author != null ? author : committer;
  }

  public String getMessage() {
    return message;
  }

  public long getCommitTime() {
    return commitTime;
  }

  /**
   * Converts seconds to milliseconds for Date; for example, 1500000000 becomes 1500000000000. The
   * long field keeps the multiply from overflowing.
   */
  public Date getDate() {
    return new Date(getCommitTime() * 1000);
  }

  public CommitId getTreeId() {
    return treeId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final CommitMetadata that = (CommitMetadata)o;

    // Fields are compared null-safely, so two records with null authors are equal when everything
    // else matches.
    if (commitTime != that.commitTime) return false;
    if (author != null ? !author.equals(that.author) : that.author != null) return false;
    if (committer != null ? !committer.equals(that.committer) : that.committer != null) return false;
    if (message != null ? !message.equals(that.message) : that.message != null) return false;
    if (treeId != null ? !treeId.equals(that.treeId) : that.treeId != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = author != null ? author.hashCode() : 0;
    result = 31 * result + (committer != null ? committer.hashCode() : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    // Folds the high and low 32 bits of the time into one int before mixing it into the hash.
    result = 31 * result + (int)(commitTime ^ (commitTime >>> 32));
    result = 31 * result + (treeId != null ? treeId.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append("NodeInfo");
    sb.append("[message='").append(message).append('\'');
    sb.append(", commitTime=").append(commitTime);
    sb.append(", author=").append(author);
    sb.append(", committer=").append(committer);
    sb.append(", tree=").append(treeId);
    sb.append(']');

    return sb.toString();
  }

}
