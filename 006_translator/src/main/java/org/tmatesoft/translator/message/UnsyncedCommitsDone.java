/*
 * Message closing a pass over unsynced commits. It carries a direction, the commits handled as
 * PathConflict entries and, for fetches, the updated refs as CommitRecord entries. The send form
 * is the send prefix followed by the commit list; the fetch form adds a second header before the
 * ref list. parse splits the text at these headers, and toString writes them back separated by
 * newlines.
 */
package org.tmatesoft.translator.message;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.hook2.PathConflict;
import org.tmatesoft.translator.chook.SyncDirection;

public class UnsyncedCommitsDone implements SyncMessage {

  private static final long serialVersionUID = 1L;

  public static final String SEND_PREFIX = "Done sending unsynced commits:";
  public static final String FETCH_PREFIX = "Done fetching unsynced commits:";
  public static final String REFS_UPDATED_PREFIX = "The following refs were updated:";

  @NotNull
  private final SyncDirection direction;

  @NotNull
  private final List<CommitRecord> refs;

  @NotNull
  private final List<PathConflict> commits;

  @Nullable
  public static UnsyncedCommitsDone parse(@Nullable String str) {
    if (str == null) {
      return null;
    }

    str = str.trim();

    if (str.startsWith(SEND_PREFIX)) {
      // Send lines have no ref section, so all text after the prefix is taken as the commit list,
      // with no check for emptiness.
      List<PathConflict> commits = PathConflict.parseList(str.substring(SEND_PREFIX.length()).trim());
      return new UnsyncedCommitsDone(SyncDirection.GIT_TO_SVN, Collections.<CommitRecord>emptyList(), commits);
    }

    if (str.startsWith(FETCH_PREFIX)) {
      str = str.substring(FETCH_PREFIX.length()).trim();
      // Finds where the ref section starts; -1 means the text holds only a commit list.
      int refsIndex = str.indexOf(REFS_UPDATED_PREFIX);

      // Holds only the commit part: the whole remainder when there is no ref header, otherwise the
      // text before it. For example, "A\nThe following refs were updated:\nB" gives commit text
      // "A" after trimming and ref text "B".
      String[] commits = refsIndex < 0 ? new String[]{ str } : new String[]{
        str.substring(0, refsIndex)
      };
      List<PathConflict> commitsList = PathConflict.parseList(commits[0].trim());

      // When no refs prefix is present, the ref list is empty.
      List<CommitRecord> refs = refsIndex < 0 ? Collections.<CommitRecord>emptyList() : CommitRecord.parseList(str.substring(refsIndex).trim()
        .substring(REFS_UPDATED_PREFIX.length()).trim());

      return new UnsyncedCommitsDone(SyncDirection.SVN_TO_GIT, refs, commitsList);
    }

    return null;
  }

  public UnsyncedCommitsDone(@NotNull SyncDirection direction,
                             @NotNull List<CommitRecord> refs,
                             @NotNull List<PathConflict> commits) {
    this.direction = direction;
    this.refs = refs;
    this.commits = commits;
  }

  @NotNull
  public SyncDirection getDirection() {
    return direction;
  }

  @NotNull
  public List<CommitRecord> getRefs() {
    return refs;
  }

  @NotNull
  public List<PathConflict> getCommits() {
    return commits;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    UnsyncedCommitsDone that = (UnsyncedCommitsDone) o;

    // Equality compares commits, direction and refs, and hashCode combines the same three fields,
    // so equal objects hash alike.
    if (!commits.equals(that.commits)) return false;
    if (direction != that.direction) return false;
    if (!refs.equals(that.refs)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = direction.hashCode();
    result = 31 * result + refs.hashCode();
    result = 31 * result + commits.hashCode();
    return result;
  }

  @Override
  public String toString() {
    if (direction == SyncDirection.GIT_TO_SVN) {
      return SEND_PREFIX + "\n" + PathConflict.formatList(commits);
    }

    // Fetch output always includes the refs header, so parse takes the CommitRecord.parseList
    // branch even when refs is empty.
    return FETCH_PREFIX + "\n"
      + PathConflict.formatList(commits) + "\n"
      + REFS_UPDATED_PREFIX + "\n"
      + CommitRecord.formatList(refs);
  }

}
