/*
 * Adds an optional target string to the base name; getPassword returns that same string, so a null
 * target means no password.
 */
package com.miratra.svngitkit.core.fetch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SshKeyCredentials extends BranchLayout {
  private final String target;

  public SshKeyCredentials(@NotNull String name, @Nullable String target) {
    super(name);
    this.target = target;
  }

  @Nullable
  public String getTarget() {
    return target;
  }

  /**
   * The target is the password.
   */
  @Nullable
  public String getPassword() {
    return getTarget();
  }
}
