/*
 * Collects process arguments in insertion order. add silently skips null, so command classes can
 * pass optional values without their own null checks, and getArgs returns the list itself.
 */
package com.miratra.svngitkit.core.internal.git;

import java.util.ArrayList;
import java.util.List;

public class CommandLine {
  private final List args;

  public static CommandLine of(String command) {
    CommandLine builder = new CommandLine();
    builder.add(command);
    return builder;
  }

  public static CommandLine create() {
    return new CommandLine();
  }

  private CommandLine() {
    args = new ArrayList();
  }

  public CommandLine add(String arg) {
    if (arg != null) {
      args.add(arg);
    }
    return this;
  }

  public List getArgs() {
    return args;
  }
}
