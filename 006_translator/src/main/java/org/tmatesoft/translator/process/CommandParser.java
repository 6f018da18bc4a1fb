/*
 * Parses a CommandLine's argument tokens into option values, positional arguments and an optional
 * subcommand during construction, then calls configure unless the help option was given. Tokens
 * starting with "-" or "--" are resolved by the subclass's lookupOption. Names it cannot resolve
 * go through unknownOption, whose default result CommandOption.EMPTY makes parsing fail with
 * "Unknown option". When the subclass declares subcommands, the first non-option token must name
 * one of them; every other non-option token becomes an argument. Subclasses read the results
 * through getValue, getValues, hasOption and the argument list. They can build lookupOption on
 * findOption, which searches the standard help, debug and console options before their own.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class CommandParser implements CommandTask {
    public static final CommandOption HELP_OPTION = CommandOption.create("help", "h", false);
    public static final CommandOption DEBUG_OPTION = CommandOption.create("debug", null, false);
    public static final CommandOption CONSOLE_OPTION = CommandOption.create("console", null, false);

    /**
     * findOption searches these before any subclass options, so a subclass option with the same
     * name is never matched.
     */
    private static final List<CommandOption> STANDARD_OPTIONS =
            Arrays.asList(HELP_OPTION, DEBUG_OPTION, CONSOLE_OPTION);

    private final CommandLine definition;
    /**
     * A key is present once its option has appeared at least once. Options that take no value
     * store a null entry, so presence must be tested with hasOption rather than getValue.
     */
    private final Map<CommandOption, List<String>> optionValues;
    private final List<String> arguments;

    /**
     * Null until parse meets the first non-option token while subcommands are declared.
     */
    private CommandOption subcommand;

    /**
     * lookupOption, getSubcommands, unknownOption and configure are called from this constructor,
     * before the subclass's own fields are initialised, so inside those methods such fields still
     * hold their default values.
     */
    protected CommandParser(@NotNull CommandLine definition) throws TranslatorException {
        this.definition = definition;

        this.optionValues = new HashMap<CommandOption, List<String>>();
        this.arguments = new ArrayList<String>();

        parse(definition);
        if (!hasHelp()) {
            configure();
        }
    }

    @NotNull
    protected abstract CommandOption lookupOption(@NotNull String token, boolean longName);

    protected abstract void configure() throws TranslatorException;

    @NotNull
    public CommandLine getDefinition() {
        return definition;
    }

    @Override
    @Nullable
    public String getCommand() {
        return getDefinition().getCommand();
    }

    @Nullable
    public String getCommandName() {
        return getCommand();
    }

    /**
     * Returns the first value given for the option, or null when the option is absent. It is also
     * null for an option that takes no value.
     */
    @Nullable
    public String getValue(@NotNull CommandOption option) {
        List<String> values = optionValues.get(option);
        if (values == null || values.size() == 0) {
            return null;
        }

        return values.get(0);
    }

    /**
     * An absent option yields an empty immutable list; otherwise the parser's own value list is
     * returned.
     */
    @NotNull
    public List<String> getValues(@NotNull CommandOption option) {
        List<String> values = optionValues.get(option);

        if (values == null) {
            return Collections.emptyList();
        }

        return values;
    }

    public boolean hasOption(@NotNull CommandOption option) {
        return optionValues.containsKey(option);
    }

    @NotNull
    protected List<String> getArgumentList() {
        return arguments;
    }

    /**
     * Always throws; nothing is ever returned normally.
     */
    public void reportMissingOption(CommandOption definition) throws UsageException {
      throw UsageException.create("Missing option: %s", definition.getName());
    }

    @NotNull
    protected Collection<CommandOption> getStandardOptions() {
        return STANDARD_OPTIONS;
    }

    @NotNull
    public String getArgumentsName() {
        return getDefinition().getCommand();
    }


    /**
     * Walks the tokens left to right, trimming each one. For example, with subcommands [start,
     * stop] the tokens "start -h x" give subcommand start, the help option and argument x.
     */
    private void parse(@NotNull CommandLine line) throws UsageException {
        @SuppressWarnings("unchecked")
        List<String> tokens = line.getArguments();

        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i).trim();

            CommandOption option = findOptionByToken(token);
            if (option == null) {
                // A non-option token is an argument when no subcommands are declared or one has
                // already been chosen. Otherwise it must name a subcommand, and findSubcommand
                // throws if it does not.
                if (getSubcommands().isEmpty() || getSubcommand() != null) {
                    addArgument(token);
                } else {
                    setSubcommand(findSubcommand(token));
                }

                continue;
            } else if (option == CommandOption.EMPTY) {
                throw UsageException.create("Unknown option '%s'", token);
            }

            String value = null;

            // A valued option consumes the next token even if that token starts with "-", so
            // "--port -1" gives the value "-1". A valued option as the last token is an error.
            if (option.isValued()) {
                if (i + 1 >= tokens.size()) {
                    throw UsageException.create("Option '%s' needs value.", token);
                }

                value = tokens.get(i + 1).trim();
                i++;
            }

            addValue(option, value);
        }

        // When subcommands are declared, giving none is an error, even if only options were
        // passed.
        if (getSubcommand() == null && !getSubcommands().isEmpty()) {
            throw UsageException.create("No subcommand has been specified.");
        }
    }

    /**
     * Returns null for tokens that do not start with "-", which marks them as arguments or
     * subcommands. A bare "-" or "--" is looked up with an empty name.
     */
    @Nullable
    private CommandOption findOptionByToken(@NotNull String token) {
        boolean longName = false;
        String optionName;

        if (token.startsWith("--")) {
            longName = true;
            optionName = token.substring("--".length());
        } else if (token.startsWith("-")) {
            optionName = token.substring("-".length());
        } else {
            return null;
        }

        // A null result from lookupOption is also passed to unknownOption.
        CommandOption option = lookupOption(optionName, longName);
        if (option == null) {
            return unknownOption(optionName, longName);
        }

        return option;
    }

    /**
     * Combines the standard options with the given ones, skips EMPTY, and compares the long or the
     * short name depending on the dash form used. The first match wins; if nothing matches, the
     * result is that of unknownOption.
     */
    @NotNull
    protected CommandOption findOption(@NotNull String optionName,
                                       boolean longName,
                                       @Nullable Collection<CommandOption> options) {
        Collection<CommandOption> allOptions = new ArrayList<CommandOption>(getStandardOptions());
        if (options != null) {
            allOptions.addAll(options);
        }

        for (CommandOption option : allOptions) {
            if (option == CommandOption.EMPTY) {
                continue;
            }

            boolean match = false;

            if (longName && option.getLongName() != null) {
                match = option.getLongName().equals(optionName);
            } else if (!longName && option.getShortName() != null) {
                match = option.getShortName().equals(optionName);
            }

            if (match) {
                return option;
            }
        }

        return unknownOption(optionName, longName);
    }

    @NotNull
    protected CommandOption findSubcommand(@NotNull String name) throws UsageException {
        for (CommandOption option : getSubcommands()) {
            if (name.equals(option.getLongName())) {
                return option;
            }
        }

        if (getSubcommands().size() > 1) {
            StringBuffer all = new StringBuffer();
            Iterator<CommandOption> iter = getSubcommands().iterator();
            while (iter.hasNext()) {
                CommandOption option = iter.next();
                all.append(option.getLongName());
                if (iter.hasNext()) {
                    all.append(", ");
                }
            }

            throw UsageException.create("Unknown command '%s', should be one of '%s'.", name, all);
        } else {
            throw UsageException.create("Unknown command '%s', only '%s' is supported.",
                    name, getSubcommands().get(0).getLongName());
        }
    }


    @NotNull
    protected CommandOption unknownOption(@NotNull String token, boolean longName) {
        // By default every unrecognised name maps to EMPTY, which parse turns into an error.
        return CommandOption.EMPTY;
    }



    /**
     * Repeated options accumulate values in command-line order; for example, "-x a -x b" stores
     * [a, b] when -x takes a value.
     */
    private void addValue(@NotNull CommandOption option,
                          @Nullable String value) {
        List<String> values = optionValues.get(option);
        if (values == null) {
            values = new ArrayList<String>();
            optionValues.put(option, values);
        }

        values.add(value);
    }

    private void addArgument(@NotNull String token) {
        arguments.add(token);
    }

    private void setSubcommand(@NotNull CommandOption subcommand) {
        this.subcommand = subcommand;
    }

    @Nullable
    public CommandOption getSubcommand() {
        return subcommand;
    }

    /**
     * No subcommands by default; subclasses that return a non-empty list make a subcommand token
     * mandatory.
     */
    protected List<CommandOption> getSubcommands() {
        return Collections.emptyList();
    }

    /**
     * Predefined options
     */

    public boolean isDebug() {
        return hasOption(DEBUG_OPTION);
    }

    public boolean isConsole() {
        return hasOption(CONSOLE_OPTION);
    }

    public boolean hasHelp() {
        return hasOption(HELP_OPTION);
    }

    /**
     * Wraps each argument as a File with its path kept exactly as typed.
     */
    @NotNull
    protected List<File> getArgumentFiles() {
        List<String> values = getArgumentList();
        List<File> result = new ArrayList<File>();

        for (String value : values) {
            result.add(new File(value));
        }

        return result;
    }

    // Other names under which argument classes read the same values.

    @NotNull
    protected List<String> getTargets() {
        return getArgumentList();
    }

    @NotNull
    protected List<File> getTargetFiles() {
        return getArgumentFiles();
    }

    /**
     * Same test as hasOption, kept for callers using this name.
     */
    public boolean isSet(@NotNull CommandOption option) {
        return hasOption(option);
    }
}
