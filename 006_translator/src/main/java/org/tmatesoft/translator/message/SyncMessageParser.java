/*
 * Turns one line of text into whichever SyncMessage type recognises it. It tries each type's parse
 * method in turn and returns the first non-null result, or null when no parser accepts the line.
 */
package org.tmatesoft.translator.message;

import org.jetbrains.annotations.Nullable;

public class SyncMessageParser {

  @Nullable
  public static SyncMessage parse(@Nullable String str) {
    if (str == null) {
      return null;
    }

    {
      // The first parser that succeeds wins, so the order of these blocks matters if two text
      // formats ever overlap.
      TranslationMarker parsed = TranslationMarker.parse(str);
      if (parsed != null) {
        return parsed;
      }
    }

    {
      SkippedCommit parsed = SkippedCommit.parse(str);
      if (parsed != null) {
        return parsed;
      }
    }

    {
      TranslationStart parsed = TranslationStart.parse(str);
      if (parsed != null) {
        return parsed;
      }
    }

    {
      RevisionProgress parsed = RevisionProgress.parse(str);
      if (parsed != null) {
        return parsed;
      }
    }

    {
      TranslationDone parsed = TranslationDone.parse(str);
      if (parsed != null) {
        return parsed;
      }
    }

    {
      UnsyncedCommitsStart parsed = UnsyncedCommitsStart.parse(str);
      if (parsed != null) {
        return parsed;
      }
    }

    {
      UnsyncedCommitsDone parsed = UnsyncedCommitsDone.parse(str);
      if (parsed != null) {
        return parsed;
      }
    }

    {
      SyncDone parsed = SyncDone.parse(str);
      if (parsed != null) {
        return parsed;
      }
    }

    return null;
  }

}
