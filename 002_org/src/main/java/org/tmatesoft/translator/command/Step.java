/*
 * Executes the help command against the dispatcher supplied by StepFactory. With no arguments and
 * no help flag, it prints the usage list of every registered descriptor. With the help flag, it
 * describes the command named by commandName(). Otherwise it describes each positional command
 * name in order.
 */
package org.tmatesoft.translator.command;

import java.util.List;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandExecution;
import org.tmatesoft.translator.process.CommandDispatcher;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class Step extends CommandExecution {

    static final Command DEFINITION = new CommandDefinitionBuilder()
        .setName("help").
        build();

    /**
     * The dispatcher that every descriptor lookup and the usage list read from.
     */
    private final CommandDispatcher registry;

    public static StepFactory createFactory(CommandDispatcher aRegistry) {
        return new StepFactory(aRegistry);
    }

    public Step(TaskContext aContext, StepArguments aArgs, CommandDispatcher aRegistry) {
        super(aContext, aArgs);
        registry = aRegistry;
    }

    @Override
    public void execute() throws TranslatorException {
        if (((StepArguments) getCommand()).isPlainHelp()) {
            showCommandList();
        } else if (((StepArguments) getCommand()).hasHelp()) {
            describeCommand(((StepArguments) getCommand()).commandName());
        } else {
            // Names are handled in order, and the first unknown one throws, so later names are not
            // described.
            for (String cmd : (List<String>) ((StepArguments) getCommand()).getCommandNames()) {
                describeCommand(cmd);
            }
        }
    }

    private void showCommandList() throws FormattedMessageException {
        getLog().printUsage(registry.getDescriptors());
    }

    private void describeCommand(String cmd) throws TranslatorException {
        Command def = registry.getDescriptor(cmd);
        if (def != null) {
            getLog().printCommandHelp(def);
        } else {
            // An unregistered name is reported as an error and nothing is printed for it.
            throw FormattedMessageException.create("No such command '%s'", cmd);
        }
    }


}
