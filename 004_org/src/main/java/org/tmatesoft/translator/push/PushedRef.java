/*
 * Immutable value pairing a branch binding with an SVN revision. Equality and hashing use both
 * fields, so the same binding at two revisions gives two distinct values.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.jetbrains.annotations.NotNull;

/**
 * {@code PushedRef} pairs a ref binding with the SVN revision it was pushed at.
 */
public class PushedRef {

  @NotNull
  private final BranchBinding ref;
  private final long revision;

  public PushedRef(@NotNull BranchBinding ref, long revision) {
    this.ref = ref;
    this.revision = revision;
  }

  @NotNull
  public BranchBinding getRef() {
    return ref;
  }

  public long getRevision() {
    return revision;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PushedRef that = (PushedRef) o;

    if (revision != that.revision) return false;
    if (!ref.equals(that.ref)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = ref.hashCode();
    // Folds the 64-bit revision into 32 bits by XOR of its halves. For example, revision 5
    // contributes 5.
    result = 31 * result + (int) (revision ^ (revision >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "pushed(" + ref + "@" + revision + ')';
  }

}
