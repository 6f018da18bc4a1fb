/*
 * Collects a command's name, enabled flag, options and subcommands through chained setters, then
 * creates a Command from them. Commands start enabled. The option and subcommand lists are
 * package-visible so Command can take them directly; name and option are shorter aliases for
 * setName and addOption.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;

public class CommandDefinitionBuilder {
  private String name;
  private boolean enabled;
  List options = new ArrayList();
  List subcommands = new ArrayList();

  public CommandDefinitionBuilder() {
    super();
    enabled = true;
  }

  public String getName() {
    return name;
  }

  public CommandDefinitionBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public CommandDefinitionBuilder setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public CommandDefinitionBuilder addOption(CommandOption option) {
    options.add(option);
    return this;
  }

  public CommandDefinitionBuilder addSubcommand(CommandOption subcommand) {
    subcommands.add(subcommand);
    return this;
  }

  public Command build() {
    return new Command(this);
  }

  public CommandDefinitionBuilder name(String name) {
    return setName(name);
  }

  public CommandDefinitionBuilder option(CommandOption option) {
    return addOption(option);
  }

}
