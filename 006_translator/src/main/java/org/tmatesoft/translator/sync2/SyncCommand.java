package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.ConfigureCommandBase;
import org.tmatesoft.translator.cli.ConfigureContext;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The shared daemon command: "daemon start|stop|list DIRECTORY" starts or stops the one
 * background process that serves the repositories registered in DIRECTORY, or lists them (twin
 * of 002 shareddaemon.SharedDaemonCommand and 004 scheduler.DaemonCommand).
 */
public class SyncCommand extends ConfigureCommandBase<SyncArguments> {

    public static final CommandOption START = CommandOption.create("start", null, false, true, true);
    public static final CommandOption STOP = CommandOption.create("stop", null, false, true, true);
    public static final CommandOption LIST = CommandOption.create("list", null, false, true, true);

    public static final Command descriptor = new CommandDefinitionBuilder()
            .setName("daemon")
            .addSubcommand(START)
            .addSubcommand(STOP)
            .addSubcommand(LIST)
            .addOption(CommandOption.HTTP_PORT_OPTION)
            .setEnabled(true)
            .build();

    @NotNull
    public static TaskFactory<SyncArguments, ConfigureContext, SyncCommand> runHooks() {
        return TaskFactory.create(descriptor, SyncArguments.class, SyncCommand.class);
    }

    public SyncCommand(@NotNull ConfigureContext context, @NotNull SyncArguments arguments) {
        super(context, arguments);
    }

    @Override
    protected void run() throws TranslatorException {
        final File root = getArguments().getSharedDaemonPath();
        if (getArguments().getSubcommand() == LIST) {
            list(HooksInstaller.forRoot(root));
            return;
        }

        final SyncContext context = new SyncContext(getContext(), new HooksInstaller(root));
        final DaemonTask task = createTask(context);
        // The directory must be set up before run(), because every task reads its configuration
        // and lock file from it; start creates it on first use. Start records the class path it
        // runs with in a new configuration, or in one whose lib directory holds no installation
        // of the program (as configure --shared-daemon leaves it).
        final HooksInstaller hooks;
        if (task.isExclusive()) {
            hooks = new HooksInstaller(root);
            task.setPersist(hooks.initialize() || LibraryInstallation.fromFile(hooks.getLibDirectory()) == null);
        } else {
            hooks = HooksInstaller.forRoot(root);
        }
        task.configure(hooks);
        task.run();
    }

    @NotNull
    private DaemonTask createTask(@NotNull SyncContext context) throws TranslatorException {
        final CommandOption subcommand = getArguments().getSubcommand();
        if (subcommand == START) {
            return new DaemonConfigTask(context, getArguments().getHttpPort());
        } else if (subcommand == STOP) {
            return new DaemonLockTask(context);
        }
        throw FormattedException.create("Unknown subcommand '%s'", subcommand == null ? null : subcommand.getLongName());
    }

    /**
     * Prints the repositories the shared daemon serves; entries that are not repositories are
     * reported as errors.
     */
    private void list(@NotNull HooksInstaller hooks) throws TranslatorException {
        final List<File> repositories = new LicenseStore(hooks.getDirectory()).getFiles();
        for (File repository : repositories) {
            final String path = repository.getAbsolutePath().replace(File.separatorChar, '/');
            final String[] children = repository.list();
            if (!repository.exists() || (children != null && children.length == 0)) {
                getConsole().printErrorLine("no repository at '%s': path does not exist or is an empty directory", path);
                continue;
            }
            try {
                RepositoryLocator.locateRepository(repository);
                getConsole().println("%s", path);
            } catch (TranslatorException e) {
                Logger2.getInstance().logException(e);
                getConsole().printErrorLine("no repository at '%s': %s", path, e.getMessage());
            }
        }
    }
}
