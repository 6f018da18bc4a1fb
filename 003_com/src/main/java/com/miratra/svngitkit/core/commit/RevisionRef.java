/*
 * Pairs a path with a revision number, where -1, as set by forPath, stands for no fixed revision,
 * and BranchLayout's listing treats it as the latest. toString prints the bare path for -1 and
 * path@revision otherwise, e.g. url@42. equals and hashCode use both fields, folding the long
 * revision into the hash.
 */
package com.miratra.svngitkit.core.commit;

public class RevisionRef {

  public static RevisionRef forPath(RefSpec path) {
    return new RevisionRef(path, -1);
  }

  public static RevisionRef forRevision(RefSpec path, long revision) {
    return new RevisionRef(path, revision);
  }

  private final RefSpec path;
  private final long revisionNumber;

  private RevisionRef(RefSpec path, long revisionNumber) {
    this.path = path;
    this.revisionNumber = revisionNumber;
  }

  /**
   * Keeps the revision and returns null when the path has no parent according to removeTail.
   */
  public RevisionRef parent() {
    RefSpec parentPath = path.removeTail();
    return parentPath != null ? new RevisionRef(parentPath, revisionNumber) : null;
  }

  public RefSpec getPath() {
    return path;
  }

  /**
   * Returns the same path as getPath.
   */
  public RefSpec getRootUrl() {
    return path;
  }

  public long getRevision() {
    return revisionNumber;
  }

  @Override
  public String toString() {
    if (revisionNumber == -1) {
      return path.toString();
    }
    return path + "@" + revisionNumber;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final RevisionRef ref = (RevisionRef) o;
    if (revisionNumber != ref.revisionNumber) {
      return false;
    }
    if (!path.equals(ref.path)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = path.hashCode();
    result = 31 * result + (int) (revisionNumber ^ (revisionNumber >>> 32));
    return result;
  }
}
