/*
 * Records a move of a branch reference from one commit to another, with a flag for whether the
 * move creates the reference. Consecutive moves are combined by merge, which chains them only when
 * the first ends where the second starts. Equality and hashing use only the from and to commits,
 * so two moves that differ just in creation type are equal.
 */
package org.tmatesoft.translator.command2;

import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * <p>
 * Info about changes in reference content.
 * </p>
 */
public class ReferenceModification {

  public static ReferenceModification of(CommitId from, CommitId to) {
    return new ReferenceModification(from, to, CreationType.NOT_CREATE);
  }

  /**
   * The from commit is null here, and the type is still NOT_CREATE.
   */
  public static ReferenceModification ofCreation(CommitId to) {
    return new ReferenceModification(null, to, CreationType.NOT_CREATE);
  }

  /**
   * The target is left null, so as the first side of merge this only chains with a move whose from
   * commit is null.
   */
  public static ReferenceModification withType(CommitId from, CreationType type) {
    return new ReferenceModification(from, null, type);
  }

  private final CommitId from;

  private final CommitId to;

  private final CreationType type;

  public ReferenceModification(CommitId from, CommitId to, CreationType type) {
    this.from = from;
    this.to = to;
    this.type = type;
  }

  public CommitId getFrom() {
    return from;
  }

  public CommitId getTo() {
    return to;
  }

  public CreationType getType() {
    return type;
  }

  public ReferenceModification merge(ReferenceModification another) {
    // Example: A to B merged with B to C gives A to C, while A to B merged with D to C gives null.
    // Objects.equals also lets two null ends chain.
    if (!java.util.Objects.equals(this.getTo(), another.getFrom())) {
      return null;
    }

    return new ReferenceModification(this.getFrom(), another.getTo(), mergeTypes(this.getType(), another.getType()));
  }

  private static CreationType mergeTypes(CreationType first, CreationType second) {
    // CREATE wins if either side creates the reference, so creation survives any number of merges.
    if (first == CreationType.CREATE || second == CreationType.CREATE) {
      return CreationType.CREATE;
    }

    return CreationType.NOT_CREATE;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ReferenceModification that = (ReferenceModification) o;
    if (to != null ? !to.equals(that.to) : that.to != null) {
      return false;
    }
    if (from != null ? !from.equals(that.from) : that.from != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = 31 * result + (from != null ? from.hashCode() : 0);
    result = 31 * result + (to != null ? to.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("<");
    sb.append("from ").append(from);
    sb.append(" to ").append(to);
    sb.append('>');
    return sb.toString();
  }

  // The modification under the names the commit translator (CommitTranslator) uses.

  public CommitId getNewCommit() {
    return getTo();
  }

  public CommitId getOldCommit() {
    return getFrom();
  }

  public CreationType getCreationType() {
    return getType();
  }
}
