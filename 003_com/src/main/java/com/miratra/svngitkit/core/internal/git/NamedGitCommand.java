/*
 * Concrete GitCommand whose subcommand name is fixed at construction and whose options are empty
 * by default. Subclasses override addCommandOptions to append their arguments after the name.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class NamedGitCommand extends GitCommand {
  private String commandName;

  public NamedGitCommand(Git git, File workingDirectory, String commandName) {
    super(git, workingDirectory);
    this.commandName = commandName;
  }

  @Override
  protected String getCommandName() {
    return commandName;
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    return builder;
  }
}
