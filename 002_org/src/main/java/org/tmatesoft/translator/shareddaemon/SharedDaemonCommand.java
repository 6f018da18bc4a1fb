/*
 * Entry point for the daemon command and its start, stop and list subcommands. doExecute picks the
 * subcommand object, resolves the home directory from the single path argument, then runs the
 * subcommand. The home must be set before execute because the subcommands' helpers read it. Only a
 * background subcommand, which here is start, may create the home; stop and list require an
 * existing configured one.
 */
package org.tmatesoft.translator.shareddaemon;

import java.io.File;

import org.tmatesoft.translator.command.CommandBase;
import org.tmatesoft.translator.command.TaskContext;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

public class SharedDaemonCommand extends CommandBase {

    public static final CommandOption startCommand = CommandOption.create("start", null, false, true, true);
    public static final CommandOption stopCommand = CommandOption.create("stop", null, false, true, true);
    public static final CommandOption listCommand = CommandOption.create("list", null, false, true, true);

    public static final Command daemonCommandSpec = new CommandDefinitionBuilder()
            .setName("daemon")
            .addSubcommand(startCommand)
            .addSubcommand(stopCommand)
            .addSubcommand(listCommand)
            .setEnabled(true)
            .build();

    /**
     * Ties the daemon spec to the options class that parses it and to the command class that runs
     * it.
     */
    public static ProcessFactory runHook() {
        return ProcessFactory.create(daemonCommandSpec, DaemonCommandOptions.class, SharedDaemonCommand.class);
    }

    public SharedDaemonCommand(TaskContext taskContext, DaemonCommandOptions options) {
        super(taskContext, options);
    }

    protected void setUpHome(DaemonSubcommand subcommand) throws TranslatorException {
        File path = ((DaemonCommandOptions) getCommand()).getPath();
        SharedDaemonRepository home;
        // Start creates the directory and a default config when they are absent; the other
        // subcommands open the home and fail with ContextException if the directory or its config
        // file is missing.
        if (subcommand.isBackground()) {
            home = new SharedDaemonRepository(path);
            home.create();
        } else {
            home = SharedDaemonRepository.open(path);
        }
        subcommand.setHome(home);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        DaemonSubcommand subcommand = createSubcommand();
        setUpHome(subcommand);
        subcommand.execute();
    }

    protected DaemonSubcommand createSubcommand() throws TranslatorException {
        CommandOption subcommand = ((DaemonCommandOptions) getCommand()).getSubcommand();

        // Matching is by reference, so only the parsed subcommand being one of the shared static
        // instances selects a branch; anything else falls through to the error.
        if (subcommand == startCommand) {
            return new StartSubcommand(this);
        } else if (subcommand == stopCommand) {
            return new StopSubcommand(this);
        } else if (subcommand == listCommand) {
            return new ListSubcommand(this);
        } else {
            throw ContextException.create("Unknown subcommand '%s'", subcommand.getLongName());
        }
    }

}
