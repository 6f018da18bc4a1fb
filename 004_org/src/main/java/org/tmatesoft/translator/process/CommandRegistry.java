/*
 * Keeps command factories in registration order and routes a command name to the first factory
 * that accepts it. parseArguments and createCommand form the two-step path from a parsed command
 * line to a runnable command, each looking the factory up again by name, and both return null when
 * no factory matches. lookup drives that same path for the help command, and the descriptor
 * getters expose each factory's CommandSpec for listings.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandRegistry<Env extends ExecutionEnvironment> {
	
	/**
	 * Order matters: when two factories accept one name, the one registered first always wins.
	 */
	private final List<CommandFactory<? extends CommandArguments, Env, ? extends ProcessCommand<?, ?>>> factories = 
			new ArrayList<CommandFactory<? extends CommandArguments, Env, ? extends ProcessCommand<?, ?>>>();
	
	@Nullable
	@SuppressWarnings("unchecked")
	private CommandFactory<? extends CommandArguments, Env, ? extends ProcessCommand<?, ?>> findFactory(@Nullable String commandName) {
		for(CommandFactory<? extends CommandArguments, Env, ? extends ProcessCommand<?, ?>> factory : factories) {
			if(factory.acceptsOption(commandName)) {
				return factory;
			}
		}
		return null;
	}
	
	public void register(CommandFactory<? extends CommandArguments, Env, ? extends ProcessCommand<?, ?>> factory) {
		factories.add(factory);
	}
	
	public boolean hasFactory(String commandName) {
		return findFactory(commandName) != null;
	}
	
	@SuppressWarnings("unchecked")
	@Nullable
	public <Args extends CommandArguments> Args parseArguments(@NotNull ParsedCommandLine commandLine) throws TranslatorException {
		// The cast is unchecked: the caller's Args type is not verified here, so a mismatch
		// surfaces only where the result is used.
		CommandFactory<Args, Env, ?> factory = (CommandFactory<Args, Env, ?>) findFactory(commandLine.getCommandName());
		if(factory == null) {
			return null;
		}
		return factory.parseArguments(commandLine);
	}
	
	@SuppressWarnings("unchecked")
	@Nullable
	public <Args extends CommandArguments> ProcessCommand<?, ?> createCommand(@NotNull Env env, @NotNull Args arguments) throws TranslatorException {
		// The lookup uses the arguments' own command name, so arguments from parseArguments reach the
		// same factory.
		CommandFactory<Args, Env, ?> factory = (CommandFactory<Args, Env, ?>) findFactory(arguments.getCommandName());
		if(factory == null) {
			return null;
		}
		return factory.createCommand(env, arguments);
	}
	
	@Nullable
	public CommandSpec getDescriptor(String command) {
		CommandFactory<? extends CommandArguments, Env, ? extends ProcessCommand<?, ?>> factory = findFactory(command);
		if(factory != null) {
			return factory.getDescriptor();
		}
		return null;
	}

	@NotNull
	public List<CommandSpec> getDescriptors() {
		List<CommandSpec> list = new ArrayList<CommandSpec>();
		for(CommandFactory<? extends CommandArguments, Env, ? extends ProcessCommand<?, ?>> factory : factories) {
			list.add(factory.getDescriptor());
		}
		return list;
	}

	/**
	 * The registered help command, given commandName as its only argument, as the command line
	 * "help commandName" would create it; null when no help command is registered or its
	 * arguments do not parse (the failure is logged).
	 */
	@Nullable
	public ProcessCommand<?, ?> lookup(@NotNull Env env, @Nullable String commandName) {
		if (!hasFactory(HELP_COMMAND)) {
			return null;
		}
		// Without a name the help command gets no argument, the same as a command line of just
		// 'help'.
		final String[] words = commandName == null ? new String[] {HELP_COMMAND} : new String[] {HELP_COMMAND, commandName};
		try {
			final CommandArguments arguments = parseArguments(new CommandLineParser(words));
			return arguments == null ? null : createCommand(env, arguments);
		} catch (TranslatorException e) {
			Log2.getInstance().error(e);
			return null;
		}
	}

	private static final String HELP_COMMAND = "help";
}
