/*
 * Message marking the start of a translation pass, carrying only its direction. "Trying to send
 * commits" maps to GIT_TO_SVN and "Trying to fetch changes" to SVN_TO_GIT. toString writes exactly
 * these prefixes, so parsing its output gives an equal message.
 */
package org.tmatesoft.translator.message;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.SyncDirection;

public class TranslationStart implements SyncMessage {

  private static final long serialVersionUID = 1L;

  public static final String SEND_PREFIX = "Trying to send commits";
  public static final String FETCH_PREFIX = "Trying to fetch changes";

  @NotNull
  private final SyncDirection direction;

  @Nullable
  public static TranslationStart parse(@Nullable String str) {
    if (str == null) {
      return null;
    }

    str = str.trim();

    // Prefix match after trimming, so trailing text is ignored. Lines beginning "Trying to send
    // unsynced" do not match, because the word after "send" differs.
    if (str.startsWith(SEND_PREFIX)) {
      return new TranslationStart(SyncDirection.GIT_TO_SVN);
    } else if (str.startsWith(FETCH_PREFIX)) {
      return new TranslationStart(SyncDirection.SVN_TO_GIT);
    }

    return null;
  }

  public TranslationStart(@NotNull SyncDirection direction) {
    this.direction = direction;
  }

  @NotNull
  public SyncDirection getDirection() {
    return direction;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TranslationStart that = (TranslationStart) o;

    if (direction != that.direction) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return direction.hashCode();
  }

  @Override
  public String toString() {
    if (direction == SyncDirection.GIT_TO_SVN) {
      return SEND_PREFIX;
    } else {
      return FETCH_PREFIX;
    }
  }

}
