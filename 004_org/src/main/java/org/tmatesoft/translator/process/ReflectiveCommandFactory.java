/*
 * Builds argument objects and commands by reflection from the two classes given with a
 * CommandSpec. acceptsOption matches command names against the spec's name; parseArguments calls
 * the argument class's ParsedCommandLine constructor, and createCommand finds a command
 * constructor fitting the runtime classes of the environment and arguments. Checked reflection
 * failures become TranslatorExceptions, while a TranslatorException thrown inside a constructor is
 * unwrapped and rethrown unchanged.
 */
package org.tmatesoft.translator.process;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The args class needs a public constructor taking a ParsedCommandLine. The command class needs a
 * public two-argument constructor whose parameter types accept the runtime classes of env and args.
 */
public class ReflectiveCommandFactory<Args extends CommandArguments, Env extends ExecutionEnvironment, Cmd extends ProcessCommand<Env, Args>> implements CommandFactory<Args, Env, Cmd> {
	
	@NotNull
	public static <Args extends CommandArguments, Env extends ExecutionEnvironment, Cmd extends ProcessCommand<Env, Args>>
	ReflectiveCommandFactory<Args, Env, Cmd> of(CommandSpec descriptor, Class<Args> argsClass, Class<Cmd> cmdClass) {
		return new ReflectiveCommandFactory<Args, Env, Cmd>(descriptor, argsClass, cmdClass);
	}
	
	@NotNull private final CommandSpec descriptor;
	@NotNull private final Class<Args> argsClass;
	@NotNull private final Class<Cmd> cmdClass;
	
	protected ReflectiveCommandFactory(@NotNull CommandSpec descriptor, @NotNull Class<Args> argsClass, @NotNull Class<Cmd> cmdClass) {
		this.descriptor = descriptor;
		this.argsClass = argsClass;
		this.cmdClass = cmdClass;
	}
	
	@Override
	@NotNull
	public CommandSpec getDescriptor() {
		return descriptor;
	}
	
	@Override
	public boolean acceptsOption(@Nullable String commandName) {
		// A spec without a name accepts only a null command name, so it can serve a command line
		// that names no command.
		String cmdName = descriptor.getName();
		if (cmdName == null) {
			return commandName == null;
		}
		return cmdName.equals(commandName);
	}
	
	@Override
	@NotNull
	public Args parseArguments(@NotNull ParsedCommandLine commandLine) throws TranslatorException {
		try {
			// getConstructor finds only a public constructor; for subclasses of
			// AbstractOptionParser, parsing and execute both run inside it, so their errors come
			// out of this call.
			return argsClass.getConstructor(ParsedCommandLine.class).newInstance(commandLine);
		} catch(NoSuchMethodException se) {
			throw TranslatorException.translate(se, "Invalid constructor for class %s", argsClass.getName());
		} catch(InvocationTargetException te) {
			// Unwrapping keeps the constructor's own TranslatorException and message instead of a
			// reflection wrapper.
			Throwable target = te.getTargetException();
			if(target instanceof TranslatorException) {
				throw (TranslatorException) target;
			}
			throw TranslatorException.translate(te, "Failed to parse arguments: %s", te.getMessage());
		} catch(InstantiationException ie) {
			throw TranslatorException.translate(ie, "Failed to parse arguments: failed to instantiate class '%s'", argsClass.getName());
		} catch(IllegalAccessException ae) {
			throw TranslatorException.translate(ae, "Failed to parse arguments: illegal access to class '%s'", argsClass.getName());
		}
	}
	
	@Override
	@NotNull
	public Cmd createCommand(@NotNull Env env, @NotNull Args arguments) throws TranslatorException {
		try {
			// The constructor is matched by assignability, so one declared with the environment's
			// interface type (HookEnvironment) accepts its implementations.
			return cmdClass.cast(findConstructor(env.getClass(), arguments.getClass()).newInstance(env, arguments));
		} catch (NoSuchMethodException se) {
			throw TranslatorException.translate(se, "Invalid constructor for class %s", cmdClass.getName());
		} catch(InvocationTargetException te) {
			Throwable target = te.getTargetException();
			if(target instanceof TranslatorException) {
				throw (TranslatorException) target;
			}
			throw TranslatorException.translate(te, "Failed to instantiate command %s", arguments.getCommandName());
		} catch(InstantiationException ie) {
			throw TranslatorException.translate(ie, "Failed to instantiate command %s", arguments.getCommandName());
		} catch(IllegalAccessException ae) {
			throw TranslatorException.translate(ae, "Failed to instantiate command %s", arguments.getCommandName());
		}
	}

	@NotNull
	private java.lang.reflect.Constructor<?> findConstructor(@NotNull Class<?> envClass, @NotNull Class<?> argsClass) throws NoSuchMethodException {
		// getConstructors returns the public constructors in no particular order; the first with
		// two parameters accepting envClass and argsClass is used.
		for (java.lang.reflect.Constructor<?> constructor : cmdClass.getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			// isAssignableFrom on the declared type admits any subclass or implementation, so a
			// parameter of type CommandArguments accepts any argument class.
			if (types.length == 2 && types[0].isAssignableFrom(envClass) && types[1].isAssignableFrom(argsClass)) {
				return constructor;
			}
		}
		// Mirrors the exception getConstructor would throw, so createCommand reports it as an
		// invalid constructor.
		throw new NoSuchMethodException(cmdClass.getName() + ".<init>(" + envClass.getName() + ", " + argsClass.getName() + ")");
	}
}
