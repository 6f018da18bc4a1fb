package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;

/**
 * Base class holding a non-null name; subclasses add their own optional fields.
 */
public abstract class BranchLayout {
  private final String name;

  protected BranchLayout(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public String getName() {
    return name;
  }

  /**
   * The name is the user name the credentials log in with.
   */
  @NotNull
  public String getUserName() {
    return getName();
  }
}
