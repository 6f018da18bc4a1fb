/*
 * Pairs an attribute name with its value in final fields, where a null value means unspecified.
 * equals compares key and value through a helper, hashCode mixes in the value only when one is
 * present, and toString prints the Git text form.
 */
package com.miratra.svngitkit.core.internal.ignore;

import org.eclipse.jgit.util.a;
import org.jetbrains.annotations.Nullable;

public class AttrSetting {

  private final String key;
  @Nullable
  private final AttrValue value;

  public AttrSetting(String key, @Nullable AttrValue value) {
    this.key = key;
    this.value = value;
  }

  /*
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    AttrSetting other = (AttrSetting) obj;
    return a.a(key, other.getKey()) && a.a(value, other.getValue());
  }

  @Override
  public int hashCode() {
    if (value != null) {
      // An unspecified setting hashes like its bare key.
      return key.hashCode() ^ value.hashCode();
    } else {
      return key.hashCode();
    }
  }

  @Override
  public String toString() {
    return describe();
  }

  public String getKey() {
    return key;
  }

  public @Nullable AttrValue getValue() {
    return value;
  }

  /**
   * Describe the property in Git syntax.
   * 
   * Unary values are described as just the key.
   * 
   * @return the attribute description
   */
  private String describe() {
    // Identity checks against the shared markers mean a parsed value spelled SET still prints as
    // key=SET. Examples with key text: SET gives "text", UNSET gives "-text", null gives "!text",
    // and AttrValue.of("lf") on key eol gives "eol=lf".
    if (value == AttrValue.SET) {
      return key;
    } else if (value == AttrValue.UNSET) {
      return "-" + key;
    } else if (value == null) {
      return "!" + key;
    } else {
      return key + "=" + value;
    }
  }

}
