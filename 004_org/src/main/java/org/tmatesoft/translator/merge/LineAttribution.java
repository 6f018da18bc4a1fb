/*
 * Pairs a line number with the ChangeSource credited for it, or with null when there is none;
 * Annotator.collectLine accepts it.
 */
package org.tmatesoft.translator.merge;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.ChangeSource;

public class LineAttribution {
  @Nullable private final ChangeSource author;
  private final int lineNumber;

  public LineAttribution(@Nullable ChangeSource author, int lineNumber) {
    this.author = author;
    this.lineNumber = lineNumber;
  }

  @Nullable
  public ChangeSource getAuthor() {
    return author;
  }

  public int getLineNumber() {
    return lineNumber;
  }
}
