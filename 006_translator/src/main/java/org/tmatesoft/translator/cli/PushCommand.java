/*
 * Defines the push command, which asks the repository's daemon to push. It either schedules the
 * sync and prints Done. once the callback reports completion, or follows the push with a progress
 * printer. The command is disabled in two places: its descriptor is built with setEnabled(false),
 * and isEnabled always returns false.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.daemon.ProgressPrinter;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.process.CommandOption;

public class PushCommand extends ConfigureCommandBase<PushArguments> {

    public static final Command descriptor = new CommandDefinitionBuilder()
            .name("push")
            .setEnabled(false)
            .option(CommandOption.ASYNC)
            .build();

    public static TaskFactory<PushArguments, ConfigureContext, PushCommand> runHooks() {
        return TaskFactory.create(descriptor, PushArguments.class, PushCommand.class);
    }

    public PushCommand(@NotNull ConfigureContext ctx, @NotNull PushArguments args) {
        super(ctx, args);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    protected void run() throws TranslatorException {
        getConsole().printVersion();

        getConsole().printNewline();

        final RepositoryInfo info = RepositoryLocator.locateRepository(getArguments().getRepositoryPath());
        final SvnGitSettings settings = info.createConfigurator(getEnvironment())
                .getRepositoryConfig();
        // The client is built from the daemon settings of the repository configuration and the
        // located repository root; the last argument is a text label.
        final DaemonClient client = new DaemonClient(settings.getDaemon(), info.getRoot(), getEnvironment(), getMonitor(), "push command");

        if (getArguments().isSyncScheduled()) {
            // In async mode the callback is created with true and no progress is printed; Done. is
            // printed only if the callback reports completion after push returns.
            final SyncCallback callback = new SyncCallback(this, true);
            getConsole().printVerbatim("Scheduling sync... ");
            client.push(callback);

            if (callback.isCompleted()) {
                getConsole().printLine("Done.");
            }
        } else {
            final SyncCallback callback = new SyncCallback(this, false);
            // The cast to SyncListener changes only the compile-time type, which selects the push
            // overload that takes a listener.
            client.push((SyncListener) new ProgressPrinter(callback, settings));
        }
    }
}
