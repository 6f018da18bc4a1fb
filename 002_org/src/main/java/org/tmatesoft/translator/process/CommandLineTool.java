/*
 * Runs a command-line program in stages: build a CommandLine, call initialize(), copy -D
 * properties into system properties, parse the arguments into a descriptor and execute it. Each
 * stage's failure is printed through its report method and turns into exit status 1; otherwise
 * execute's status is returned. Subclasses supply initialize, parseArguments and execute. A static
 * block initializes the security provider and bootstrap once, when the class is loaded.
 */
package org.tmatesoft.translator.process;

import java.util.Iterator;
import java.util.Map;

import com.miratra.svngitkit.core.internal.c;
import lombok.SneakyThrows;
import org.tmatesoft.translator.license.TranslatorBootstrap;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslationException;
import org.tmatesoft.translator.util.TsSecurityProvider;

public abstract class CommandLineTool {
  static {
    TsSecurityProvider.init();
    TranslatorBootstrap.init();
  }

  /**
   * The settings object supplies the platform context and console log used by the report methods.
   */
  private final DaemonConfig settings;

  protected CommandLineTool() {
    settings = new DaemonConfig();
  }

  public DaemonConfig getSettings() {
    return settings;
  }

  public PlatformSupport getContext() {
    return settings.getContext();
  }

  public ConsolePrinter getLog() {
    return settings.getLog();
  }

  protected static void exit(int status) {
    System.exit(status);
  }

  @SneakyThrows
  protected CommandDescriptor parseCommand(String[] commandArgs) {
    final CommandLine commandLine = new CommandLine(commandArgs);
    logCommand(commandLine);
    final CommandDescriptor command = parseArguments(commandLine);
    // A subclass signals arguments it cannot parse by returning null.
    if (command == null) {
      throw parseError(commandLine);
    }
    return (CommandDescriptor) c.a(command);
  }

  /**
   * Logs the command name, each argument and each -D property. When isFlag returns false for an
   * argument, the one after it is logged as hidden.
   */
  protected void logCommand(CommandLine commandLine) {
    Log.getInstance().logFormatted("Command name: %s", commandLine.getCommand());
    for (final Iterator it = commandLine.getArguments().iterator(); it.hasNext();) {
      final String arg = (String) it.next();
      Log.getInstance().logFormatted("Command argument: %s", arg);
      if (!isFlag(arg) && it.hasNext()) {
        it.next();
        Log.getInstance().info("Command argument: <value hidden>");
      }
    }
    for (Iterator iterator = commandLine.getProperties().entrySet().iterator(); iterator.hasNext();) {
      final Map.Entry entry = (Map.Entry) iterator.next();
      final String name = (String) entry.getKey();
      final Object value = entry.getValue();
      Log.getInstance().logFormatted("Command system property: %s%s=%s", CommandLine.DEFINE_PREFIX, name, value);
    }
  }

  /**
   * Returns true for every argument, so by default no value is hidden; subclasses override it to
   * hide the values of valued options.
   */
  protected boolean isFlag(String arg) {
    return true;
  }

  protected final FormattedMessageException parseError(CommandLine commandLine) {
    if (commandLine.getCommand() != null) {
      return invalidArguments(commandLine);
    }
    return unknownCommand(commandLine.getCommand());
  }

  protected final FormattedMessageException unknownCommand(String incompleteCommand) {
    return FormattedMessageException.create("Unknown command '%s'", incompleteCommand);
  }

  protected final FormattedMessageException invalidArguments(CommandLine commandLine) {
    return FormattedMessageException.create("Invalid arguments: '%s'", commandLine);
  }

  /**
   * Catches anything run throws, logs it and returns status 1.
   */
  protected int runSafely(String[] args) {
    try {
      return run(args);
    } catch (Throwable th) {
      Log.getInstance().logException(th);
    }
    return 1;
  }

  public int run(String... args) {
    CommandLine commandLine;
    try {
      commandLine = new CommandLine(args);
      initialize();
    } catch (Throwable th) {
      reportInitFailure(th);
      return 1;
    }
    // Properties are applied before parsing, so parsing and execution see them as system
    // properties.
    applyProperties(commandLine);
    CommandDescriptor commandDesc;
    try {
      commandDesc = parseCommand(args);
    } catch (Throwable th) {
      reportParseFailure(th, commandLine);
      return 1;
    }
    try {
      return execute(commandDesc);
    } catch (Throwable th) {
      reportCommandFailure(th, commandDesc);
      return 1;
    }
  }

  protected abstract void initialize();

  protected void reportInitFailure(Throwable th) {
    getLog().printError("Initialization failed.", new Object[0]);
    final String error = ConsolePrinter.formatErrorChain(th);
    getLog().printError(error, new Object[0]);
  }

  protected abstract CommandDescriptor parseArguments(CommandLine commandLine) throws TranslationException;
  
  protected void reportParseFailure(Throwable th, CommandLine commandLine) {
    getLog().printError("Failed to parse command line.", new Object[0]);
    final String errorMessage = ConsolePrinter.formatErrorChain(th);
    getLog().printError(errorMessage, new Object[0]);
  }

  protected abstract int execute(CommandDescriptor commandDesc) throws TranslationException;

  protected void reportCommandFailure(Throwable th, CommandDescriptor commandDesc) {
    getLog().printError("Command failed.", new Object[0]);
    final String error = ConsolePrinter.formatErrorChain(th);
    getLog().printError(error, new Object[0]);
  }

  /**
   * Copies each -D name and value into the JVM system properties.
   */
  private static void applyProperties(CommandLine commandLine) {
    for (final Iterator it = commandLine.getProperties().entrySet().iterator(); it.hasNext();) {
      final Map.Entry entry = (Map.Entry) it.next();
      System.setProperty((String) entry.getKey(), (String) entry.getValue());
    }
  }
}
