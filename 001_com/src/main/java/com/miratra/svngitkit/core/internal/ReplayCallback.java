/*
 * A JGit FS that forwards execute-bit, case-sensitivity, lock-retry and shell questions to the
 * platform FS detected when it is built. newInstance hands back this same object, and git
 * executable discovery yields null. INSTANCE is the shared instance.
 */
package com.miratra.svngitkit.core.internal;

import java.io.File;

import org.eclipse.jgit.util.FS;

public class ReplayCallback extends FS {
  public static final ReplayCallback INSTANCE = new ReplayCallback();

  /**
   * Detection runs once for each instance, when it is constructed, and every forwarded call reuses
   * the result.
   */
  private final FS detected = FS.detect();

  @Override
  public FS newInstance() {
    return this;
  }

  @Override
  public boolean supportsExecute() {
    return detected.supportsExecute();
  }

  @Override
  public boolean isCaseSensitive() {
    return detected.isCaseSensitive();
  }

  @Override
  public boolean canExecute(File file) {
    return detected.canExecute(file);
  }

  @Override
  public boolean setExecute(File file, boolean on) {
    return detected.setExecute(file, on);
  }

  @Override
  public boolean retryFailedLockFileCommit() {
    return detected.retryFailedLockFileCommit();
  }

  @Override
  protected File discoverGitExe() {
    // With null, no external git executable is found through this FS.
    return null;
  }

  @Override
  public ProcessBuilder runInShell(String cmd, String[] args) {
    return detected.runInShell(cmd, args);
  }
}
