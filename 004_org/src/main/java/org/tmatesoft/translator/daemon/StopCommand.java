package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ProcessCommand;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The "shutdown" request: the daemon shuts down at once; a refused shutdown fails the request.
 */
public class StopCommand extends ProcessCommand<CommandRequest, DaemonRequestArgs> {

    /**
     * The name must equal the request word clients send to stop the daemon.
     */
    public static final CommandSpec SHUTDOWN_COMMAND = new CommandSpecBuilder()
            .setName("shutdown")
            .build();

    @NotNull
    public static CommandFactory<DaemonRequestArgs, CommandRequest, StopCommand> createFactory() {
        return ReflectiveCommandFactory.of(SHUTDOWN_COMMAND, DaemonRequestArgs.class, StopCommand.class);
    }

    public StopCommand(@NotNull CommandRequest request, @NotNull DaemonRequestArgs args) {
        super(request, args);
    }

    @Override
    public void execute() throws TranslatorException {
        Log2.getInstance().info("Running shutdown command.");
        // A refused shutdown is turned into an error, so the client gets a failure status instead
        // of OK.
        if (!getEnvironment().getDaemon().requestShutdown(true, ShutdownReason.SHUTDOWN_COMMAND)) {
            throw TranslatorException.of("Failed to shutdown daemon process.");
        }
    }
}
