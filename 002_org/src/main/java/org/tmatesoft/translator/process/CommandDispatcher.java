/*
 * Routes command names to the first registered handler whose accepts check passes, and uses that
 * same handler for each stage: a parsed command line becomes a command descriptor, and a
 * descriptor plus context becomes an execution. Handlers are tried in the order they were added,
 * so an earlier handler wins when several accept one name. Every name-based lookup yields null
 * when no handler accepts the name.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandDispatcher {

    public CommandDispatcher() {
        handlers = new ArrayList();
    }

    /**
     * Scans linearly and returns the first match, so the result depends on registration order;
     * null means no handler accepts the name.
     */
    private CommandRegistry2 findHandler(String name) {
        for (Iterator it = handlers.iterator(); it.hasNext(); ) {
            CommandRegistry2 s = (CommandRegistry2) it.next();
            if (s.accepts(name)) {
                return s;
            }
        }
        return null;
    }

    public void addHandler(CommandRegistry2 handler) {
        handlers.add(handler);
    }

    public boolean isSupported(String name) {
        return findHandler(name) != null;
    }

    /**
     * A null result means the command name is not supported; callers must check before passing the
     * descriptor to the second dispatch.
     */
    public CommandDescriptor dispatch(CommandLineInput commandLine) throws TranslatorException {
        CommandDescriptor cmd = null;

        CommandRegistry2 commandHandler = findHandler(commandLine.getCommand());
        if (commandHandler != null) {
            cmd = commandHandler.createCommand(commandLine);
        }

        return cmd;
    }

    public CommandExecution dispatch(CommandContext context, CommandDescriptor commandDescriptor)
            throws TranslatorException {
        CommandExecution task = null;

        CommandRegistry2 commandHandler = findHandler(commandDescriptor.commandName());
        if (commandHandler != null) {
            task = commandHandler.createExecutor(context, commandDescriptor);
        }

        return task;
    }

    public Command getDescriptor(String name) {
        Command command = null;

        CommandRegistry2 commandHandler = findHandler(name);
        if (commandHandler != null) {
            command = commandHandler.getDefinition();
        }

        return command;
    }

    /**
     * Returns one definition per registered handler, in registration order, whether or not the
     * names overlap.
     */
    public List getDescriptors() {
        List descriptors = new ArrayList();

        for (Iterator iterator = handlers.iterator(); iterator.hasNext();) {
            CommandRegistry2 commandHandler = (CommandRegistry2) iterator.next();
            descriptors.add(commandHandler.getDefinition());
        }

        return descriptors;
    }

    private List handlers;

}
