/*
 * Builds a git svn clone line with the URL, the working directory, an optional --stdlayout and an
 * optional revision range.
 */
package com.miratra.svngitkit.core.internal.git;

import com.miratra.svngitkit.core.commit.RefSpec;

import java.io.File;

public class SvnClone extends SvnCommand {
  private long endRev;
  private long startRev;
  private RefSpec url;
  private boolean stdLayout;

  public SvnClone(Git git, File workingDirectory, RefSpec url) {
    super(git, workingDirectory, "clone");
    this.url = url;
    setStartRev(-1);
    setEndRev(-1);
  }

  @Override
  protected CommandLine addSvnOptions(CommandLine builder) {
    builder.add(url.toString());
    builder.add(getWorkingDirectory().toString());
    if (stdLayout) {
      builder.add("--stdlayout");
    }
    // -1 marks either bound as unset; a missing start becomes 1 and a missing end becomes HEAD.
    // For example, start 5 alone gives "-r 5:HEAD" and end 9 alone gives "-r 1:9"; with both
    // unset, no range is passed.
    if (startRev != -1 || endRev != -1) {
      builder.add("-r");
      builder.add((startRev != -1 ? String.valueOf(startRev) : "1") + ":"
          + (endRev != -1 ? endRev : "HEAD"));
    }
    return builder;
  }

  public SvnClone setEndRev(long endRev) {
    this.endRev = endRev;
    return this;
  }

  public SvnClone setStartRev(long startRev) {
    this.startRev = startRev;
    return this;
  }

  public SvnClone setStdLayout(boolean stdLayout) {
    this.stdLayout = stdLayout;
    return this;
  }
}
