/*
 * Immutable record of one change to a path: its ChangeKind plus an optional copy source and
 * revision. Factory methods build each kind, using null and -1 when there is no source. merge
 * folds a later change on the same path into this one where the pair has a defined result.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.fetch.BranchBinding;

public class PathChange {

  public static PathChange modification() {
    return new PathChange(ChangeKind.MODIFICATION, null, -1);
  }

  public static PathChange deletion() {
    return new PathChange(ChangeKind.DELETION, null, -1);
  }

  /**
   * A null source yields a sourceless creation, so copyRev is ignored and stored as -1.
   */
  public static PathChange creationFrom(BranchBinding copyFrom, long copyRev) {
    return copyFrom == null ? creationNoSource() : creation(copyFrom, copyRev);
  }

  public static PathChange creation(BranchBinding copyFrom, long copyRev) {
    return new PathChange(ChangeKind.CREATION, copyFrom, copyRev);
  }

  public static PathChange creationNoSource() {
    return new PathChange(ChangeKind.CREATION, null, -1);
  }

  public static PathChange replacement(BranchBinding copyFrom, long copyRev) {
    return new PathChange(ChangeKind.REPLACEMENT, copyFrom, copyRev);
  }

  private final ChangeKind kind;
  private final BranchBinding copyFrom;
  private final long copyRev;

  public PathChange(ChangeKind kind, BranchBinding copyFrom, long copyRev) {
    this.kind = kind;
    this.copyFrom = copyFrom;
    this.copyRev = copyRev;
  }

  public ChangeKind getKind() {
    return kind;
  }

  public BranchBinding getCopyFrom() {
    return copyFrom;
  }

  public long getCopyRev() {
    return copyRev;
  }

  /**
   * Combines this earlier change with a later one. DELETION then CREATION gives a REPLACEMENT
   * carrying the creation's source: delete, then create from X@5, becomes REPLACEMENT from X@5.
   * CREATION or REPLACEMENT followed by MODIFICATION returns this object. Every other pair, such
   * as MODIFICATION then DELETION, yields null, which callers must check.
   */
  public PathChange merge(PathChange changeB) {
    if (kind == ChangeKind.DELETION && changeB.getKind() == ChangeKind.CREATION) {
      // a deletion followed by a creation becomes a replacement
      return replacement(changeB.getCopyFrom(), changeB.getCopyRev());
    }
    if (kind == ChangeKind.CREATION && changeB.getKind() == ChangeKind.MODIFICATION) {
      // keep CREATION kind
      return this;
    }
    if (kind == ChangeKind.REPLACEMENT && changeB.getKind() == ChangeKind.MODIFICATION) {
      // keep REPLACEMENT
      return this;
    }

    // any other combination cannot be merged
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PathChange that = (PathChange) o;

    if (copyRev != that.copyRev) return false;
    if (kind != that.kind) return false;
    // copyFrom may be null and is compared null-safely, so two sourceless changes of the same kind
    // are equal.
    if (copyFrom != null ? !copyFrom.equals(that.copyFrom) : that.copyFrom != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = kind.hashCode();
    result = 31 * result + (copyFrom != null ? copyFrom.hashCode() : 0);
    // Folds the 64-bit copyRev into an int by XORing its high and low halves.
    result = 31 * result + (int) (copyRev ^ (copyRev >>> 32));
    return result;
  }

  /**
   * Sourceless changes print as the kind alone, such as <MODIFICATION>. Others append ' copy from
   * ', the source, '@' and the revision.
   */
  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    result.append("<");
    result.append(kind);
    if (copyFrom != null) {
      result.append(" copy from ").append(copyFrom);
      result.append("@").append(copyRev);
    }
    result.append('>');
    return result.toString();
  }
}
