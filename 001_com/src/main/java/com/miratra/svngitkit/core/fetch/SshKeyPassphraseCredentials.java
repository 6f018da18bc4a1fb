/*
 * Adds an optional file and an optional target name to the base name. getPrivateKey and
 * getPassphrase are aliases that return those two fields unchanged, so either may be null
 * independently of the other and of the name.
 */
package com.miratra.svngitkit.core.fetch;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SshKeyPassphraseCredentials extends BranchLayout {
  private final File file;
  private final String targetName;

  public SshKeyPassphraseCredentials(@NotNull String name, @Nullable File path, @Nullable String targetName) {
    super(name);
    this.file = path;
    this.targetName = targetName;
  }

  @Nullable
  public File getFile() {
    return file;
  }

  @Nullable
  public String getTargetName() {
    return targetName;
  }

  /**
   * The file is the private key and the target name its passphrase.
   */
  @Nullable
  public File getPrivateKey() {
    return getFile();
  }

  @Nullable
  public String getPassphrase() {
    return getTargetName();
  }
}
