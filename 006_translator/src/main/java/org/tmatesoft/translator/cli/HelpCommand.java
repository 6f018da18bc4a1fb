/*
 * Prints help text and picks one of three cases in execute. Invoked bare, it prints general usage
 * for every registered command. With a help flag, it prints help for the command named on the
 * parsed command line. Otherwise it prints help for each positional argument in turn. Command
 * names are looked up in the TaskRegistry given at construction, and an unknown name stops with a
 * UsageException.
 */
package org.tmatesoft.translator.cli;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.process.TaskRegistry;
import org.tmatesoft.translator.process.AbstractProcess;

public class HelpCommand extends AbstractProcess<ConfigureContext, HelpArguments> {

    /**
     * Declares only a name and no options; HelpArguments resolves its options against this
     * definition.
     */
    static final Command COMMAND = new CommandDefinitionBuilder()
            .name("help")
            .build();

    public static HelpCommandFactory create(TaskRegistry<ConfigureContext> commands) {
        return new HelpCommandFactory(commands);
    }

    private final TaskRegistry<ConfigureContext> commands;

    public HelpCommand(ConfigureContext context, HelpArguments arguments, TaskRegistry<ConfigureContext> commands) {
        super(context, arguments);
        this.commands = commands;
    }

    @Override
    public void execute() throws TranslatorException {
        if (options().isBareHelp()) {
            showGeneralHelp();
        } else if (options().hasHelp()) {
            runCommand(options().getCommandName());
        } else {
            // Arguments are handled in order, so for "help import foo" the help for import is
            // printed before the unknown "foo" raises the exception.
            for (String arg : options().getArguments()) {
                runCommand(arg);
            }
        }
    }

    private void showGeneralHelp() throws UsageException {
        context().getMessages().printUsage(commands.getCommands());
    }

    private void runCommand(String name) throws TranslatorException {
        Command command = commands.findCommand(name);

        if (command != null) {
            context().getMessages().printCommandHelp(command);
        } else {
            // An unknown name aborts the whole help run instead of being skipped.
            throw UsageException.create("No such command '%s'", name);
        }
    }
}
