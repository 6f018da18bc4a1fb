/*
 * Runs git svn subcommands as the line git svn, then the subcommand, then whatever addSvnOptions
 * appends.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class SvnCommand extends NamedGitCommand {
  private String subcommand;

  public SvnCommand(Git git, File workingDirectory, String subcommand) {
    super(git, workingDirectory, "svn");
    this.subcommand = subcommand;
  }

  @Override
  protected CommandLine createCommandBuilder() {
    CommandLine builder = super.createCommandBuilder();
    // With a null subcommand the line stops at "svn" and addSvnOptions is never called.
    if (getSubcommand() != null) {
      builder.add(getSubcommand());
      builder = addSvnOptions(builder);
    }
    return builder;
  }

  protected String getSubcommand() {
    return subcommand;
  }

  protected CommandLine addSvnOptions(CommandLine builder) {
    return builder;
  }
}
