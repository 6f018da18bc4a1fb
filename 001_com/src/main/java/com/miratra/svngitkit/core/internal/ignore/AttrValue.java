/*
 * An attribute value is either one of the two shared markers SET and UNSET, which carry no raw
 * string, or a string value built by of(). equals looks at both text and raw, so the marker SET
 * and a parsed value "SET" print the same but are not equal.
 */
package com.miratra.svngitkit.core.internal.ignore;

import org.eclipse.jgit.util.a;
import org.jetbrains.annotations.Nullable;

public final class AttrValue {

  public static final AttrValue SET = new AttrValue(null, "SET");
  public static final AttrValue UNSET = new AttrValue(null, "UNSET");

  @Nullable
  private final String raw;
  private final String text;

  public static AttrValue of(String value) {
    // Null is rejected because a null raw value is reserved for the SET and UNSET markers.
    if (value == null)
      throw new IllegalArgumentException();

    return new AttrValue(value, value);
  }

  private AttrValue(@Nullable String raw, String text) {
    this.raw = raw;
    this.text = text;
  }

  /*
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    AttrValue other = (AttrValue) obj;
    return a.a(text, other.text) && a.a(raw, other.raw);
  }

  @Override
  public int hashCode() {
    // Hashing by text alone stays consistent with equals, since equal values share their text.
    return text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }

  /**
   * Raw value is null when value was SET or UNSET.
   *
   * @return the value used for serialization
   */
  @Nullable
  public String getRaw() {
    return raw;
  }
}
