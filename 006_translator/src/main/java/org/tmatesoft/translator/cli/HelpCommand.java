package org.tmatesoft.translator.cli;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandDefinition;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class HelpCommand extends AbstractCommand<ConfigureContext, HelpArguments> {

    static final CommandDefinition COMMAND = new CommandDefinitionBuilder()
            .name("help")
            .build();

    public static HelpCommandFactory create(CommandRegistry<ConfigureContext> commands) {
        return new HelpCommandFactory(commands);
    }

    private final CommandRegistry<ConfigureContext> commands;

    public HelpCommand(ConfigureContext context, HelpArguments arguments, CommandRegistry<ConfigureContext> commands) {
        super(context, arguments);
        this.commands = commands;
    }

    @Override
    public void execute() throws TranslatorException {
        // With no command name and no free arguments, every registered command is listed.
        if (options().isBareHelp()) {
            showGeneralHelp();
        } else if (options().isHelpRequested()) {
            runCommand(options().getCommandName());
        } else {
            // Each free argument is described in order; the first unknown name aborts the rest.
            for (String arg : options().getArguments()) {
                runCommand(arg);
            }
        }
    }

    private void showGeneralHelp() throws UsageException {
        context().printHelp(commands.getCommands());
    }

    /**
     * Prints help for one registered command, or fails with a usage error when the name is not
     * registered.
     */
    private void runCommand(String name) throws TranslatorException {
        CommandDefinition command = commands.findCommand(name);

        if (command != null) {
            context().printHelp(command);
        } else {
            throw UsageException.create("No such command '%s'", name);
        }
    }
}
