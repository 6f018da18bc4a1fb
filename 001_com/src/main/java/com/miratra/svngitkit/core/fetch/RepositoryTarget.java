/*
 * Immutable pairing of a repository location with a revision, where -1 stands for the head;
 * equality and hashing cover both, so the same location at head and at a fixed revision differ.
 */
package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryTarget {
  /**
   * ofHead(url) and atRevision(url, -1) build equal targets.
   */
  public static RepositoryTarget ofHead(@NotNull RepositoryLocation url) {
    return new RepositoryTarget(url, -1);
  }

  public static RepositoryTarget atRevision(@NotNull RepositoryLocation url, long revision) {
    return new RepositoryTarget(url, revision);
  }

  private final RepositoryLocation path;
  private final long revision;

  private RepositoryTarget(@NotNull RepositoryLocation path, long revision) {
    this.path = path;
    this.revision = revision;
  }

  /**
   * @return target with parent path at same revision, {@code null} if the path has no parent
   */
  @Nullable
  public RepositoryTarget getParent() {
    RepositoryLocation parent = path.parent();
    return parent != null ? new RepositoryTarget(parent, revision) : null;
  }

  @NotNull
  public RepositoryLocation getPath() {
    return path;
  }

  public long getRevision() {
    return revision;
  }

  @Override
  public String toString() {
    // Head targets print the bare location; others append the revision, e.g. revision 42 gives
    // location@42.
    if (revision == -1) {
      return path.toString();
    } else {
      return path + "@" + revision;
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final RepositoryTarget that = (RepositoryTarget) o;
    if (revision != that.revision) {
      return false;
    }
    if (!path.equals(that.path)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = path.hashCode();
    // Folds the 64-bit revision into an int by XOR-ing its high and low halves before mixing it
    // with the path hash.
    result = 31 * result + (int) (revision ^ (revision >>> 32));
    return result;
  }

  public RepositoryLocation getLocation() {
    return getPath();
  }
}
