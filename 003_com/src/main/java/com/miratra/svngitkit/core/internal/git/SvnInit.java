/*
 * Builds a git svn init line with the URL's string form, the working directory and an optional
 * --stdlayout; unlike SvnClone, it takes no revision range.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.commit.RefSpec;

import java.io.File;

public class SvnInit extends SvnCommand {
  private RefSpec url;
  private boolean stdLayout;

  /**
   * url must be non-null, because addSvnOptions calls toString on it.
   */
  public SvnInit(Git git, File workingDirectory, RefSpec url) {
    super(git, workingDirectory, "init");
    this.url = url;
  }

  public SvnInit setStdLayout(boolean stdLayout) {
    this.stdLayout = stdLayout;
    return this;
  }

  @Override
  protected CommandLine addSvnOptions(CommandLine builder) {
    builder.add(url.toString());
    builder.add(getWorkingDirectory().toString());
    if (stdLayout) {
      builder.add("--stdlayout");
    }
    return builder;
  }
}
