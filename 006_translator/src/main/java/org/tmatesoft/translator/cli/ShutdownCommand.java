/*
 * Implements the shutdown command. It locates the repository from the arguments, builds its
 * configurator and asks it to shut down, passing the force flag, a fixed timeout, a console
 * reporter and the command's monitor.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.TaskFactory;

public class ShutdownCommand extends ConfigureCommandBase<StopCommandOptions> {

    /**
     * Fixed timeout handed to shutdown; it cannot be set from the command line.
     */
    private static final long timeoutMillis = 30000L;

    public static final Command descriptor = new CommandDefinitionBuilder()
            .name("shutdown")
            .option(StopCommandOptions.FORCE_OPTION)
            .build();

    @NotNull
    public static TaskFactory<StopCommandOptions, ConfigureContext, ShutdownCommand> runHooks() {
        return TaskFactory.create(descriptor, StopCommandOptions.class, ShutdownCommand.class);
    }

    public ShutdownCommand(@NotNull ConfigureContext ctx, @NotNull StopCommandOptions options) {
        super(ctx, options);
    }

    @Override
    protected void run() throws TranslatorException {
        final AbstractRepositoryConfigurator config = RepositoryLocator
                .locateRepository(getArguments().getRepositoryPath())
                .createConfigurator(getEnvironment());
        // The reporter gets the same force flag as the shutdown call.
        final ShutdownReporter reporter = new ShutdownReporter(
                getConsole(), getArguments().isForce(), true);

        config.shutdown(getArguments().isForce(), timeoutMillis, reporter, getMonitor());
    }
}
