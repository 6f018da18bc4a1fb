/*
 * Runs the fetch command. It locates the repository named on the command line and refuses to
 * continue unless the tool is installed there. It then asks the daemon for that repository either
 * to schedule a sync and return, or to fetch while printing progress. FetchArguments supplies the
 * path and the ASYNC flag, and the repository settings give the daemon settings and feed the
 * progress printer.
 */
package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.daemon.ProgressPrinter;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.process.ReportMessages;

public class FetchCommand extends ConfigureCommandBase<FetchArguments> {

    /**
     * Only ASYNC is accepted here; the repository path is a positional argument checked by
     * FetchArguments.
     */
    public static final Command fetchCommandSpec
            = new CommandDefinitionBuilder()
            .name("fetch")
            .option(CommandOption.ASYNC)
            .build();

    public static TaskFactory<FetchArguments, ConfigureContext, FetchCommand> runHooks() {
        return TaskFactory.create(fetchCommandSpec, FetchArguments.class, FetchCommand.class);
    }

    public FetchCommand(@NotNull ConfigureContext context, @NotNull FetchArguments parser) {
        super(context, parser);
    }

    @Override
    protected void run() throws TranslatorException {
        getConsole().printHeader();
        getConsole().printNotice();

        RepositoryInfo info = RepositoryLocator.locateRepository(getArguments().getRepositoryPath());
        AbstractRepositoryConfigurator configurator = info.createConfigurator(getEnvironment());
        if (!configurator.hasActiveConfig()) {
            // The message tells the user to run the install command on the same path, quoted,
            // first.
            throw FormattedException.create(
                    "Cannot run '%s' command on a repository with no %s installed. Run\n\t\t%s %s %s\ncommand first.",
                    runHooks().getDefinition().getName(), Version.getInstance().getReadableName(),
                    Version.getInstance().getName(), InstallProcess.runHooks().getDefinition().getName(),
                    ReportMessages.quoteArgument(getArguments().getRepositoryPath().getPath()));
        }
        SvnGitSettings settings = configurator.getRepositoryConfig();

        if (!configurator.hasActiveConfig()) {
            throw FormattedException.create(
                    "%s is not yet installed into repository at %s\nRun '%s install %s' first.",
                    Version.getInstance().getScriptName(),
                    getArguments().getRepositoryPath(),
                    Version.getInstance().getScriptName(), getArguments().getRepositoryPath());
        }

        // The client targets the repository root found by the locator, which need not be the path
        // as typed.
        DaemonClient client = new DaemonClient(settings.getDaemon(), info.getRepositoryRoot(), getEnvironment(), getContext(), "fetch command");

        if (getArguments().isSyncRequested()) {
            SyncCallback callback = new SyncCallback(this, true);

            getConsole().print("Scheduling sync... ");

            client.scheduleSync(callback);

            // "Done." is printed only when the callback reports success.
            if (callback.isSuccessful()) {
                getConsole().printLine("Done.");
            }
        } else {
            SyncCallback callback = new SyncCallback(this, false);

            // Without ASYNC, the fetch runs through the daemon and the printer reports its
            // progress through the callback.
            client.fetch((SyncListener) new ProgressPrinter(callback, settings));
        }
    }

    @Override
    public boolean isEnabled() {
        // Returning false makes SubGitCli skip archiving and clearing the file logs after a fetch.
        return false;
    }
}
