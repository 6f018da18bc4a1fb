/*
 * Base for command argument objects: the constructor splits a ParsedCommandLine's words into
 * option values, positional arguments and at most one subcommand, then calls the subclass's
 * execute unless the help option was given. Subclasses map names to options in lookupOption, and
 * findOption offers a search over the help, debug and console options here plus any extra ones.
 * Names that resolve to the CommandOption.EMPTY sentinel make parsing fail. After construction,
 * callers read results through hasOption, getOptionValue(s) and the positional getters, with
 * shorter aliases at the end.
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

public abstract class AbstractOptionParser implements CommandArguments {
	
	/**
	 * Shared options that findOption searches for every subclass through getKnownOptions; isHelp,
	 * isDebug and isConsole test for them.
	 */
	public static final CommandOption HELP_OPTION = CommandOption.create("help", "h", false);
	public static final CommandOption DEBUG_OPTION = CommandOption.create("debug", null, false);
	public static final CommandOption CONSOLE_OPTION = CommandOption.create("console", null, false);
	
	private static final List<CommandOption> KNOWN_OPTIONS = Arrays.asList(
		HELP_OPTION,
		DEBUG_OPTION,
		CONSOLE_OPTION);
	
	private final ParsedCommandLine arguments;
	
	/**
	 * Maps each option seen to its values in command-line order; a flag stores a null value, so
	 * hasOption, not getOptionValue, tells whether a flag was present.
	 */
	private final Map<CommandOption, List<String>> optionValues;
	private final List<String> positionalArgs;
	/**
	 * Filled at most once, from the first non-option word, and only when getSubcommands is
	 * non-empty.
	 */
	private CommandOption subcommand;
	
	protected AbstractOptionParser(@NotNull ParsedCommandLine arguments) throws TranslatorException {
		this.arguments = arguments;
		this.optionValues = new HashMap<CommandOption, List<String>>();
		this.positionalArgs = new ArrayList<String>();
		// Parsing runs before execute, so execute can read every option; execute runs inside this
		// constructor, before any subclass field initializer or constructor body. It is skipped
		// when help was asked for, so a help request needs no other valid options.
		parseArguments(arguments);
		if(!isHelp()) {
			execute();
		}
	}
	
	@NotNull
	protected abstract CommandOption lookupOption(@NotNull String name, boolean isLong);
	
	protected abstract void execute() throws TranslatorException;
	
	@NotNull
	public ParsedCommandLine getArguments() {
		return arguments;
	}
	
	@Override
	@Nullable
	public String getCommandName() {
		return getArguments().getCommandName();
	}
	
	@Nullable
	public String getOptionValue(@NotNull CommandOption option) {
		List<String> values = optionValues.get(option);
		if(values == null || values.size() == 0) {
			return null;
		}
		return values.get(0);
	}
	
	@NotNull
	public List<String> getOptionValues(@NotNull CommandOption option) {
		List<String> values = optionValues.get(option);
		return values == null ? Collections.<String>emptyList() : values;
	}
	
	public boolean hasOption(@NotNull CommandOption option) {
		return optionValues.containsKey(option);
	}
	
	@NotNull
	protected List<String> getPositionalArgs() {
		return positionalArgs; 
	}
	
	/**
	 * Always throws a UsageException whose message shows the option's syntax as formatted for this
	 * command.
	 */
	public void reportMissingOption(CommandOption option) throws UsageException {
		throw UsageException.create("Missing option: %s", option.formatSyntax(getCommandName()));
	}
	
	@NotNull
	protected Collection<CommandOption> getKnownOptions() {
		return KNOWN_OPTIONS;
	}
	
	@NotNull
	public String getWorkDir() {
		return getArguments().getInput();
	}
	
	/**
	 * Walks the trimmed words once, left to right: a word without a leading dash becomes the
	 * subcommand if one is still needed, otherwise a positional argument; a dash word must resolve
	 * to a real option or parsing fails.
	 */
	private void parseArguments(@NotNull ParsedCommandLine arguments) throws UsageException {
		List<String> args = arguments.getArguments();
		for(int i = 0; i < args.size(); ++i) {
			String arg = args.get(i).trim();
			CommandOption option = parseOption(arg);
			if(option == null) {
				if(!getSubcommands().isEmpty() && getSubcommand() == null) {
					setSubcommand(findCommand(arg));
				} else {
					addPositionalArg(arg);
				}
			} else if(option == CommandOption.EMPTY) {
				throw UsageException.create("Unknown option '%s'", arg);
			} else {
				String value = null;
				if(option.isValued()) {
					if(i + 1 >= args.size()) {
						throw UsageException.create("Option '%s' needs value.", arg);
					}
					// A valued option consumes the next word whatever it looks like, so in
					// '--http-port -1 x' the value is '-1' and x is positional; advancing i keeps
					// that word from being parsed again.
					value = args.get(i + 1).trim();
					++i;
				}
				addOptionValue(option, value);
			}
		}
		
		// Checked after the loop so options may come before the subcommand word; a parser
		// declaring subcommands fails when none was given.
		if(getSubcommand() == null && !getSubcommands().isEmpty()) {
			throw UsageException.create("No subcommand has been specified.");
		}
	}
	
	@Nullable
	private CommandOption parseOption(@NotNull String arg) {
		String opt;
		boolean longName;
		// Checks '--' before '-' since every long form also starts with one dash: '--help' yields
		// long name 'help' and '-h' yields short name 'h'. A bare '-' or '--' yields an empty
		// name, which goes through lookupOption like any other.
		if(arg.startsWith("--")) {
			longName = true;
			opt = arg.substring("--".length());
		} else if(arg.startsWith("-")) {
			longName = false;
			opt = arg.substring("-".length());
		} else {
			return null;
		}
		CommandOption option = lookupOption(opt, longName);
		if(option == null) {
			return unknownOption(opt, longName);
		}
		return option;
	}
	
	@NotNull
	protected CommandOption findOption(@NotNull String opt, boolean longName, @Nullable Collection<CommandOption> additinalOptions) {
		// Copies the known options so adding extra ones never changes the shared list; the first
		// option whose name of the requested kind matches wins, and an option lacking that kind of
		// name never matches.
		Collection<CommandOption> options = new ArrayList<CommandOption>(getKnownOptions());
		if(additinalOptions != null) {
			options.addAll(additinalOptions);
		}
		for(CommandOption option : options) {
			// EMPTY is skipped so its empty names cannot match an empty flag such as '--'.
			if(option == CommandOption.EMPTY) {
				continue;
			}
			boolean equal = false;
			if(longName && option.getLongName() != null) {
				equal = option.getLongName().equals(opt);
			} else if(!longName && option.getShortName() != null) {
				equal = option.getShortName().equals(opt);
			}
			if(equal) {
				return option;
			}
		}
		return unknownOption(opt, longName);
	}
	
	@NotNull
	protected CommandOption findCommand(@NotNull String cmd) throws UsageException {
		// Matches the word exactly against subcommand long names; on a miss the message lists
		// every name when more than one exists.
		for(CommandOption option : getSubcommands()) {
			if(cmd.equals(option.getLongName())) {
				return option;
			}
		}
		if(getSubcommands().size() > 1) {
			StringBuffer buffer = new StringBuffer();
			for(final Iterator<CommandOption> it = getSubcommands().iterator(); it.hasNext();) {
				buffer.append(it.next().getLongName());
				if(it.hasNext()) {
					buffer.append(", ");
				}
			}
			throw UsageException.create("Unknown command '%s', should be one of '%s'.", cmd, buffer);
		} else {
			// Reached from parseArguments only with a non-empty list, so here the list holds a
			// single subcommand.
			throw UsageException.create("Unknown command '%s', only '%s' is supported.", cmd, getSubcommands().get(0).getLongName());
		}
	}
	
	@NotNull
	protected CommandOption unknownOption(String opt, boolean longName) {
		return CommandOption.EMPTY;
	}
	
	private void addOptionValue(CommandOption option, @Nullable String value) {
		List<String> values = optionValues.get(option);
		if(values == null) {
			values = new ArrayList<String>();
			optionValues.put(option, values);
		}
		values.add(value);
	}
	
	private void addPositionalArg(@NotNull String arg) {
		positionalArgs.add(arg);
	}
	
	private void setSubcommand(@NotNull CommandOption option) {
		this.subcommand = option;
	}
	
	public @Nullable CommandOption getSubcommand() {
		return subcommand;
	}
	
	protected List<CommandOption> getSubcommands() {
		// The default of no subcommands makes every non-option word positional.
		return Collections.<CommandOption>emptyList();
	}
	
	public boolean isDebug() {
		return hasOption(DEBUG_OPTION);	
	}
	
	public boolean isConsole() {
		return hasOption(CONSOLE_OPTION);
	}
	
	public boolean isHelp() {
		return hasOption(HELP_OPTION);
	}
	
	@NotNull
	protected List<File> getPositionalFiles() {
		List<String> args = getPositionalArgs();
		// Builds a new list on each call, one File per positional word in order, without resolving
		// them against getWorkDir.
		List<File> result = new ArrayList<File>();
		for(String arg : args) {
			result.add(new File(arg));
		}
		return result;
	}

	/**
	 * A command asked for help only runs its help handler (the parser skips validation then).
	 */
	public boolean isDetached() {
		return isHelp();
	}

	@Nullable
	public String getName() {
		return getCommandName();
	}

	@NotNull
	protected List<String> getPositionals() {
		return getPositionalArgs();
	}

	@Nullable
	public String getValue(@NotNull CommandOption option) {
		return getOptionValue(option);
	}

	@NotNull
	public List<String> getValues(@NotNull CommandOption option) {
		return getOptionValues(option);
	}
}
