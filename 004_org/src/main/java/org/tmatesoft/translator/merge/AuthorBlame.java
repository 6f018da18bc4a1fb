/*
 * BlameMerger's result for one change: the CommitEdge, its adjusted author assignments and its
 * Shelf strength.
 */
package org.tmatesoft.translator.merge;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push2.Assignment;

public class AuthorBlame {
  private final CommitEdge change;
  private final List<Assignment> authors;
  private final Shelf strength;

  /**
   * Package-private, so results are built only within this package, as BlameMerger does.
   */
  AuthorBlame(CommitEdge change, List<Assignment> authors, Shelf strength) {
    this.change = change;
    this.authors = authors;
    this.strength = strength;
  }

  public CommitEdge getChange() {
    return change;
  }

  @NotNull
  public List<Assignment> getAuthors() {
    return authors;
  }

  @NotNull
  public Shelf getStrength() {
    return strength;
  }
}
