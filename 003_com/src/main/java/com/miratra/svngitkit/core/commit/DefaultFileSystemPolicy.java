package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.GitContext;

import java.io.File;

import org.eclipse.jgit.util.FS;

final class DefaultFileSystemPolicy implements FileSystemPolicy {

  @Override
  public boolean isSupported() {
    return true;
  }

  @Override
  public boolean syncRef(GitContext context, String name, String value, boolean ff) {
    // Reads the boolean setting name.value of the repository config (no subsection); the ff
    // argument is ignored and a missing value reads as false.
    return context.getConfig().getBoolean(name, null, value, false);
  }

  @Override
  public FS getFileSystem() {
    return FS.detect(Boolean.FALSE);
  }

  @Override
  public boolean allowsRead(File path) {
    // The path is not looked at; only the global restriction matters.
    return !GitContext.isWindows();
  }

  @Override
  public boolean allowsWrite(File path) {
    return !GitContext.isWindows();
  }
}
