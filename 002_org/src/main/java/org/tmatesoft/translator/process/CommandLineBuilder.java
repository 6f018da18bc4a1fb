/*
 * Assembles a CommandLine in memory, with no process arguments needed. Options are added as their
 * prefixed names, valued ones followed by their value, and the lists and properties are handed to
 * the package-private CommandLine constructor. The standard input text defaults to an empty
 * string, so a built command line never reads System.in.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.miratra.svngitkit.core.internal.Log;

public class CommandLineBuilder {
  private String command = null;
  private List arguments = new ArrayList();
  private String stdinText = "";
  private Properties properties = new Properties();

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public void addOption(CommandOption option) {
    // addOption is for options without a value; the condition is passed to Log.check.
    Log.check(!option.isValued());
    arguments.add(option.getPrefixedName());
  }

  public void addOptionWithValue(CommandOption option, String value) {
    // addOptionWithValue is for valued options; the condition is passed to Log.check.
    Log.check(option.isValued());
    arguments.add(option.getPrefixedName());
    arguments.add(value);
  }

  public void addArgument(String argument) {
    arguments.add(argument);
  }

  public String getStdinText() {
    return stdinText;
  }

  public void setStdinText(String stdinText) {
    this.stdinText = stdinText;
  }

  public void setProperty(String name, String value) {
    properties.setProperty(name, value);
  }

  public CommandLine build() {
    return new CommandLine(command, arguments, stdinText, properties);
  }

  public CommandLineBuilder header(String command) {
    setCommand(command);
    return this;
  }

  public CommandLineBuilder add(String argument) {
    addArgument(argument);
    return this;
  }

}
