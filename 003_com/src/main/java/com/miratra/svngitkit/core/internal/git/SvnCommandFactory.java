/*
 * Creates git svn command objects bound to the Git instance this factory was built with, and each
 * method returns a new, unconfigured command. dcommit, gc and create-ignore are plain SvnCommand
 * instances, while init, fetch and clone use subclasses with their own options.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.commit.RefSpec;

import java.io.File;

public class SvnCommandFactory {
  private Git git;

  public SvnCommandFactory(Git git) {
    this.git = git;
  }

  public Git getGit() {
    return git;
  }

  public SvnInit svnInit(File workingDirectory, RefSpec path) {
    return new SvnInit(getGit(), workingDirectory, path);
  }

  public SvnFetch svnFetch(File workingDirectory) {
    return new SvnFetch(getGit(), workingDirectory);
  }

  public SvnClone svnClone(File workingDirectory, RefSpec path) {
    return new SvnClone(getGit(), workingDirectory, path);
  }

  public SvnCommand svnDcommit(File workingDirectory) {
    return new SvnCommand(getGit(), workingDirectory, "dcommit");
  }

  public SvnCommand svnGc(File workingDirectory) {
    return new SvnCommand(getGit(), workingDirectory, "gc");
  }

  /**
   * Passes the ref through to FindRevCommand unchanged.
   */
  public FindRevCommand svnCommand(File workingDirectory, String ref) {
    return new FindRevCommand(getGit(), workingDirectory, ref);
  }

  public GitCommand svnCreateIgnore(File workingDirectory) {
    return new SvnCommand(getGit(), workingDirectory, "create-ignore");
  }
}
