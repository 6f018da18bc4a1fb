/*
 * Contract for a line annotator of one ShelfKind. It maps a commit and a line index to a nullable
 * ChangeSource, and it feeds blame results, single-line attributions and line ranges into a
 * ChangeSupplier. From that supplier it derives assignments and an optional summary Shelf.
 */
package org.tmatesoft.translator.merge;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.ShelfKind;
import org.tmatesoft.translator.push.ChangeSource;
import org.tmatesoft.translator.push.ChangeSupplier;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push2.Assignment;

public interface Annotator {
  ShelfKind getKind();

  @Nullable
  ChangeSource annotateLine(CommitInfo commit, int lineIndex);

  ChangeSupplier getLines();

  void collectResult(ChangeSupplier creator, BlameResult result);

  void collectLine(ChangeSupplier creator, LineAttribution attribution);

  void collectRange(ChangeSupplier creator, LineRange range);

  List<Assignment> findAuthors(ChangeSupplier creator, Shelf shelf);

  @Nullable
  Shelf findSummary(ChangeSupplier creator);
}
