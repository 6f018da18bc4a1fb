/*
 * Implements the register command: it locates the repository, finds a registration key file and
 * runs the registration task with a console that reports progress, committers and the result.
 * Candidate key files come, in order, from the --key option, an environment variable, the
 * repository version directory, the user meta file and the system meta file. The first candidate
 * that is an existing file is used. Any failure after the console has begun prints a failure
 * banner, undoes all recorded steps and is rethrown wrapped as a TranslatorException.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.RegistrationTask;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.process.CommandOption;

public class ProductTexts extends ConfigureCommandBase<RegisterArguments> {

    /**
     * Environment variable holding a key file path: the product name upper-cased, followed by
     * _KEY.
     */
    private static final String keyEnvVar =
            Version.getInstance().getName().toUpperCase() + "_KEY";

    public static final CommandOption keyOption =
            CommandOption.create("key", null, true, true);
    public static final CommandOption committersLimitOption =
            CommandOption.create("committers-limit", null, true, false);
    public static final CommandOption printCommittersOption =
            CommandOption.create("print-committers", null, false, false);
    public static final CommandOption gitlabTokenOption =
            CommandOption.define("gitlab-token", null, true, false, false);
    public static final CommandOption gitlabPortOption =
            CommandOption.define("gitlab-port", null, true, false, false);

    /**
     * Option set for register; RegisterArguments resolves option names against this list, so an
     * option missing here cannot be parsed.
     */
    static final Command registerDescriptor = new CommandDefinitionBuilder()
            .name("register")
            .option(keyOption)
            .option(committersLimitOption)
            .option(printCommittersOption)
            .option(gitlabPortOption)
            .option(gitlabTokenOption)
            .build();

    @NotNull
    public static TaskFactory<RegisterArguments, ConfigureContext, ProductTexts> runHooks() {
        return TaskFactory.create(registerDescriptor, RegisterArguments.class, ProductTexts.class);
    }

    public ProductTexts(@NotNull ConfigureContext ctx, @NotNull RegisterArguments args) {
        super(ctx, args);
    }

    @Override
    protected void run() throws TranslatorException {
        final AbstractRepositoryConfigurator target = RepositoryLocator
                .locateRepository(getArguments().getRepositoryPath())
                .createConfigurator(getEnvironment());
        final RegisterConsole console = new RegisterConsole(getConsole(), getArguments().isPrintCommitters());

        // Checked before console.begin and outside the try, so this error prints no failure banner
        // and triggers no undo.
        if (!target.hasContent()) {
            throw UsageException.create("'%s' is not a repository.", target.getDirectory());
        }

        console.begin();

        try {
            final RegistrationTask task = target.createProcessState();

            task.setProcess(getArguments().getDefinition());
            // The parsed arguments serve as the license source, which gives the task the GitLab
            // token and port options.
            task.setKey(getArguments());

            final List<File> keyFiles = findRegistrationKeyFiles();
            File keyFile = null;

            // Takes the first candidate that exists as a regular file, so the list order sets the
            // priority.
            for (File candidate : keyFiles) {
                if (candidate != null && candidate.isFile()) {
                    keyFile = candidate;
                    break;
                }
            }

            if (keyFile == null) {
                // The message is built from the whole candidate list, so the user sees every place
                // that was searched.
                throw UsageException.create(getConsole()
                        .buildMissingKeyMessage(keyFiles));
            }

            task.setKeyFile(keyFile);
            // The committers limit is -1 when --committers-limit was not given.
            task.setAttempts(getArguments().getCommittersLimit());
            task.setMode(console);

            task.register();
            console.end();
        } catch (Throwable th) {
            handleFailure(th, console);
        }
    }

    @NotNull
    private List<File> findRegistrationKeyFiles() throws TranslatorException {
        final List<File> list = new ArrayList<File>();
        final File keyFile = getArguments().getKeyFile();

        // An explicit --key path must exist; unlike the later candidates, it is not silently
        // skipped.
        if (keyFile != null) {
            if (!keyFile.isFile()) {
                throw FormattedException.create(
                        "Registration key file '%s' does not exist",
                        keyFile);
            }

            list.add(keyFile);
        }

        final String keyValue = System.getenv(keyEnvVar);

        if (keyValue != null) {
            // A relative path in the variable is resolved against the current working directory.
            final File file = new File(keyValue)
                    .getAbsoluteFile();

            if (!file.isFile()) {
                throw FormattedException.create(
                        "Invalid system variable %s: registration key file '%s' does not exist.",
                        keyEnvVar,
                        file);
            }
            list.add(file);
        }

        // These later entries are added without checks; the caller skips any entry that is not a
        // file.
        list.add(RepositoryLayout.open(getArguments().getRepositoryPath()).getVersionDir());

        final File config = getEnvironment().getUserMetaFile();

        if (config != null) {
            list.add(config);
        }

        list.add(getEnvironment().getSystemMetaFile());

        return list;
    }

    /**
     * Always ends by throwing; an error during undo is only logged, so the original failure is the
     * one reported.
     */
    private void handleFailure(Throwable th, RegisterConsole console) throws TranslatorException {
        console.registrationFailed();

        try {
            getUndoStack().undoAll();
        } catch (Throwable th2) {
            Logger2.getInstance().logExceptionFormatted(
                    th2, "An exception occurred while undoing of '%s' command.", getArguments().getCommandName());
        }

        throw TranslatorException.wrap(th);
    }
}
