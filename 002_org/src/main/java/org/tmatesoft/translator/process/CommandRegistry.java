package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.tmatesoft.translator.util.TranslationException;

/**
 * Maps command names to handlers; lookups return the first registered handler whose handles()
 * accepts the name, so registration order settles overlaps.
 */
public class CommandRegistry {

    public CommandRegistry() {
        handlers = new ArrayList();
    }

    private CommandHandler findHandler(String name) {
        for (Iterator it = handlers.iterator(); it.hasNext(); ) {
            CommandHandler s = (CommandHandler) it.next();
            if (s.handles(name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Duplicates are not rejected; a later handler for an already handled name is never reached by
     * lookups.
     */
    public void addHandler(CommandHandler handler) {
        handlers.add(handler);
    }

    public boolean isSupported(String name) {
        return findHandler(name) != null;
    }

    /**
     * Returns null rather than throwing when no handler accepts the command name.
     */
    public CommandDescriptor dispatch(CommandLine commandLine) throws TranslationException {
        CommandDescriptor cmd = null;

        CommandHandler commandHandler = findHandler(commandLine.getCommandName());
        if (commandHandler != null) {
            cmd = commandHandler.parse(commandLine);
        }

        return cmd;
    }

    /**
     * Returns null when no handler accepts the descriptor's command name.
     */
    public CommandExecution dispatch(CommandContext context, CommandDescriptor commandDescriptor)
            throws TranslationException {
        CommandExecution task = null;

        CommandHandler commandHandler = findHandler(commandDescriptor.getCommandName());
        if (commandHandler != null) {
            task = commandHandler.createExecution(context, commandDescriptor);
        }

        return task;
    }

    public Command getDescriptor(String name) {
        Command command = null;

        CommandHandler commandHandler = findHandler(name);
        if (commandHandler != null) {
            command = commandHandler.getCommand();
        }

        return command;
    }

    /**
     * Builds a new list in registration order, one entry per handler.
     */
    public List getDescriptors() {
        List descriptors = new ArrayList();

        for (Iterator iterator = handlers.iterator(); iterator.hasNext();) {
            CommandHandler commandHandler = (CommandHandler) iterator.next();
            descriptors.add(commandHandler.getCommand());
        }

        return descriptors;
    }

    private List handlers;

}
