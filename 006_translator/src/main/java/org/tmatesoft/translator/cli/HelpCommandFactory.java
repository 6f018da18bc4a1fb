/*
 * Creates HelpCommand instances bound to one TaskRegistry. They are built either from arguments
 * parsed by the normal task machinery or from a single command name placed on a synthetic help
 * command line. The second route lets other code show help without a real command line; a parse
 * failure there is logged and yields null instead of an exception.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.TaskRegistry;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.process.CommandLine;

public class HelpCommandFactory extends TaskFactory<HelpArguments, ConfigureContext, HelpCommand> {

    private final TaskRegistry<ConfigureContext> commands;

    HelpCommandFactory(@NotNull TaskRegistry<ConfigureContext> commands) {
        super(HelpCommand.COMMAND, HelpArguments.class, HelpCommand.class);
        this.commands = commands;
    }

    @Override
    @NotNull
    public HelpCommand createCommand(@NotNull ConfigureContext context, @NotNull HelpArguments arguments) {
        return new HelpCommand(context, arguments, commands);
    }

    /**
     * Example: a null name adds no argument, so the built line holds only "help" and an empty
     * argument list. A name such as "import" gives the line "help import".
     */
    @Nullable
    public HelpCommand createFromArgs(@NotNull ConfigureContext context, @Nullable String command) {
        CommandLineBuilder builder = new CommandLineBuilder();

        builder.setCommand(HelpCommand.COMMAND.getName());
        if (command != null) {
            builder.addArgument(command);
        }

        CommandLine arguments = builder.build();

        try {
            HelpArguments helpArguments = new HelpArguments(arguments);
            return new HelpCommand(context, helpArguments, commands);
        } catch (TranslatorException e) {
            Logger2.getInstance().error(e);
            return null;
        }
    }
}
