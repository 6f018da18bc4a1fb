/*
 * Final result of a sync run: an empty conflict list means success, and a non-empty list names the
 * unsynced commits that remain as path conflicts. toString writes either the success text or the
 * abnormal prefix followed by the formatted list on the next lines, and parse reads both forms
 * back. SUCCESS is a shared instance holding an immutable empty list.
 */
package org.tmatesoft.translator.message;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.PathConflict;

public class SyncDone implements SyncMessage {

  private static final long serialVersionUID = 1L;

  public static final SyncDone SUCCESS = new SyncDone(Collections.<PathConflict>emptyList());
  public static final String SUCCESS_MESSAGE = "Sync completed successfully";
  public static final String ABNORMAL_PREFIX = "Sync completed abnormally; the following unsynced commits remain:";

  @NotNull
  private final List<PathConflict> commits;

  @Nullable
  public static SyncDone parse(String str) {
    if (str == null) {
      return null;
    }

    str = str.trim();

    // This is a prefix match, so any text after the success message is ignored.
    if (str.startsWith(SUCCESS_MESSAGE)) {
      return SUCCESS;
    }

    if (str.startsWith(ABNORMAL_PREFIX)) {
      str = str.substring(ABNORMAL_PREFIX.length()).trim();
      List<PathConflict> commits = PathConflict.parseList(str);
      // An abnormal header with no parsed conflicts gives null rather than a SyncDone, because an
      // empty list would report success through isSuccessful.
      if (commits == null || commits.isEmpty()) {
        return null;
      }
      return new SyncDone(commits);
    }

    return null;
  }

  public SyncDone(@NotNull List<PathConflict> commits) {
    this.commits = commits;
  }

  @NotNull
  public List<PathConflict> getCommits() {
    return commits;
  }

  public boolean isSuccessful() {
    return commits.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SyncDone syncDone = (SyncDone) o;

    if (!commits.equals(syncDone.commits)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return commits.hashCode();
  }

  @Override
  public String toString() {
    if (commits.isEmpty()) {
      return SUCCESS_MESSAGE;
    } else {
      return ABNORMAL_PREFIX + "\n" + PathConflict.formatList(commits);
    }
  }

}
