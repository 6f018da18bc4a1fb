/*
 * Implements the "configure" command-line command, which either prepares a writable Git mirror of
 * a remote Subversion repository or configures an existing local Git directory. run() picks the
 * path: when the arguments yield a Subversion URL, the static configure() first makes sure a bare
 * Git repository exists at the target. A nested configure command then runs with this command's
 * arguments, undo log, listener and context. Without a URL, only the nested command for the local
 * repository layout is run. Both paths report through a ConfigureProgressListener and share the
 * context's undo log, which is rolled back on any failure before the error is rethrown.
 */
package org.tmatesoft.translator.cli;

import org.tmatesoft.translator.undo.DeleteFileUndo;
import java.io.File;
import java.io.IOException;

import com.miratra.svngitkit.core.internal.CommitBuilders;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.BaseCommand;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.chook.PathKey;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.SyncContext;
import org.tmatesoft.translator.sync.SubgitLayout;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.process.TaskFactory;

public class ConfigureCommand extends ConfigureCommandBase<ConfigSource> {

    /**
     * Command definition naming this command "configure" and accepting the path, URL, layout,
     * authors and options arguments that ConfigSource parses.
     */
    public static final Command CONFIGURE_PROCESS = new CommandDefinitionBuilder()
            .name("configure")
            .option(ConfigSource.PATH_ARG)
            .option(ConfigSource.URL_ARG)
            .option(ConfigSource.LAYOUT_ARG)
            .option(ConfigSource.AUTHORS_ARG)
            .option(ConfigSource.OPTIONS_ARG)
            .build();

    @NotNull
    public static TaskFactory<ConfigSource, ConfigureContext, ConfigureCommand> runHooks() {
        // Binds the definition to ConfigSource for argument parsing and to this class for
        // execution.
        return TaskFactory.create(CONFIGURE_PROCESS, ConfigSource.class, ConfigureCommand.class);
    }

    public ConfigureCommand(@NotNull ConfigureContext ownerContext, @NotNull ConfigSource args) {
        super(ownerContext, args);
    }

    /**
     * Ensures a bare Git repository exists at hostPath and returns hostPath itself. The cases are
     * checked in order: an existing file is rejected; an effectively empty directory gets a new
     * repository; a non-empty directory must already be an initialized bare repository, and is
     * reconfigured; a path that does not exist yet gets a new repository. For example, a missing
     * path makes both isFile() and isDirectory() false, so it falls to the final else branch and
     * is created.
     */
    @SneakyThrows
    public static File configure(File hostPath, GitRepositoryAccess procLocation) {
        PathKey hostRepo = RepositoryKey.of(hostPath);
        // The file check must come before the directory check, because a file would otherwise
        // reach the "nothing exists" branch and be treated as a creation target.
        if (hostPath.isFile()) {
            throw UsageException.create("Cannot configure '%s', it is not a directory, it is a file.", hostPath);
        }

        if (hostPath.isDirectory()) {
            if (FileUtil.isEffectivelyEmpty(hostPath)) {
                // empty directory - create a new bare git repository
                createRepository(hostRepo, procLocation);
            } else {
                // non-empty directory - check if it is the git repo
                if (procLocation.layoutFor(hostRepo).isInitialized()) {
                    // it seems to be a git repository - check and update
                    Repository repository = null;
                    try {
                        // Any failure to open is reported as the same usage error as an
                        // uninitialized directory, so the user sees one message for "not a Git
                        // repository".
                        try {
                            repository = procLocation.openRepository(hostRepo, true);
                        } catch (Exception e) {
                            throw UsageException.create("Cannot configure '%s', it is not an empty directory, but not a Git repository.",
                                    hostPath);
                        }
                        if (!repository.isBare()) {
                            throw UsageException.create("Cannot configure Git repository at '%s', it is not bare.",
                                    hostPath);
                        }
                        applyGitConfig(repository);
                    } finally {
                        if (repository != null) {
                            repository.close();
                        }
                    }
                } else {
                    throw UsageException.create("Cannot configure '%s', it is not an empty directory, but not a Git repository.",
                            hostPath);
                }
            }
        } else {
            // nothing exists yet - create a new bare git repository
            createRepository(hostRepo, procLocation);
        }
        return hostPath;
    }

