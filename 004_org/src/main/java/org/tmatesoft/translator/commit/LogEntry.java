/*
 * Read-only view of one log entry: its node pair, revision reference and number, author, message
 * and nullable properties.
 */
package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.internal.OptionalChange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push2.RevisionRef;

public interface LogEntry {
  @NotNull
  NodePair getPair();

  @NotNull
  RevisionRef getChange();

  long getRevision();

  String getAuthor();

  String getMessage();

  @Nullable
  OptionalChange getProperties();
}
