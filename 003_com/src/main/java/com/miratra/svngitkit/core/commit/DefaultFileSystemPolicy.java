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
    // The ff argument is ignored; the update passes null as the expected old value and false as
    // the last flag.
    return context.getRefStore().update(name, null, value, false);
  }

  @Override
  public FS getFileSystem() {
    return FS.detect(Boolean.FALSE);
  }

  @Override
  public boolean allowsRead(File path) {
    // The path is not looked at; only the global restriction matters.
    return !GitContext.isRestricted();
  }

  @Override
  public boolean allowsWrite(File path) {
    return !GitContext.isRestricted();
  }
}
