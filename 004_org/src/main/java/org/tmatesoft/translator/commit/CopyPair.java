/*
 * Holds a link from an optional source CommitId to an optional target CommitId, tagged with a
 * CopyMode. The factory methods fill one end or both, and chain joins two consecutive pairs into
 * one spanning pair whose mode is CREATE if either input was. Equality and hashing use only the
 * two ends, so pairs that differ only in mode compare equal.
 */
package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CopyPair {

  @Nullable private final CommitId from;
  @Nullable private final CommitId to;
  @NotNull private final CopyMode mode;

  /**
   * Target only: from is null and the mode is NOT_CREATE.
   */
  @NotNull
  public static CopyPair ofTarget(@NotNull CommitId node) {
    return new CopyPair(null, node, CopyMode.NOT_CREATE);
  }

  @NotNull
  public static CopyPair between(@NotNull CommitId from, @NotNull CommitId to) {
    return new CopyPair(from, to, CopyMode.NOT_CREATE);
  }

  /**
   * Source only: to is null and the caller picks the mode.
   */
  @NotNull
  public static CopyPair ofSourceWithMode(@NotNull CommitId node, @NotNull CopyMode mode) {
    return new CopyPair(node, null, mode);
  }

  public CopyPair(@Nullable CommitId from, @Nullable CommitId to, @NotNull CopyMode mode) {
    this.from = from;
    this.to = to;
    this.mode = mode;
  }

  @Nullable
  public CommitId getFrom() {
    return from;
  }

  @Nullable
  public CommitId getTo() {
    return to;
  }

  @NotNull
  public CopyMode getMode() {
    return mode;
  }

  /** Joins this pair with the next one when this target is the next source. */
  @Nullable
  public CopyPair chain(@NotNull CopyPair next) {
    // When this check on this target and the next source fails, there is no joined pair and null
    // is returned.
    if (!org.eclipse.jgit.util.a.a(getTo(), next.getFrom())) {
      return null;
    }
    // The joined pair keeps this source and the next target; for example, A to B with NOT_CREATE
    // chained with B to C with CREATE gives A to C with CREATE.
    return new CopyPair(getFrom(), next.getTo(), combineModes(getMode(), next.getMode()));
  }

  @NotNull
  private static CopyMode combineModes(@NotNull CopyMode leftMode, @NotNull CopyMode rightMode) {
    return leftMode == CopyMode.CREATE || rightMode == CopyMode.CREATE
        ? CopyMode.CREATE
        : CopyMode.NOT_CREATE;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CopyPair copyPair = (CopyPair) o;

    if (to != null ? !to.equals(copyPair.to) : copyPair.to != null) return false;
    if (from != null ? !from.equals(copyPair.from) : copyPair.from != null) return false;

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
    final StringBuilder sb = new StringBuilder();
    sb.append("<");
    sb.append("from ").append(from);
    sb.append(" to ").append(to);
    sb.append('>');
    return sb.toString();
  }

  // The pair under the names the commit translator (SvnCommitter) uses.

  public CommitId getNewCommit() {
    return getTo();
  }

  public CommitId getOldCommit() {
    return getFrom();
  }

  public CopyMode getCopyMode() {
    return getMode();
  }
}