    /**
     * Opens a repository handle at hostRepo, creates it as bare (create(true)), then writes the
     * shared Git settings. Open and create failures are rethrown as usage errors carrying the path
     * and the cause's message, and the handle is closed in every case.
     */
    @SneakyThrows
    private static void createRepository(RepositoryKey hostRepo, GitRepositoryAccess procLocation) {
        Repository repository = null;
        try {
            try {
                repository = procLocation.openRepository(hostRepo, false);
            } catch (Exception e) {
                throw UsageException.wrap(e, "Cannot create Git repository instance at '%s' : %s", hostRepo.getPath(), e.getMessage());
            }

            try {
                repository.create(true);
            } catch (IOException e) {
                throw UsageException.wrap(e, "Cannot create bare Git repository at '%s' : %s", hostRepo.getPath(), e.getMessage());
            }
            applyGitConfig(repository);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    /**
     * Writes repository settings via FileUtil.configureRepository, passing true when
     * CommitBuilders.isGitAvailable("git") returns false, then saves them. An IOException while
     * reading or saving is logged and swallowed, so a config write problem does not fail
     * configure().
     */
    private static void applyGitConfig(Repository repository) {
        try {
            StoredConfig config = repository.getConfig();
            FileUtil.configureRepository(config, !CommitBuilders.isGitAvailable("git"));
            config.save();
        } catch (IOException e) {
            // log and suppress
            Logger2.getInstance().error(e);
        }
    }

    @Override
    protected void run() throws TranslatorException {
        // perform pre-checks
        if (getArgs().getSvnUrl() == null && getArgs().getOption(ConfigSource.URL_ARG) != null) {
            throw FormattedException.create("'%s' is not a valid Subversion repository URL.", getArgs().getOption(ConfigSource.URL_ARG));
        }

        if (getArgs().getSvnUrl() != null) {
            configureWithRemote();
        } else {
            configureLocal();
        }
    }

    /**
     * Remote flow: the listener is built in writable mode before the repository exists, then
     * configure() creates or validates the bare repository and a nested command built from its
     * SubgitLayout does the rest. Any Throwable reports failure, rolls back pending undo entries
     * (errors during rollback are only logged), and is rethrown wrapped so the caller sees the
     * original cause.
     */
    private void configureWithRemote() throws TranslatorException {
        ConfigureProgressListener progress = new ConfigureProgressListener(getMessages(), getArgs(), true);
        progress.onStart();
        try {
            // The target directory goes through the undo log's prepareDirectory before configure()
            // runs, so the directory is known to the undo log in case later steps fail.
            File gitDir = configure(getUndoLog().prepareDirectory(getArgs().getGitDir()), getEnvironment().getAccess());
            BaseCommand process = SubgitLayout.at(gitDir).createRepository(getEnvironment()).createConfigureCommand();
            process.setArgs(getArgs());
            process.setUndoLog(getUndoLog());
            process.setListener(progress);
            // Only the remote flow gives the nested command a conversion progress listener.
            process.setProgressListener(new ConversionProgressListener(getMessages()));
            process.setContext(getContext());
            process.run();
            progress.onSuccess(gitDir);
        } catch (Throwable error) {
            progress.onFailure(getArgs().getGitDir());
            try {
                if (getUndoLog().hasPending()) {
                    getUndoLog().undoAll();
                }
            } catch (Throwable e) {
                Logger2.getInstance().error(e, "An exception occurred while undoing of '%s' command.", getArgs().getCommandName());
            }
            throw TranslatorException.wrap(error);
        }
    }

    /**
     * Local flow: no repository is created; the nested command comes from the layout opened at the
     * Git directory. Unlike the remote flow, the listener's onRollback message is printed before
     * pending undo entries are reverted.
     */
    private void configureLocal() throws TranslatorException {
        File mirrorDir = getArgs().getGitDir();
        ConfigureProgressListener progress = new ConfigureProgressListener(getMessages(), getArgs(), false);
        progress.onStart();
        try {
            BaseCommand init = SyncContext.create(RepositoryLayout.open(mirrorDir), getEnvironment()).createConfigureCommand();
            init.setArgs(getArgs());
            init.setUndoLog(getUndoLog());
            init.setListener(progress);
            init.setContext(getContext());
            init.run();
            progress.onSuccess(mirrorDir);
        } catch (Throwable error) {
            progress.onFailure(mirrorDir);
            try {
                if (getUndoLog().hasPending()) {
                    progress.onRollback();
                    getUndoLog().undoAll();
                }
            } catch (Throwable e) {
                Logger2.getInstance().error(e, "An exception occurred while undoing of '%s' command.", getArgs().getCommandName());
            }
            throw TranslatorException.wrap(error);
        }
    }
}
