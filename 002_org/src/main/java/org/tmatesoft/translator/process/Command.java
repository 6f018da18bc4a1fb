/*
 * Holds a command's name, enabled flag, options and subcommands, and renders its one-line listing
 * entry and its full help text. The summary, help body, argument spec and vararg marker are not
 * stored but fetched from MessageCatalog by the command name on each call. appendHelp writes, in
 * order, the info line, the usage line, the indented description and the option table.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Command definition whose summary, help and argument texts are looked up in MessageCatalog by the
 * command name. The option and subcommand lists are the builder's own lists, so adding to the
 * builder after build also changes this command.
 */
public class Command {

  /**
   * Column where the summary starts in appendName. For "status" (6 chars) 7 spaces follow; a name
   * needs at least 3 spaces of padding, so names over 10 chars are rejected.
   */
  private static final int NAME_WIDTH = 13;
  private final String name;
  private final boolean enabled;
  private final List options;
  private List subcommands;

  Command(CommandDefinitionBuilder builder) {
    super();
    name = builder.getName();
    enabled = builder.isEnabled();
    options = builder.options;
    subcommands = builder.subcommands;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getSummary() throws FormattedMessageException {
    return MessageCatalog.getInstance().getPreview(getName());
  }

  public String getHelp() throws TranslatorException {
    return MessageCatalog.getInstance().getDescription(getName());
  }

  public String getArgumentsSpec() {
    return MessageCatalog.getInstance().getCommandValue(getName());
  }

  public boolean hasVarArgs() {
    return MessageCatalog.getInstance().hasNoValue(getName());
  }

  public List getOptions() {
    return options;
  }
  public List getOptionSet() {
    return getOptions();
  }


  public StringBuilder appendName(StringBuilder sb) throws FormattedMessageException {
    final String str = getName();
    // A nameless command appends nothing.
    if (str == null) return sb;

    sb.append(str);
    final int padding = NAME_WIDTH - str.length();

    // Example: an 11-char name leaves padding 2 and throws.
    if (padding <= 2) throw FormattedMessageException.create("Command name " + str + " is too long");

    for (int i = 0; i < padding; i++) sb.append(' ');
    sb.append(getSummary());
    return sb;
  }

  public StringBuilder appendHelp(StringBuilder sb) throws TranslatorException {
    appendInfo(sb);
    sb.append("\n");
    appendUsage(sb);
    appendDescription(sb);
    appendOptions(sb);
    return sb;
  }

  /**
   * Produces "info: " followed by the summary.
   */
  private StringBuilder appendInfo(StringBuilder sb) throws FormattedMessageException {
    sb.append("info: ");
    sb.append(getSummary());
    return sb;
  }

  /**
   * Writes "usage: ", the script name, the command name, the visible subcommands joined by "|",
   * then each visible option in brackets, then the argument spec.
   */
  private void appendUsage(StringBuilder sb) {
    final String commandName = getName();
    if (commandName == null) return;
    sb.append("usage: ");
    sb.append(Version.getInstance().getScriptName());
    sb.append(' ');
    sb.append(commandName);
    // Remembers where the subcommand list would start, so a single space is inserted before the
    // first visible subcommand only.
    final int optionPos = sb.length();
    for (final Iterator it = getSubcommands().iterator(); it.hasNext();) {
      final CommandOption subcommand = (CommandOption) it.next();
      if (!subcommand.isVisible()) continue;
      if (sb.length() == optionPos) {
        sb.append(" ");
      }
      sb.append(subcommand.getLongName());
      if (it.hasNext()) sb.append("|");
    }
    // Each visible option is shown in brackets, with its value spec when MessageCatalog has one.
    for (final Iterator it = getOptions().iterator(); it.hasNext();) {
      final CommandOption option = (CommandOption) it.next();
      if (!option.isVisible()) continue;
      sb.append(" [");
      sb.append(option.getPrefixedName());
      if (option.isValued()) {
        final String valueSpec = MessageCatalog.getInstance().getOptionValue(commandName, option);
        if (valueSpec != null) {
          sb.append(" ");
          sb.append(valueSpec);
        }
      }
      sb.append("]");
    }
    // The argument spec is appended last and gets "..." when hasVarArgs reports true for this
    // name.
    final String argumentsSpec = getArgumentsSpec();
    if (argumentsSpec != null) {
      sb.append(' ');
      sb.append(argumentsSpec);
      if (hasVarArgs()) {
        sb.append("...");
      }
    }
  }

  /**
   * Trims the help text and indents every line by two spaces, so "a\nb" becomes "  a\n  b", after
   * a blank line.
   */
  private void appendDescription(StringBuilder sb) throws TranslatorException {
    final String helpText = getHelp();
    final StringBuffer buffer = new StringBuffer();
    buffer.append("  ");
    final String str = helpText.trim().replaceAll("\n", "\n  ");
    buffer.append(str);
    sb.append("\n\n");
    sb.append(buffer);
  }

  /**
   * True if any subcommand or option is visible; when none is, the option table is left out.
   */
  private boolean hasVisibleOptions() {
    for (final Iterator it = getSubcommands().iterator(); it.hasNext();) {
      final CommandOption subcommand = (CommandOption) it.next();
      if (subcommand.isVisible()) {
        return true;
      }
    }
    for (final Iterator it = getOptions().iterator(); it.hasNext();) {
      final CommandOption option = (CommandOption) it.next();
      if (option.isVisible()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lists subcommands first and then options, each on its own line after a blank line, with the
   * heading chosen by which of the two lists are non-empty.
   */
  private void appendOptions(StringBuilder sb) throws TranslatorException {
    sb.append("\n");
    if (!hasVisibleOptions()) return;

    final String commandName = getName();
    if (commandName == null) return;

    // column at which option descriptions start
    final String newlinePadding = "                            ";
    sb.append("\n");
    if (!getSubcommands().isEmpty() && getOptions().isEmpty()) {
      sb.append("Valid commands:");
    } else if (!getSubcommands().isEmpty()) {
      sb.append("Valid commands and options:");
    } else {
      sb.append("Valid options:");
    }
    final List commandOptions = new ArrayList();
    commandOptions.addAll(getSubcommands());
    commandOptions.addAll(getOptions());
    for (Iterator it = commandOptions.iterator(); it.hasNext();) {
      final CommandOption option = (CommandOption) it.next();
      if (option.isVisible()) {
        sb.append("\n\n");
        sb.append("  ");
        // Padding is the column width minus the syntax length minus 5; adding the two leading
        // spaces and " : " makes the description start at column 28 whatever the syntax length.
        // Example: syntax of 10 chars gets 13 spaces, and 2 + 10 + 13 + 3 = 28.
        final int syntaxPos = sb.length();
        option.appendSyntax(sb, commandName);
        final int syntaxLength = sb.length() - syntaxPos;
        for (int i = 0; i < newlinePadding.length() - syntaxLength - 5; i++) {
          sb.append(" ");
        }
        sb.append(" : ");
        // add new line padding if syntax is too large
        if (newlinePadding.length() - syntaxLength - 5 < 0) {
          sb.append("\n");
          sb.append("\n");
          sb.append(newlinePadding);
        }
        final String optDesc = option.describe(commandName);
        // Continuation lines of the description are indented to the same column as its first line.
        final String newlinePaddedOptDesc = optDesc.trim().replaceAll("\n", "\n" + newlinePadding);
        sb.append(newlinePaddedOptDesc);
      }
    }
    sb.append("\n");
  }

  public List getSubcommands() {
    return subcommands;
  }

  /**
   * Lists the name and every option's prefixed name, including options hidden from help.
   */
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    String name = getName();
    if (name == null) name = "";
    buffer.append(name);
    for (final Iterator it = options.iterator(); it.hasNext();) {
      final CommandOption option = (CommandOption) it.next();
      buffer.append(' ');
      buffer.append(option.getPrefixedName());
    }
    return buffer.toString();
  }

}
