/*
 * Handles the push daemon command. The request's single positional argument names the directory
 * whose configuration is loaded, and execute passes a console reporter to the daemon connection.
 * In background mode the reporter is handed over as a listener and the call does not take a
 * progress monitor. Otherwise the reporter is wrapped in an EventListenerMonitor, so progress
 * events reach the same output while the call runs.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.ConfigLocatorFactory;
import org.tmatesoft.translator.chook.DaemonExchange;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.progress.EventListenerMonitor;
import org.tmatesoft.translator.progress.ProgressMonitor;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The <code>push</code> daemon command.
 */
public class PushCommand extends DaemonCommandBase<PushRequest> {

    /**
     * The only option is ASYNC. PushRequest also parses its options against this spec.
     */
    public static final CommandSpec PUSH_COMMAND = new CommandSpecBuilder()
            .setName("push")
            .addOption(CommandOption.ASYNC)
            .build();

    @NotNull
    public static CommandFactory<PushRequest, CommandRequest, PushCommand> createFactory() {
        // Binds the command name and its options to the request class that parses the arguments
        // and the command class that runs them.
        return ReflectiveCommandFactory.of(PUSH_COMMAND, PushRequest.class, PushCommand.class);
    }

    public PushCommand(@NotNull CommandRequest context, @NotNull PushRequest execCommand) {
        super(context, execCommand);
    }

    @NotNull
    @Override
    protected ConfigLocator getConfigLocator() {
        // The directory comes from the one positional argument that PushRequest requires.
        return ConfigLocatorFactory.forDirectory(getCommand().getDirectory());
    }

    @Override
    public void execute() throws TranslatorException {
        Log2.getLogger().info("Running push command.");

        DaemonExchange exchange = getEnvironment().getExchange();

        ConsoleReporter task = new ConsoleReporter(getOutput());

        if (getCommand().isBackground()) {
            connect(exchange).detachListener(task);
        } else {
            EventListenerMonitor progress = new EventListenerMonitor(task);
            connect(exchange).removeRepository((ProgressMonitor) progress);
        }
    }

}
