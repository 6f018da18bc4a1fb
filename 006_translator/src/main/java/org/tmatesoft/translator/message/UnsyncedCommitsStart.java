/*
 * Message opening a pass over unsynced commits, carrying the direction and the commits involved as
 * PathConflict entries. The send and fetch forms differ only in their prefix. toString writes the
 * prefix, a newline and the formatted list, and parse strips the prefix and parses the rest. A
 * header with no commits after it is rejected.
 */
package org.tmatesoft.translator.message;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.PathConflict;
import org.tmatesoft.translator.chook.SyncDirection;

public class UnsyncedCommitsStart implements SyncMessage {

  private static final long serialVersionUID = 1L;

  public static final String SEND_PREFIX = "Trying to send unsynced commits:";
  public static final String FETCH_PREFIX = "Trying to fetch unsynced commits:";

  @NotNull
  private final SyncDirection direction;

  @NotNull
  private final List<PathConflict> commits;

  @Nullable
  public static UnsyncedCommitsStart parse(@Nullable String str) {
    if (str == null) {
      return null;
    }

    str = str.trim();

    // Both branches below set these two locals, so the shared parsing after them serves either
    // direction.
    String substring;
    SyncDirection direction;

    if (str.startsWith(SEND_PREFIX)) {
      substring = str.substring(SEND_PREFIX.length());
      direction = SyncDirection.GIT_TO_SVN;
    } else if (str.startsWith(FETCH_PREFIX)) {
      substring = str.substring(FETCH_PREFIX.length());
      direction = SyncDirection.SVN_TO_GIT;
    } else {
      return null;
    }

    List<PathConflict> commits = PathConflict.parseList(substring.trim());
    // An empty commit list gives null rather than a message, unlike UnsyncedCommitsDone, which
    // accepts an empty list.
    if (commits.isEmpty()) {
      return null;
    }

    return new UnsyncedCommitsStart(direction, commits);
  }

  /**
   * The constructor itself accepts an empty list, even though parse never produces one.
   */
  public UnsyncedCommitsStart(@NotNull SyncDirection direction, @NotNull List<PathConflict> commits) {
    this.direction = direction;
    this.commits = commits;
  }

  @NotNull
  public SyncDirection getDirection() {
    return direction;
  }

  @NotNull
  public List<PathConflict> getCommits() {
    return commits;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    UnsyncedCommitsStart that = (UnsyncedCommitsStart) o;

    if (!commits.equals(that.commits)) return false;
    if (direction != that.direction) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = direction.hashCode();
    result = 31 * result + commits.hashCode();
    return result;
  }

  @Override
  public String toString() {
    if (direction == SyncDirection.GIT_TO_SVN) {
      return SEND_PREFIX + "\n" + PathConflict.formatList(commits);
    } else {
      return FETCH_PREFIX + "\n" + PathConflict.formatList(commits);
    }
  }

}
