/*
 * Builds a git mv line with the source and then the destination path. If either is null,
 * CommandLine drops it, which leaves git with an incomplete argument list.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class Mv extends NamedGitCommand {
  private String source;
  private String destination;

  public Mv(Git git, File workingDirectory) {
    super(git, workingDirectory, "mv");
  }

  public Mv setSource(String source) {
    this.source = source;
    return this;
  }

  public String getSource() {
    return source;
  }

  public Mv setDestination(String destination) {
    this.destination = destination;
    return this;
  }

  public String getDestination() {
    return destination;
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    CommandLine options = super.addCommandOptions(builder);
    options.add(getSource());
    options.add(getDestination());
    return options;
  }
}
