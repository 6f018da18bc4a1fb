/*
 * Renders a command's help from the options and sub-commands gathered by CommandSpecBuilder.
 * appendSummary gives a one-line entry for a command list, and appendHelp composes a full page
 * from a header, a usage line, an indented description and an aligned option table. Sub-commands
 * and options are kept as the builder's own lists, and entries marked invisible are left out of
 * the usage line and the option table.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.MessageCatalog;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Help metadata of one command; its texts come from MessageCatalog keyed by the command name. A null
 * name yields an empty summary, usage and option list.
 */
public class CommandSpec {
    /**
     * Width of the name column in summaries; names may be at most ten characters so that at least
     * three spaces separate the name from the summary.
     */
    private static final int COLUMN_WIDTH = 13;
    @Nullable
    private final String name;
    private final boolean visible;
    @NotNull
    private final List<CommandOption> options;
    @NotNull
    private List<CommandOption> commands;

    /**
     * Keeps references to the builder's lists rather than copies, so options added to the builder
     * after build also appear here.
     */
    CommandSpec(@NotNull CommandSpecBuilder builder) {
        this.name = builder.getName();
        this.visible = builder.isVisible();
        this.options = builder.options;
        this.commands = builder.commands;
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    public boolean isVisible() {
        return this.visible;
    }

    @NotNull
    public String getSummary() throws UsageException {
        return MessageCatalog.getInstance().getPreview(this.getName());
    }

    @NotNull
    public String getDescription() throws TranslatorException {
        return MessageCatalog.getInstance().getDescription(this.getName());
    }

    @Nullable
    public String getArgumentsHint() {
        return MessageCatalog.getInstance().getCommandValue(this.getName());
    }

    public boolean isVarargs() {
        return MessageCatalog.getInstance().hasNoValue(this.getName());
    }

    @NotNull
    public List<CommandOption> getOptions() {
        return this.options;
    }

    @NotNull
    public StringBuilder appendSummary(@NotNull StringBuilder result) throws UsageException {
        String commandName = this.getName();
        if (commandName == null) {
            return result;
        } else {
            result.append(commandName);
            // Pads the name to the 13-character column, so sync gets nine spaces; an 11-character
            // name would leave only two and is rejected.
            int columnSpaces = COLUMN_WIDTH - commandName.length();
            if (columnSpaces <= 2) {
                throw UsageException.of("Command name " + commandName + " is too long");
            } else {
                int i = 0;

                while (i < columnSpaces) {
                    result.append(' ');
                    ++i;
                }

                result.append(this.getSummary());
                return result;
            }
        }
    }

    @NotNull
    public StringBuilder appendHelp(@NotNull StringBuilder result) throws TranslatorException {
        // Order is info header, blank line, usage, description, then option list; the description
        // and option list each begin with their own newlines.
        this.appendInfoHeader(result);
        result.append("\n");
        this.appendUsage(result);
        this.appendDescription(result);
        this.appendOptionList(result);
        return result;
    }

    @NotNull
    private StringBuilder appendInfoHeader(@NotNull StringBuilder result) throws UsageException {
        result.append("info: ");
        result.append(this.getSummary());
        return result;
    }

    private void appendUsage(@NotNull StringBuilder result) {
        String commandName = this.getName();
        if (commandName == null) {
            return;
        }

        result.append("usage: ");
        result.append(Version.getInstance().getName());
        result.append(' ');
        result.append(commandName);
        // commandOffset marks the end of the command name, so a single space is inserted only
        // before the first visible sub-command and the rest are joined with |, as in usage: tool
        // cmd a|b.
        int commandOffset = result.length();

        Iterator commandIter = this.getCommands().iterator();
        while (commandIter.hasNext()) {
            CommandOption command = (CommandOption) commandIter.next();
            if (command.isVisible()) {
                if (result.length() == commandOffset) {
                    result.append(" ");
                }

                result.append(command.getLongName());

                if (commandIter.hasNext()) {
                    result.append("|");
                }
            }
        }
        Iterator optionIter = this.getOptions().iterator();

        while (optionIter.hasNext()) {
            CommandOption option = (CommandOption) optionIter.next();
            if (option.isVisible()) {
                result.append(" [");
                result.append(option.getPrefixedName());
                // Only valued options show a value hint, and only when the catalog has one for
                // this command and option.
                if (option.isValued()) {
                    String hint = MessageCatalog.getInstance().getOptionValue(commandName, option);
                    if (hint != null) {
                        result.append(" ");
                        result.append(hint);
                    }
                }

                result.append("]");
            }
        }

        // The command's own argument hint comes last, with ... appended when isVarargs is true.
        String hint = this.getArgumentsHint();
        if (hint != null) {
            result.append(' ');
            result.append(hint);
            if (this.isVarargs()) {
                result.append("...");
            }
        }

    }

    private void appendDescription(@NotNull StringBuilder result) throws TranslatorException {
        String description = this.getDescription();
        // Trims the text and indents every line by two spaces, so line1\nline2 becomes "  line1\n
        // line2".
        description = "  " + description.trim().replaceAll("\n", "\n  ");
        result.append("\n\n");
        result.append(description);
    }

    /**
     * True when any sub-command or option is visible; used to skip the whole table.
     */
    private boolean hasVisibleOptions() {
        Iterator iter = this.getCommands().iterator();

        while (iter.hasNext()) {
            CommandOption command = (CommandOption) iter.next();
            if (command.isVisible()) {
                return true;
            }
        }
        iter = this.getOptions().iterator();

        while (iter.hasNext()) {
            CommandOption option = (CommandOption) iter.next();
            if (option.isVisible()) {
                return true;
            }
        }

        return false;
    }

    private void appendOptionList(@NotNull StringBuilder result) throws TranslatorException {
        // This newline is appended even when no table follows.
        result.append("\n");
        if (!this.hasVisibleOptions()) {
            return;
        }

        String commandName = this.getName();
        if (commandName == null) {
            return;
        }

        String spaces = "                            ";
        result.append("\n");
        // The heading depends on which lists are non-empty, not on visibility: both non-empty
        // gives Valid commands and options, only commands gives Valid commands, and otherwise it
        // is Valid options.
        if (this.getCommands().isEmpty() || !this.getOptions().isEmpty()) {
            if (!this.getCommands().isEmpty()) {
                result.append("Valid commands and options:");
            } else {
                result.append("Valid options:");
            }
        } else {
            result.append("Valid commands:");
        }
        // Sub-commands are listed before options; invisible entries are skipped.
        List options = new ArrayList(this.getCommands());
        options.addAll(this.getOptions());
        Iterator iter = options.iterator();

        while (true) {
            while (true) {
                CommandOption option;
                do {
                    if (!iter.hasNext()) {
                        result.append("\n");
                        return;
                    }

                    option = (CommandOption) iter.next();
                } while (!option.isVisible());

                result.append("\n\n");
                result.append("  ");
                int syntaxOffset = result.length();
                option.appendSyntax(result, commandName);
                int syntaxLength = result.length() - syntaxOffset;

                int spaceElements;
                // Padding is 23 minus the syntax length, so after the two-space indent and " : "
                // descriptions start at column 28, the length of spaces; a 10-character syntax
                // gets 13 spaces.
                for (spaceElements = 0; spaceElements < spaces.length() - syntaxLength - 5; ++spaceElements) {
                    result.append(" ");
                }
                result.append(" : ");

                // A syntax longer than 23 characters gets no padding, so its description moves
                // below after a blank line, indented to the same column 28.
                if (spaces.length() - syntaxLength - 5 < 0) {
                    result.append("\n");
                    result.append("\n");
                    result.append(spaces);
                }

                // Continuation lines of a description are indented by the 28 spaces to line up
                // with its first line.
                String introduction = option.describe(commandName).trim().replaceAll("\n", "\n" + spaces);
                result.append(introduction);
            }
        }
    }

    public List<CommandOption> getCommands() {
        return this.commands;
    }

    @Override
    public String toString() {
        // Lists the name, or an empty string when it is null, followed by each option's prefixed
        // name, ignoring visibility and sub-commands.
        StringBuilder builder = new StringBuilder();
        String commandName = this.getName();
        if (commandName == null) {
            commandName = "";
        }

        builder.append(commandName);
        Iterator iter = this.options.iterator();

        while (iter.hasNext()) {
            CommandOption option = (CommandOption) iter.next();
            builder.append(' ');
            builder.append(option.getPrefixedName());
        }

        return builder.toString();
    }
}
