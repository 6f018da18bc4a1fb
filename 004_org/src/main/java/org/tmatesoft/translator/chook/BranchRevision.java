/*
 * Immutable value pairing a branch binding with a revision number, whose equals and hashCode cover
 * both fields so instances can act as keys in hash-based collections. A null binding is allowed
 * and equals only another null binding with the same revision.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.BranchBinding;

class BranchRevision {

  final BranchBinding binding;
  final long revision;

  public BranchRevision(BranchBinding binding, long revision) {
    this.binding = binding;
    this.revision = revision;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BranchRevision that = (BranchRevision) o;

    if (revision != that.revision) return false;
    if (binding != null ? !binding.equals(that.binding) : that.binding != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = binding != null ? binding.hashCode() : 0;
    // Folds the 64-bit revision into an int by XOR of its high and low halves, the same mix
    // Long.hashCode uses; e.g. revision 5 adds 5 to 31 times the binding hash.
    result = 31 * result + (int) (revision ^ (revision >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "BranchRevision{" +
        "branchBinding=" + binding +
        ", revision=" + revision +
        '}';
  }
}
