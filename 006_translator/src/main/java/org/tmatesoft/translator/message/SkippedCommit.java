/*
 * Message reporting one commit that sync skipped, identified by its commit id. parse and toString
 * use the text "skipped commit " followed by a 40-character lowercase hex hash. An instance can
 * come from parsed text, from a hook2 SkippedCommit record, or from a CommitId directly. Equality
 * and hashing depend only on the commit id.
 */
package org.tmatesoft.translator.message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Logger2;
import com.miratra.svngitkit.core.fetch.CommitId;

public class SkippedCommit implements SyncMessage {

  private static final long serialVersionUID = 1L;

  /**
   * Exactly 40 lowercase hex digits must follow. Unlike the other message parsers the input is not
   * trimmed, so surrounding whitespace or uppercase hex makes parse return null.
   */
  private static final Pattern SKIPPED_PATTERN =
          Pattern.compile("skipped commit ([0-9a-f]{40})");

  @NotNull
  private final CommitId commitId;

  @Nullable
  public static SkippedCommit parse(@Nullable String str) {
    if (str == null) {
      return null;
    }

    String hash = null;
    Matcher matcher = SKIPPED_PATTERN.matcher(str);
    if (matcher.matches()) {
      hash = matcher.group(1);
    }

    if (hash == null) {
      return null;
    }

    // A failed conversion is logged and gives null, the same result as a line that does not match.
    try {
      ObjectId id = ObjectId.fromString(hash);
      return new SkippedCommit(CommitId.of(id));
    } catch (Throwable th) {
      Logger2.get().error(th);
      return null;
    }
  }

  @NotNull
  public static SkippedCommit fromCommit(@NotNull org.tmatesoft.translator.hook2.SkippedCommit commit) {
    return new SkippedCommit(commit.getCommitHash());
  }

  public SkippedCommit(@NotNull CommitId commitId) {
    this.commitId = commitId;
  }

  @NotNull
  public CommitId getCommitId() {
    return commitId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SkippedCommit that = (SkippedCommit) o;

    if (!commitId.equals(that.commitId)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return commitId.hashCode();
  }

  @Override
  public String toString() {
    return "skipped commit " + commitId.toString();
  }

}
