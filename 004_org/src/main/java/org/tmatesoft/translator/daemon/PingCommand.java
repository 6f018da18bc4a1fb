package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ProcessCommand;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;

/**
 * The "test" request a client sends to check that the daemon answers: it does nothing, so the
 * daemon replies OK.
 */
public class PingCommand extends ProcessCommand<CommandRequest, DaemonRequestArgs> {

    /**
     * The name must equal the request word clients send to probe the daemon.
     */
    public static final CommandSpec TEST_COMMAND = new CommandSpecBuilder()
            .setName("test")
            .build();

    @NotNull
    public static CommandFactory<DaemonRequestArgs, CommandRequest, PingCommand> createFactory() {
        return ReflectiveCommandFactory.of(TEST_COMMAND, DaemonRequestArgs.class, PingCommand.class);
    }

    public PingCommand(@NotNull CommandRequest request, @NotNull DaemonRequestArgs args) {
        super(request, args);
    }

    @Override
    public void execute() {
        // Logging is the only work done. Reaching this method is itself the answer.
        Log2.getInstance().info("Running test command.");
    }
}
