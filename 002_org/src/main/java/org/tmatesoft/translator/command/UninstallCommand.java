/*
 * Runs the uninstall command. It opens the repository at the given path, reports a shared daemon
 * repository bound to it, then uninstalls with or without purge. A HookRemovalReport collects what
 * is removed, bracketed by begin and end; end is reached only if uninstall returns normally. Any
 * shutdown during uninstall reports through a forced, non-interactive ShutdownListener.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.shareddaemon.DaemonConfig;
import org.tmatesoft.translator.shareddaemon.SharedDaemonRepository;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.util.TranslatorException;

public class UninstallCommand extends CommandBase {

    public static final Command UNINSTALL_GOAL = new CommandDefinitionBuilder()
            .setName("uninstall")
            .addOption(UninstallOptions.PURGE_OPTION)
            .build();

    public static ProcessFactory createGoal() {
        return ProcessFactory.create(UNINSTALL_GOAL, UninstallOptions.class, UninstallCommand.class);
    }

    public UninstallCommand(TaskContext context, UninstallOptions options) {
        super(context, options);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        final HookRemovalReport report = new HookRemovalReport(getPrinter(), (UninstallOptions) getOptions());
        report.begin();

        final RepositoryLocation location = RepositoryOpener.open(((UninstallOptions) getOptions()).getFile());
        final AbstractRepository repository = location.open(getContext());

        try {
            // A failure while collecting daemon files is logged at debug level only, so it never
            // prevents the uninstall itself.
            collectLayoutFiles(location.getFile(), repository.getConfigModel(), report);
        } catch (TranslatorException e) {
            Log.instance().debug(e);
        }

        // Force is true and interactive is false: there is no version header, a blank line follows
        // a failure, and "Will force shutdown" appears on timeout.
        final ShutdownListener listener = new ShutdownListener(getPrinter(), true, false);
        repository.uninstall(((UninstallOptions) getOptions()).isPurge(), report, listener, (RepositoryCleaner) getCallback());
        report.end();
    }

    /**
     * The shared daemon repository is reported only when its directory path exists as a directory and
     * it matches this source repository.
     */
    protected void collectLayoutFiles(File sourceFile, RepositoryConfig configModel, HookReportListener listener) {
        final File daemonDirectory = configModel.getDaemonSettings().getWorkDirectory();
        // When no daemon work directory is configured, nothing is reported.
        if (daemonDirectory != null) {
            final SharedDaemonRepository daemonRepository = new SharedDaemonRepository(daemonDirectory);
            // Both checks must hold: the path must exist as a directory, and its config must be
            // bound to this source repository, so a daemon serving another repository is never
            // reported.
            if (daemonRepository.getDirectory().isDirectory() && new DaemonConfig(daemonRepository.getDirectory()).isBoundTo(sourceFile)) {
                listener.onRepository(daemonRepository);
            }
        }
    }

    @Override
    public boolean isActive() {
        // The command does not apply when help is requested.
        return !((UninstallOptions) getOptions()).isHelpRequested();
    }
}
