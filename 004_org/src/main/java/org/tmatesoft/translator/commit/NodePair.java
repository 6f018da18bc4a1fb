/*
 * Holds a nullable from CommitId and a non-null to CommitId, with null-safe value equality over
 * both ends; ofTo builds a pair that has no from.
 */
package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePair {
  /**
   * Shared pair built once in the static block from two CommitId.zero() nodes.
   */
  public static final NodePair EMPTY;
  /**
   * Null means the pair has only a target; toString then prints this end as null.
   */
  @Nullable private final CommitId from;
  @NotNull private final CommitId to;

  @NotNull
  public static NodePair ofTo(@NotNull CommitId to) {
    return new NodePair(null, to);
  }

  public NodePair(@Nullable CommitId from, @NotNull CommitId to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NodePair nodePair = (NodePair) o;

    // Each end is compared null-safely, so two pairs that both have a null from and equal to
    // values are equal.
    if (from != null ? !from.equals(nodePair.from) : nodePair.from != null) return false;
    if (to != null ? !to.equals(nodePair.to) : nodePair.to != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = from != null ? from.hashCode() : 0;
    result = 31 * result + (to != null ? to.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Prints as <from X to Y>, for example <from null to Y> for a pair made by ofTo.
    final StringBuilder sb = new StringBuilder();
    sb.append("<");
    sb.append("from ").append(from);
    sb.append(" to ").append(to);
    sb.append('>');
    return sb.toString();
  }

  @Nullable
  public CommitId getFrom() {
    return from;
  }

  @NotNull
  public CommitId getTo() {
    return to;
  }

  static {
    // Runs once at class load, before any code can read EMPTY.
    EMPTY = new NodePair(CommitId.zero(), CommitId.zero());
  }
}
