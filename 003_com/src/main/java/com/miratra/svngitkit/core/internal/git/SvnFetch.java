/*
 * Builds a git svn fetch line with an optional revision range; -1 marks a bound as unset, a
 * missing start becomes 1 and a missing end becomes HEAD. For example, end 20 alone gives "-r
 * 1:20", and with neither bound set no -r is passed.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class SvnFetch extends SvnCommand {
  private long endRev;
  private long startRev;

  public SvnFetch(Git git, File workingDirectory) {
    super(git, workingDirectory, "fetch");
    setEndRev(-1);
    setStartRev(-1);
  }

  @Override
  protected CommandLine addSvnOptions(CommandLine builder) {
    if (startRev != -1 || endRev != -1) {
      builder.add("-r");
      builder.add((startRev != -1 ? String.valueOf(startRev) : "1") + ":"
          + (endRev != -1 ? endRev : "HEAD"));
    }
    return builder;
  }

  public SvnFetch setStartRev(long startRev) {
    this.startRev = startRev;
    return this;
  }

  public SvnFetch setEndRev(long endRev) {
    this.endRev = endRev;
    return this;
  }
}
