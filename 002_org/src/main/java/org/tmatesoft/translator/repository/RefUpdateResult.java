/*
 * Pairs a layout change with a flag telling whether updating it hit a lock failure; neither field
 * changes after construction.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.hooks.GitLayoutChange;

public class RefUpdateResult {

  private final GitLayoutChange ref;
  private final boolean lockFailure;

  public RefUpdateResult(GitLayoutChange ref, boolean lockFailure) {
    this.ref = ref;
    this.lockFailure = lockFailure;
  }
  
  public GitLayoutChange getRef() {    
    return this.ref;
  }

  public boolean isLockFailure() {
    return lockFailure;
  }

  /**
   * Equal only for the same class with the same flag and equal refs; ref is dereferenced here and
   * in hashCode, so it must be non-null.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    RefUpdateResult other = (RefUpdateResult) o;

    if (lockFailure != other.lockFailure) {
      return false;
    }
    if (!ref.equals(other.ref)) {
      return false;
    }

    return true;
  }

  public int hashCode() {
    int result = ref.hashCode();
    result = 31 * result + (lockFailure ? 1 : 0);
    return result;
  }

  /**
   * Gives "RefUpdate[<ref>]", or "RefUpdate[<ref> lock failure]" when the flag is set.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RefUpdate[").append(ref);
    if (lockFailure)
      sb.append(" lock failure");
    sb.append(']');
    return sb.toString();
  }

}
