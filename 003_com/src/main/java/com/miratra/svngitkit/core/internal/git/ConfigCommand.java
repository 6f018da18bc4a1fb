/*
 * Builds a git config line that passes one setting name, formed by joining section and key with a
 * dot.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class ConfigCommand extends NamedGitCommand {
  private String section;
  private String key;

  public ConfigCommand(Git git, File workingDirectory) {
    super(git, workingDirectory, "config");
  }

  public ConfigCommand setSection(String section) {
    this.section = section;
    return this;
  }

  public String getSection() {
    return section;
  }

  public ConfigCommand setKey(String key) {
    this.key = key;
    return this;
  }

  public String getKey() {
    return key;
  }

  @Override
  protected CommandLine addCommandOptions(CommandLine builder) {
    CommandLine options = super.addCommandOptions(builder);
    // String concatenation turns a null part into the text "null". For example, section "user"
    // with no key yields "user.null", so set both before calling run.
    options.add(getSection() + "." + getKey());
    return options;
  }
}
