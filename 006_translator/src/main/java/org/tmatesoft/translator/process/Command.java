/*
 * Holds a command's name, hidden flag, options and subcommands taken from a
 * ProcessDefinitionBuilder, and renders them as help text. The description, detailed help,
 * argument placeholder and variable-argument flag are not stored here; each is looked up by
 * command name in the EnvironmentStore singleton every time it is asked for. appendName produces
 * one aligned line of a command listing. appendHelp builds the full help page by appending info,
 * usage, detailed help and the options table, in that order, to one StringBuilder. When the name
 * is null, appendName appends nothing, and the usage line and options table are left out.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.EnvironmentStore;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class Command {
    /**
     * Column at which appendName starts the description: the padding is NAME_WIDTH minus the name
     * length, and a name of 11 or more characters leaves 2 or fewer spaces, which is rejected.
     */
    private static final int NAME_WIDTH = 13;

    @Nullable
    private final String name;

    private final boolean hidden;

    @NotNull
    private final List<CommandOption> options;

    /**
     * Subcommand choices of this command; usage and the options table list them ahead of the
     * ordinary options.
     */
    @NotNull
    private List<CommandOption> subcommands;

    /**
     * The builder's option and subcommand lists are stored by reference, not copied, so later
     * changes to those lists are seen by this command.
     */
    Command(@NotNull ProcessDefinitionBuilder builder) {
        this.name = builder.getName();
        this.hidden = builder.isHidden();
        this.options = builder.options;
        this.subcommands = builder.subcommands;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    @NotNull
    public String getDescription() throws UsageException {
        EnvironmentStore store = EnvironmentStore.getInstance();
        return store.getDescription(getName());
    }

    @NotNull
    public String getHelp() throws TranslatorException {
        EnvironmentStore store = EnvironmentStore.getInstance();
        return store.getHelp(getName());
    }

    @Nullable
    public String getArguments() {
        EnvironmentStore store = EnvironmentStore.getInstance();
        return store.getArguments(getName());
    }

    public boolean hasVariableArguments() {
        EnvironmentStore store = EnvironmentStore.getInstance();
        return store.hasVariableArguments(getName());
    }



    @NotNull
    public List<CommandOption> getOptions() {
        return options;
    }

    /**
     * Produces name, padding and description on one line. For example, "sync" (4 characters) gets
     * 13 - 4 = 9 spaces, so its description starts at column 13. The builder is returned unchanged
     * when the name is null.
     */
    @NotNull
    public StringBuilder appendName(@NotNull StringBuilder out) throws UsageException {
        String name = getName();

        if (name == null) {
            return out;
        }

        out.append(name);

        int padding = NAME_WIDTH - name.length();
        if (padding <= 2) {
            throw UsageException.create("Command name " + name + " is too long");
        }

        for (int i = 0; i < padding; i++) {
            out.append(' ');
        }

        out.append(getDescription());
        return out;
    }

    @NotNull
    public StringBuilder appendHelp(@NotNull StringBuilder out) throws TranslatorException {
        appendInfo(out);
        out.append("\n");
        appendUsage(out);
        appendDetail(out);
        appendOptionsHelp(out);

        return out;
    }

    /**
     * The description comes from EnvironmentStore for this name and is appended after the "info: "
     * label.
     */
    @NotNull
    private StringBuilder appendInfo(@NotNull StringBuilder out) throws UsageException {
        out.append("info: ");
        out.append(getDescription());
        return out;
    }

    /**
     * Builds "usage: <script> <name>", then the visible subcommands joined by "|", then each
     * visible option as " [usage TYPE]", then the argument placeholder followed by "..." when it
     * repeats.
     */
    private void appendUsage(@NotNull StringBuilder out) {
        String name = getName();

        if (name == null) {
            return;
        }

        out.append("usage: ");
        out.append(Version.getInstance().getScriptName());
        out.append(' ');
        out.append(name);

        // start marks the end of the name, so that exactly one space is inserted before the first
        // visible subcommand and none before later ones.
        int start = out.length();
        Iterator<CommandOption> iter = getSubcommands().iterator();
        while (iter.hasNext()) {
            CommandOption subcommand = iter.next();
            if (subcommand.isVisible()) {
                if (out.length() == start) {
                    out.append(" ");
                }

                out.append(subcommand.getLongName());
                // The "|" separator follows an entry whenever another subcommand comes after it in
                // the list.
                if (iter.hasNext()) {
                    out.append("|");
                }
            }
        }

        for (CommandOption option : getOptions()) {
            if (option.isVisible()) {
                out.append(" [");
                out.append(option.getUsage());

                if (option.takesValue()) {
                    // The value placeholder for a valued option is looked up per command name;
                    // when the store has none, only the option usage is shown.
                    String type = EnvironmentStore.getInstance().getOptionValue(name, option);
                    if (type != null) {
                        out.append(" ");
                        out.append(type);
                    }
                }

                out.append("]");
            }
        }

        String arguments = getArguments();
        if (arguments != null) {
            out.append(' ');
            out.append(arguments);
            if (hasVariableArguments()) {
                out.append("...");
            }
        }
    }

    private void appendDetail(@NotNull StringBuilder out) throws TranslatorException {
        String help = getHelp();
        // Trims the help and indents every line by two spaces, so "a\nb" becomes "  a\n  b".
        String formattedHelp = "  " + help.trim().replaceAll("\n", "\n  ");

        out.append("\n\n");
        out.append(formattedHelp);
    }

    /**
     * True if any subcommand or option is visible; appendOptionsHelp prints no table when this is
     * false.
     */
    private boolean hasVisibleOptions() {
        for (CommandOption subcommand : getSubcommands()) {
          if (subcommand.isVisible()) {
              return true;
          }
        }

        for (CommandOption option : getOptions()) {
          if (option.isVisible()) {
              return true;
          }
        }

        return false;
    }

    /**
     * Always starts with a newline. Each visible entry is printed as "  name : help" with help
     * continuation lines indented to column 28.
     */
    private void appendOptionsHelp(@NotNull StringBuilder out) throws TranslatorException {
        out.append("\n");
        if (!hasVisibleOptions()) {
            return;
        }

        String name = getName();
        if (name == null) {
            return;
        }

        // 28 spaces: the column where help text starts, and the indent of its continuation lines.
        String padding = "                            ";

        out.append("\n");

        // The heading depends on which lists are non-empty, not on which entries are visible.
        if (!getSubcommands().isEmpty() && getOptions().isEmpty()) {
            out.append("Valid commands:");
        } else if (!getSubcommands().isEmpty()) {
            out.append("Valid commands and options:");
        } else {
            out.append("Valid options:");
        }

        // A new list is built so that subcommands can be listed before options without changing
        // either source list.
        List<CommandOption> options = new ArrayList<CommandOption>(getSubcommands());
        options.addAll(getOptions());

        for (CommandOption option : options) {
            if (!option.isVisible()) {
                continue;
            }

            out.append("\n\n");
            out.append("  ");

            int length = out.length();
            option.appendName(out, name);
            int len = out.length() - length;

            // Pads the name so that the "  " prefix, the name, the padding and " : " together fill
            // 28 columns. For example, a 10-character name gets 28 - 10 - 5 = 13 spaces, and 2 +
            // 10 + 13 + 3 = 28.
            for (int i = 0; i < padding.length() - len - 5; i++) {
                out.append(" ");
            }

            out.append(" : ");

            // A name longer than 23 characters gets no padding. " : " then follows the name
            // directly, and the help starts after a blank line, indented by the full padding.
            if (padding.length() - len - 5 < 0) {
                out.append("\n");
                out.append("\n");
                out.append(padding);
            }

            out.append(option.getHelp(name).trim().replaceAll("\n", "\n" + padding));
        }

        out.append("\n");
    }

    public List<CommandOption> getSubcommands() {
        return subcommands;
    }

    /**
     * Gives the name (empty when null) followed by the usage of every option, visible or not, each
     * preceded by a space.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        String name = getName();
        if (name == null) {
            name = "";
        }

        sb.append(name);

        for (CommandOption o : options) {
            sb.append(' ');
            sb.append(o.getUsage());
        }

        return sb.toString();
    }
}
