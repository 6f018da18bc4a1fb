package org.tmatesoft.translator.process;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Creates a command in two steps by reflection: the arguments class is built from the command
 * line (public constructor taking a CommandLine), the command class from the context and those
 * arguments (public constructor whose parameter types are the runtime classes of both).
 */
public class TaskFactory<A extends CommandTask, C, X extends AbstractProcess<C, A>> {

    /**
     * The static factory lets the compiler infer the three type arguments from the class literals.
     */
    @NotNull
    public static <A extends CommandTask, C, X extends AbstractProcess<C, A>> TaskFactory<A, C, X> create(
            @NotNull Command definition, @NotNull Class<A> argumentsClass, @NotNull Class<X> commandClass) {
        return new TaskFactory<A, C, X>(definition, argumentsClass, commandClass);
    }

    private final Command definition;
    private final Class<A> argumentsClass;
    private final Class<X> commandClass;

    protected TaskFactory(@NotNull Command definition, @NotNull Class<A> argumentsClass, @NotNull Class<X> commandClass) {
        this.definition = definition;
        this.argumentsClass = argumentsClass;
        this.commandClass = commandClass;
    }

    @NotNull
    public Command getDefinition() {
        return definition;
    }

    /**
     * A definition without a name serves the command line without a command name.
     */
    public boolean accepts(@Nullable String commandName) {
        String name = definition.getName();
        if (name == null) {
            return commandName == null;
        }
        return name.equals(commandName);
    }

    @NotNull
    public A parseArguments(@NotNull CommandLine commandLine) throws TranslatorException {
        try {
            // getConstructor sees only public constructors, and the parameter must be declared
            // exactly as CommandLine.
            return argumentsClass.getConstructor(CommandLine.class).newInstance(commandLine);
        } catch (NoSuchMethodException e) {
            throw TranslatorException.translate(e, "Invalid constructor for class %s", argumentsClass.getName());
        } catch (InvocationTargetException e) {
            // The parser's own error (for example "Unknown option") reaches the user unchanged.
            if (e.getTargetException() instanceof TranslatorException) {
                throw (TranslatorException) e.getTargetException();
            }
            throw TranslatorException.translate(e, "Failed to parse arguments: %s", e.getMessage());
        } catch (InstantiationException e) {
            throw TranslatorException.translate(e, "Failed to parse arguments: failed to instantiate class '%s'", argumentsClass.getName());
        } catch (IllegalAccessException e) {
            throw TranslatorException.translate(e, "Failed to parse arguments: illegal access to class '%s'", argumentsClass.getName());
        }
    }

    @NotNull
    public X createCommand(@NotNull C context, @NotNull A arguments) throws TranslatorException {
        try {
            // getConstructor matches parameter types exactly. The command class must declare a
            // constructor with the runtime classes of context and arguments. One declared with a
            // supertype or interface is not found and fails as "Invalid constructor".
            return commandClass.getConstructor(context.getClass(), arguments.getClass()).newInstance(context, arguments);
        } catch (NoSuchMethodException e) {
            throw TranslatorException.translate(e, "Invalid constructor for class %s", commandClass.getName());
        } catch (InvocationTargetException e) {
            // As in parseArguments, a TranslatorException from the command's constructor passes
            // through unchanged.
            if (e.getTargetException() instanceof TranslatorException) {
                throw (TranslatorException) e.getTargetException();
            }
            // The command name is null for an option-only command line, so the message may read
            // "null".
            throw TranslatorException.translate(e, "Failed to instantiate command %s", arguments.getCommand());
        } catch (InstantiationException e) {
            throw TranslatorException.translate(e, "Failed to instantiate command %s", arguments.getCommand());
        } catch (IllegalAccessException e) {
            throw TranslatorException.translate(e, "Failed to instantiate command %s", arguments.getCommand());
        }
    }
}
