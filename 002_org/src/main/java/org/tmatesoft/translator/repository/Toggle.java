/*
 * Holds one immutable boolean, with TRUE as a shared instance.
 */
package org.tmatesoft.translator.repository;

public class Toggle {


  public static final Toggle TRUE = new Toggle(true);

  private final boolean value;

  public Toggle(boolean value) {
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }
}
