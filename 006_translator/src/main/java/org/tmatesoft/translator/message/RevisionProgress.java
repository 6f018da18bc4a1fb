/*
 * Represents a sync progress step as a direction plus a revision range, and converts it to and
 * from the one-line text that parse and toString share. Fetch lines carry explicit from and to
 * revisions. Send lines carry only a commit count, stored as the range 0 to count so that
 * getRevisionCount returns it. Equality and hashing cover all three fields, so a parsed value
 * equals one built directly from the same numbers.
 */
package org.tmatesoft.translator.message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.logging.Logger2;

public class RevisionProgress implements SyncMessage {

  private static final long serialVersionUID = 1L;

  /**
   * Matches text such as "Fetching revisions from r10 to r25" and captures 10 and 25; matches()
   * requires the whole trimmed string to fit.
   */
  private static final Pattern FETCH_PATTERN =
          Pattern.compile("Fetching\\s+revisions\\s+from\\s+r(\\d+)\\s+to\\s+r(\\d+)");

  private static final Pattern SEND_PATTERN =
          Pattern.compile("Sending\\s+(\\d+)\\s+commits");

  private final SyncDirection direction;
  private final long fromRevision;
  private final long toRevision;

  @Nullable
  public static RevisionProgress parse(@Nullable String str) {
    if (str == null) {
      return null;
    }

    // Trimming lets a line with surrounding whitespace or a trailing newline still satisfy the
    // whole-string match.
    str = str.trim();

    try {
      Matcher matcher = FETCH_PATTERN.matcher(str);
      if (matcher.matches()) {
        String fromStr = matcher.group(1);
        String toStr = matcher.group(2);
        if (fromStr != null && toStr != null) {
          long from = Long.parseLong(fromStr);
          long to = Long.parseLong(toStr);

          return new RevisionProgress(SyncDirection.SVN_TO_GIT, from, to);
        }
      }

      matcher = SEND_PATTERN.matcher(str);
      if (matcher.matches()) {
        String countStr = matcher.group(1);
        if (countStr == null) {
          return null;
        }

        // A digit string too large for a long throws NumberFormatException, which the catch below
        // logs before the method returns null.
        long count = Long.parseLong(countStr);

        // "Sending 5 commits" becomes GIT_TO_SVN with from 0 and to 5, so getRevisionCount returns
        // 5 and toString rebuilds the same text.
        return new RevisionProgress(SyncDirection.GIT_TO_SVN, 0L, count);
      }
    } catch (Throwable e) {
      Logger2.get().error(e, "Failed to parse message '%s'", str);
    }

    return null;
  }

  public RevisionProgress(SyncDirection direction, long fromRevision, long toRevision) {
    this.direction = direction;
    this.fromRevision = fromRevision;
    this.toRevision = toRevision;
  }

  public SyncDirection getDirection() {
    return direction;
  }

  public long getFromRevision() {
    return fromRevision;
  }

  public long getToRevision() {
    return toRevision;
  }

  /**
   * The absolute difference means a range from r25 to r10 still counts 15; for send messages it
   * equals the commit count.
   */
  public long getRevisionCount() {
    return Math.abs(toRevision - fromRevision);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RevisionProgress that = (RevisionProgress) o;

    if (direction != that.direction) return false;
    if (fromRevision != that.fromRevision) return false;
    if (toRevision != that.toRevision) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // A null direction hashes as 0, matching equals, which compares directions by reference.
    int result = direction == null ? 0 : direction.hashCode();
    result = 31 * result + (int) (fromRevision ^ (fromRevision >>> 32));
    result = 31 * result + (int) (toRevision ^ (toRevision >>> 32));
    return result;
  }

  @Override
  public String toString() {
    // Every direction other than SVN_TO_GIT, null included, uses the send form.
    if (direction == SyncDirection.SVN_TO_GIT) {
      return "Fetching revisions from r" + fromRevision + " to r" + toRevision;
    } else {
      return "Sending " + getRevisionCount() + " commits";
    }
  }

}
