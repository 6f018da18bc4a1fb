/*
 * Parses a command's argument list into option values, positional arguments and an optional
 * subcommand, as a base for concrete commands. The constructor runs the parse first and then calls
 * initialize() unless the help option was given. Because the parse runs inside the superclass
 * constructor, a subclass's findOption and getSubcommands are called before that subclass's own
 * field initializers have run. Subclasses usually answer findOption by delegating to findOptionIn
 * with their extra options. Parse errors reach the caller as a FormattedMessageException thrown
 * from the constructor.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractCommand implements CommandDescriptor {

  /**
   * When this option is present, the constructor skips initialize(), so a help request needs no
   * other valid options.
   */
  public static final CommandOption HELP_OPTION = CommandOption.create("help", "h", false);
  public static final CommandOption DEBUG_OPTION = CommandOption.create("debug", null, false);

  public static final CommandOption CONSOLE_OPTION = CommandOption.create("console", null, false);

  /**
   * Fixed-size list from Arrays.asList, shared by every command; findOptionIn copies it before
   * adding to it, because addAll on this list would throw.
   */
  private static final List ALL_OPTIONS = Arrays.asList(new CommandOption[]{HELP_OPTION, DEBUG_OPTION, CONSOLE_OPTION});

  private final CommandLineInput commandLine;
  /**
   * Maps each parsed option to its value, which is null for options that take no value, so
   * presence is tested with containsKey rather than with getValue.
   */
  private final Map optionValues;
  private final List positionalArgs;
  private CommandOption subcommand;

  protected AbstractCommand(CommandLineInput commandLine) throws TranslatorException {
    super();
    this.commandLine = commandLine;
    this.optionValues = new HashMap();
    this.positionalArgs = new ArrayList();
    // Parsing must come first so that hasHelp() can see the help option.
    parseArguments(commandLine);
    if (!hasHelp()) initialize();
  }

  protected abstract CommandOption findOption(String arg, boolean isLongOpt);

  protected abstract void initialize() throws TranslatorException;

  public CommandLineInput getCommandLine() {
    return commandLine;
  }

  public String getName() {
    return commandName();
  }

  public String commandName() {
    return getCommandLine().getCommand();
  }

  public String getValue(CommandOption option) {
    return (String) optionValues.get(option);
  }

  public boolean hasOption(CommandOption option) {
    return optionValues.containsKey(option);
  }

  protected List<String> getPositionalArgs() {
    return (List<String>) positionalArgs;
  }

  /**
   * Always throws, with a message built from the option's syntax for this command name.
   */
  public void requireOption(CommandOption option) throws FormattedMessageException {
    throw FormattedMessageException.create("Missing option: %s", option.formatSyntax(commandName()));
  }

  protected Collection getAllOptions() {
    return ALL_OPTIONS;
  }

  public String getInput() {
    return getCommandLine().getInput();
  }

  /**
   * Each argument is trimmed and classified. A non-dash argument becomes the subcommand if
   * subcommands exist and none is chosen yet, otherwise it becomes positional. Example: with
   * subcommands start and stop, "start --debug x" gives subcommand start, the debug flag and
   * positional x. A valued option consumes the next argument, and a repeated option keeps its last
   * value.
   */
  private void parseArguments(CommandLineInput commandLine01) throws FormattedMessageException {
    final List args = commandLine01.getArguments();
    for (int i = 0; i < args.size(); i++) {
      final String arg = ((String) args.get(i)).trim();
      final CommandOption opt = lookupOption(arg);
      if (opt == null) {
        if (getSubcommands().isEmpty() || getSubcommand() != null) {
          addPositional(arg);
        } else {
          setSubcommand(findCommand(arg));
        }
      } else if (opt == CommandOption.EMPTY) {
        throw FormattedMessageException.create("Unknown option '%s'", arg);
      } else {
        String value = null;
        if (opt.isValued()) {
          // A valued option given as the last argument has nothing to consume.
          if (i + 1 >= args.size()) {
            throw FormattedMessageException.create("Option '%s' needs value.", arg);
          }
          value = ((String) args.get(i + 1)).trim();
          i++;
        }
        setOptionValue(opt, value);
      }
    }
    // Runs after the loop, so a command that defines subcommands fails when none of its arguments
    // named one.
    if (getSubcommand() == null && !getSubcommands().isEmpty()) {
      throw FormattedMessageException.create("No subcommand has been specified.");
    }
  }

  /**
   * Arguments without a leading dash yield null and count as positional or as the subcommand.
   * "--x" is looked up as the long name x and "-x" as the short name x. When findOption returns
   * null, unknownOption decides; an override that returns null there makes the argument
   * positional.
   */
  private CommandOption lookupOption(String arg) {
    String name;
    boolean longOpt;
    if (arg.startsWith("--")) {
      longOpt = true;
      name = arg.substring("--".length());
    } else if (arg.startsWith("-")) {
      longOpt = false;
      name = arg.substring("-".length());
    } else {
      return null;
    }
    final CommandOption option = findOption(name, longOpt);
    if (option == null) {
      return unknownOption(name, longOpt);
    }
    return option;
  }

  /**
   * Searches the common options plus any extra collection. A long lookup compares only long names
   * and a short lookup only short names, so an option lacking that form never matches. Without a
   * match the result comes from unknownOption.
   */
  protected CommandOption findOptionIn(String arg, boolean isLongOpt, Collection other) {
    final Collection options;
    if (other != null) {
      options = new ArrayList(getAllOptions());
      options.addAll(other);
    } else {
      options = getAllOptions();
    }
    for (final Iterator it = options.iterator(); it.hasNext();) {
      final CommandOption option = (CommandOption) it.next();
      if (option == CommandOption.EMPTY) continue;
      boolean matches = false;
      if (isLongOpt && option.getLongName() != null) {
        matches = option.getLongName().equals(arg);
      } else if (!isLongOpt && option.getShortName() != null) {
        matches = option.getShortName().equals(arg);
      }
      if (matches) return option;
    }
    return unknownOption(arg, isLongOpt);
  }

  /**
   * Matches the argument exactly against each subcommand's long name. Only called while
   * subcommands exist, so get(0) in the single-subcommand message has an element.
   */
  protected CommandOption findCommand(String arg) throws FormattedMessageException {
    for (final Iterator it = getSubcommands().iterator(); it.hasNext();) {
      final CommandOption commandDefinition = (CommandOption) it.next();
      if (arg.equals(commandDefinition.getLongName())) return commandDefinition;
    }
    if (getSubcommands().size() > 1) {
      // Builds a comma-separated list of the valid names for the error, for example "start, stop".
      final StringBuffer buffer = new StringBuffer();
      for (final Iterator it = getSubcommands().iterator(); it.hasNext();) {
        final CommandOption subcommand = (CommandOption) it.next();
        buffer.append(subcommand.getLongName());
        if (it.hasNext()) buffer.append(", ");
      }
      throw FormattedMessageException.create("Unknown command '%s', should be one of '%s'.", arg, buffer);
    }
    throw FormattedMessageException.create("Unknown command '%s', only '%s' is supported.", arg, ((CommandOption) getSubcommands().get(0)).getLongName());
  }


  /**
   * The default EMPTY makes parseArguments reject the argument as an unknown option.
   */
  protected CommandOption unknownOption(String name, boolean longOpt) {
    return CommandOption.EMPTY;
  }

  private void setOptionValue(CommandOption opt, String value) {
    optionValues.put(opt, value);
  }

  private void addPositional(String arg) {
    positionalArgs.add(arg);
  }

  private void setSubcommand(CommandOption subcommand) {
    this.subcommand = subcommand;
  }

  public CommandOption getSubcommand() {
    return subcommand;
  }

  /**
   * The default empty list turns off subcommand handling, so every non-option argument is
   * positional.
   */
  protected List getSubcommands() {
    return Collections.EMPTY_LIST;
  }

  public boolean hasDebug() {
    return hasOption(DEBUG_OPTION);
  }

  public boolean hasConsole() {
    return hasOption(CONSOLE_OPTION);
  }

  public boolean hasHelp() {
    return hasOption(HELP_OPTION);
  }

  /**
   * Builds one File per positional argument, in the order they were given.
   */
  protected List getPositionalFiles() {
    final List args = getPositionalArgs();
    final List files = new ArrayList();
    for (final Iterator it = args.iterator(); it.hasNext();) {
      final String file = (String) it.next();
      files.add(new File(file));
    }
    return files;
  }

}
