/*
 * Base class that holds an immutable name for its subclasses.
 */
package com.miratra.svngitkit.core.commit;

public abstract class NamedEntry {

  private final String name;

  protected NamedEntry(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
