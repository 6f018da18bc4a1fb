/*
 * String wrapper compared by value; toString returns the raw value and SVN holds svn. The value
 * must be non-null for equals and hashCode to work.
 */
package com.miratra.svngitkit.core.commit;

public class NamePrefix {

  public static final NamePrefix SVN = new NamePrefix("svn");

  private final String value;

  public NamePrefix(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final NamePrefix that = (NamePrefix) o;
    if (!value.equals(that.value)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }
}
