/*
 * Immutable pair of an optional file and an optional string; getCertificateFile and getPassword
 * are aliases that return those same two fields, so both accessor pairs read identical values.
 */
package com.miratra.svngitkit.core.fetch;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class ClientCertificate {
  private final File file;
  private final String refName;

  public ClientCertificate(@Nullable File file, @Nullable String refName) {
    this.file = file;
    this.refName = refName;
  }

  @Nullable
  public File getFile() {
    return file;
  }

  @Nullable
  public String getRefName() {
    return refName;
  }

  /**
   * The file is the certificate file and the ref name its password.
   */
  @Nullable
  public File getCertificateFile() {
    return getFile();
  }

  @Nullable
  public String getPassword() {
    return getRefName();
  }
}
