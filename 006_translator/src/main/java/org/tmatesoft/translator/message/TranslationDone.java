/*
 * Message marking the end of one translation pass in a given direction. Sending (GIT_TO_SVN)
 * carries no refs, while fetching (SVN_TO_GIT) carries the updated refs as CommitRecord entries.
 * toString writes the prefix, followed for fetches by the formatted refs on the next lines, and
 * parse tells the two forms apart by their prefix.
 */
package org.tmatesoft.translator.message;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.CommitRecord;
import org.tmatesoft.translator.chook.SyncDirection;

public class TranslationDone implements SyncMessage {

  private static final long serialVersionUID = 1L;

  public static final String SEND_DONE_PREFIX = "Done sending commits";
  public static final String FETCH_DONE_PREFIX = "Done fetching changes, the following refs were updated:";

  @NotNull
  private final SyncDirection direction;

  @NotNull
  private final List<CommitRecord> refs;

  @Nullable
  public static TranslationDone parse(@Nullable String str) {
    if (str == null) {
      return null;
    }

    str = str.trim();

    // This is a prefix match, so any text after it is ignored and the result always has an empty
    // ref list.
    if (str.startsWith(SEND_DONE_PREFIX)) {
      return new TranslationDone(SyncDirection.GIT_TO_SVN, Collections.<CommitRecord>emptyList());
    }

    if (str.startsWith(FETCH_DONE_PREFIX)) {
      str = str.substring(FETCH_DONE_PREFIX.length()).trim();
      // The parsed list is not checked for emptiness, so a fetch line with no refs after the
      // prefix still yields an SVN_TO_GIT message.
      List<CommitRecord> refs = CommitRecord.parseList(str);

      return new TranslationDone(SyncDirection.SVN_TO_GIT, refs);
    }

    return null;
  }

  public TranslationDone(@NotNull SyncDirection direction, @NotNull List<CommitRecord> refs) {
    this.direction = direction;
    this.refs = refs;
  }

  @NotNull
  public SyncDirection getDirection() {
    return direction;
  }

  @NotNull
  public List<CommitRecord> getRefs() {
    return refs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TranslationDone that = (TranslationDone) o;

    if (direction != that.direction) return false;
    if (!refs.equals(that.refs)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = direction.hashCode();
    result = 31 * result + refs.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Every direction other than GIT_TO_SVN uses the fetch form.
    if (direction == SyncDirection.GIT_TO_SVN) {
      return SEND_DONE_PREFIX;
    } else {
      return FETCH_DONE_PREFIX + "\n" + CommitRecord.formatList(refs);
    }
  }

}
