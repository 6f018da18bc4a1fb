package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The commands of the program. Lookups take the first registered factory that accepts a name, so
 * registration order settles overlaps.
 *
 * @param <C> the context the commands run in
 */
public class TaskRegistry<C> {

    private final List<TaskFactory<?, C, ?>> factories = new ArrayList<TaskFactory<?, C, ?>>();

    /**
     * The first match wins. With two factories accepting one name, the later one is never reached.
     */
    @Nullable
    private TaskFactory<?, C, ?> findFactory(@Nullable String commandName) {
        for (TaskFactory<?, C, ?> factory : factories) {
            if (factory.accepts(commandName)) {
                return factory;
            }
        }
        return null;
    }

    public void register(@NotNull TaskFactory<?, C, ?> factory) {
        factories.add(factory);
    }

    public boolean hasCommand(@Nullable String commandName) {
        return findFactory(commandName) != null;
    }

    /**
     * Returns null when no command of that name is registered.
     */
    @Nullable
    public CommandTask parseArguments(@NotNull CommandLine commandLine) throws TranslatorException {
        // A null command name finds only a factory whose definition has no name.
        TaskFactory<?, C, ?> factory = findFactory(commandLine.getCommand());
        if (factory == null) {
            return null;
        }
        return factory.parseArguments(commandLine);
    }

    /**
     * Pairs arguments parsed by this registry with the context. Returns null when no command of
     * that name is registered.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public AbstractProcess<C, ?> createExecution(@NotNull C context, @NotNull CommandTask arguments) throws TranslatorException {
        // The unchecked cast holds because both lookups go by the same name and so find the same
        // factory that parsed the arguments. Arguments of some other class fail in getConstructor
        // as "Invalid constructor", not with a ClassCastException.
        TaskFactory<CommandTask, C, AbstractProcess<C, CommandTask>> factory =
                (TaskFactory<CommandTask, C, AbstractProcess<C, CommandTask>>) findFactory(arguments.getCommand());
        if (factory == null) {
            return null;
        }
        return factory.createCommand(context, arguments);
    }

    @Nullable
    public Command findCommand(@Nullable String commandName) {
        TaskFactory<?, C, ?> factory = findFactory(commandName);
        return factory == null ? null : factory.getDefinition();
    }

    /**
     * One definition per factory, in registration order.
     */
    @NotNull
    public List<Command> getCommands() {
        // A new list on each call, so changing it leaves the registry as it is.
        List<Command> commands = new ArrayList<Command>();
        for (TaskFactory<?, C, ?> factory : factories) {
            commands.add(factory.getDefinition());
        }
        return commands;
    }
}
