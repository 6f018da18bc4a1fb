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
 * The "start-shared-daemon &lt;directory&gt;" request the shared daemon launcher sends to a shared daemon:
 * the daemon starts polling the repositories listed in that shared daemon directory.
 */
public class ImportCommand extends ProcessCommand<CommandRequest, DaemonRequestArgs> {

    /**
     * The name must equal the request word the shared daemon launcher sends.
     */
    public static final CommandSpec START_SHARED_DAEMON_COMMAND = new CommandSpecBuilder()
            .setName("start-shared-daemon")
            .build();

    @NotNull
    public static CommandFactory<DaemonRequestArgs, CommandRequest, ImportCommand> createFactory() {
        // The constructor's parameter types must match the classes given to the factory here.
        return ReflectiveCommandFactory.of(START_SHARED_DAEMON_COMMAND, DaemonRequestArgs.class, ImportCommand.class);
    }

    public ImportCommand(@NotNull CommandRequest request, @NotNull DaemonRequestArgs args) {
        super(request, args);
    }

    @Override
    public void execute() throws TranslatorException {
        Log2.getInstance().info("Running start-shared-daemon command.");
        // A request without a directory throws before the poller is started, so the request fails.
        getEnvironment().getDaemon().startPoller(getArguments().requireDirectory());
    }
}
