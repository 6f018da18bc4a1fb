/*
 * Holds one blame outcome: the Ref2 revisions and CommitEdge changes involved, the nullable author
 * ChangeSource, and the first and last lines of the span.
 */
package org.tmatesoft.translator.merge;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.Ref2;

public class BlameResult {

  @NotNull private final Set<Ref2> revisions;
  @NotNull private final Set<CommitEdge> changes;
  @Nullable private final ChangeSource author;
  private final int firstLine;
  private final int lastLine;

  public BlameResult(
      @NotNull Set<Ref2> revisions,
      @NotNull Set<CommitEdge> changes,
      @Nullable ChangeSource author,
      int firstLine,
      int lastLine) {
    // Stores the given sets as they are, so later changes the caller makes to them show through
    // the getters; the two line bounds are not checked against each other.
    this.revisions = revisions;
    this.changes = changes;
    this.author = author;
    this.firstLine = firstLine;
    this.lastLine = lastLine;
  }

  @NotNull
  public Set<Ref2> getRevisions() {
    return revisions;
  }

  @NotNull
  public Set<CommitEdge> getChanges() {
    return changes;
  }

  @Nullable
  public ChangeSource getAuthor() {
    return author;
  }

  public int getFirstLine() {
    return firstLine;
  }

  public int getLastLine() {
    return lastLine;
  }
}
