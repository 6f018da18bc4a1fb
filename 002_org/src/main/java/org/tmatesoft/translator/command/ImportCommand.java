/*
 * Runs the import command for the repository at the path argument. It builds progress listeners
 * and an AuthConfiguration from the authentication options, then opens the repository layout at
 * that path. Without a passwd file, it requires an SVN URL and runs a layout-creation task. With
 * one, it checks that any options given on the command line agree with the existing configuration.
 * The importer then runs in both cases. Any Throwable goes to handleFailure, which notifies the
 * listener, may roll back pending changes and always rethrows.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.config.TranslationSettings;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.repository.AbstractInstaller;
import org.tmatesoft.translator.repository.AbstractRepository;
import org.tmatesoft.translator.repository.RepositoryCleaner;
import org.tmatesoft.translator.repository.RepositoryTask;
import org.tmatesoft.translator.auth.AuthConfiguration;
import org.tmatesoft.translator.subgit.SubGitLayout;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.FormattedMessageException;
import org.tmatesoft.translator.util.TranslatorException;

public class ImportCommand extends CommandBase {

    /**
     * Every option here is parsed by AuthOptionsCommand, which createFactory binds to this
     * command.
     */
    protected static final Command DEFINITION = new CommandDefinitionBuilder()
        .setName("import").
        addOption(ConfigureOptions.SVN_URL).
        addOption(RepositoryCommand.cloneOption).
        addOption(ConfigureOptions.DEFAULT_DOMAIN).
        addOption(ConfigureOptions.MINIMAL_REVISION).
        addOption(ConfigureOptions.AUTHORS_FILE).
        addOption(ConfigureOptions.TRUNK).
        addOption(ConfigureOptions.BRANCHES).
        addOption(ConfigureOptions.TAGS).
        addOption(ConfigureOptions.SHELVES).
        addOption(AuthOptionsCommand.usernameOption).
        addOption(AuthOptionsCommand.passwordOption).
        addOption(AuthOptionsCommand.nonInteractiveOption).
        addOption(AuthOptionsCommand.trustServerCertOption).
        addOption(AuthOptionsCommand.privateKeyOption).
        addOption(AuthOptionsCommand.privateKeyPassphraseOption).
        setEnabled(true).
        build();

    public static ProcessFactory createFactory() {
        return ProcessFactory.create(DEFINITION, AuthOptionsCommand.class, ImportCommand.class);
    }

    public ImportCommand(TaskContext aContext, AuthOptionsCommand command) {
        super(aContext, command);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        // The positional path serves as the repository directory, as well as in the error messages
        // built by the check methods.
        final File tmpDir = ((AuthOptionsCommand) getCommand()).getFile();

        Listener reporter = new DelegatingEventListener(getLog(), (RepositoryCommand) getCommand());
        ConfigureListener translation = new ConfigureListener(getLog(), (ConfigureOptions) getCommand(), true);
        ForwardingEventSink sink = new ForwardingEventSink(reporter);
        ShutdownListener shutdown = new ShutdownListener(getLog(), true, false);

        // onStart comes before any work, and onComplete is reached only after the importer
        // finishes. Failures go to onInterrupted or onFailed instead.
        reporter.onStart();
        ImportAuthStorage authenticationStorage = new ImportAuthStorage(this);
        // Both substitute maps start empty and are handed to AuthConfiguration together with the
        // in-memory storage.
        Map plainTextPasswordSubstitutes = new HashMap();
        Map plainTextPassPhraseSubstitutes = new HashMap();
        AuthConfiguration authSettings = new AuthConfiguration(((AuthOptionsCommand) getCommand()).getUsername(),
                                                        ((AuthOptionsCommand) getCommand()).getPassword(),
                                                        ((AuthOptionsCommand) getCommand()).getPrivateKeyFile(),
                                                        ((AuthOptionsCommand) getCommand()).getPrivateKeyPassphrase(),
                                                        ((AuthOptionsCommand) getCommand()).isNonInteractive(),
                                                        ((AuthOptionsCommand) getCommand()).isTrustServerCert(),
                                                        authenticationStorage,
                                                        plainTextPasswordSubstitutes, plainTextPassPhraseSubstitutes);

        try {
            AbstractRepository repository = SubGitLayout.forRepository(tmpDir).openRepository(getEnvironment());
            repository.setAuthConfiguration(authSettings);
            
            // The presence of a passwd file decides the branch. Without one, a fresh layout is
            // created. With one, the existing configuration is validated.
            if (!repository.hasPasswdFile()) {
                if (((AuthOptionsCommand) getCommand()).getSvnRepository() == null) {
                    throw FormattedMessageException.create("Subversion repository URL should be specified.");
                }

                // The layout task receives the configure options, the default rollback, the
                // translation callback, a progress listener and the context as cleaner before it
                // executes.
                RepositoryTask initTask = repository.createLayout();
                initTask.withFlags((ConfigureOptions) getCommand());
                initTask.setRollback(Rollback.DEFAULT);
                initTask.setCallback(translation);
                initTask.setProgressListener(new TranslationProgressListener(getLog()));
                initTask.setCleaner((RepositoryCleaner) getContext());
                initTask.execute();
            } else {
                final AbstractConfig config = repository.getConfigFile();
                // Two or more configured locations stop the import. With exactly one, every
                // per-location option is compared against it. With none, only the domain and
                // authors file are checked.
                if (config.getCandidatePaths().size() >= 2) {
                    throw FormattedMessageException.create("Invalid configuration file at '%s':\nToo many locations specified.",
                                                           config.getWorkingDir());
                } else if (config.getCandidatePaths().size() == 1) {
                    final TranslationSettings translationPaths = config.getFirstPath();

                    // Each check returns quietly when the option was not given, so only options
                    // the user actually passed can fail the import.
                    checkValue(((AuthOptionsCommand) getCommand()).getSvnRepository(),
                               translationPaths.getSvnUrl(),
                               AuthOptionsCommand.SVN_URL);
                    checkPathPrefix(((AuthOptionsCommand) getCommand()).getTrunk(),
                                    Collections.singletonList(translationPaths.getTrunk()),
                                    AuthOptionsCommand.TRUNK);
                    checkPathPrefix(((AuthOptionsCommand) getCommand()).getBranches(),
                                    translationPaths.getBranchList(),
                                    AuthOptionsCommand.BRANCHES);
                    checkPathPrefix(((AuthOptionsCommand) getCommand()).getTags(),
                                    translationPaths.getTagList(),
                                    AuthOptionsCommand.TAGS);
                    checkPathPrefix(((AuthOptionsCommand) getCommand()).getShelves(),
                                    Collections.singletonList(translationPaths.getShelves()),
                                    AuthOptionsCommand.SHELVES);
                    checkMinimalRevision(((AuthOptionsCommand) getCommand()).getMinimalRevision(),
                            translationPaths.getMinimalRevision(),
                            AuthOptionsCommand.MINIMAL_REVISION);
                }
                checkValue(((AuthOptionsCommand) getCommand()).getDefaultDomain(),
                           config.getDefaultDomain(),
                           AuthOptionsCommand.DEFAULT_DOMAIN);
                checkValue(((AuthOptionsCommand) getCommand()).getAuthorsFile(),
                           config.getFileOptions(),
                           AuthOptionsCommand.AUTHORS_FILE);
            }

            // Runs in both branches, after either a new layout or a validated existing config.
            AbstractInstaller installer = repository.createImporter();
            installer.applyOptions((RepositoryCommand) getCommand());
            installer.setReporter(sink);
            installer.setShutdownListener(shutdown);
            installer.setRollback(Rollback.DEFAULT);
            installer.setCleaner((RepositoryCleaner) getContext());
            installer.execute();
            reporter.onComplete();
        } catch (Throwable e) {
            // Catches every Throwable, including the mismatch exceptions thrown by the checks
            // above. handleFailure decides whether to roll back.
            handleFailure(e, reporter);
        }
    }

    /**
     * A negative argument means the option was omitted and is not checked. Any other argument
     * must match exactly, e.g. 5 against 5 passes and 5 against 7 throws.
     */
    private void checkMinimalRevision(long currentValue, long minimalRevision, CommandOption option) throws FormattedMessageException {
        if (currentValue < 0) {
            return;
        }
        if (currentValue == minimalRevision) {
            return;
        }
        // The repository path appears twice in the message: once for the config file location and
        // once in the suggested rerun command.
        throw FormattedMessageException.create("Unexpected option %s: argument '%s' differs from configured value '%s';\nAdjust '%s/subgit/config' file and run '%s import %s' to proceed with the import.",
                describeOption(option),
                currentValue,
                minimalRevision,
                ((AuthOptionsCommand) getCommand()).getFile(),
                Version.getInstance().getScriptName(),
                ((AuthOptionsCommand) getCommand()).getFile());
    }

    private void checkPathPrefix(String argument, List values, CommandOption option) throws FormattedMessageException {
        if (argument == null) {
            return;
        }
        boolean match = false;
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            String value = (String) iterator.next();
            if (value.startsWith(argument)) {
                match = true;
                break;
            }
        }
        if (!match) {
            throw FormattedMessageException.create("Unexpected option %s: argument '%s' differs from configured value;\nAdjust '%s/subgit/config' file and run '%s import %s' to proceed with the import.",
                                                   describeOption(option),
                                                   argument,
                                                   ((AuthOptionsCommand) getCommand()).getFile(),
                                                   Version.getInstance().getScriptName(),
                                                   ((AuthOptionsCommand) getCommand()).getFile());
        }
    }

    /**
     * A null first value skips the check. Otherwise both values are compared by their
     * String.valueOf text, so the string "5" matches Long 5, and a null configured value compares
     * as the text "null".
     */
    private void checkValue(Object value1, Object value2, CommandOption option) throws FormattedMessageException {
        if (value1 == null) {
            return;
        }
        if (!String.valueOf(value1).equals(String.valueOf(value2))) {
            throw FormattedMessageException.create("Unexpected option %s: argument '%s' differs from configured value '%s';\nAdjust '%s/subgit/config' file and run '%s import %s' to proceed with the import.",
                                                   describeOption(option),
                                                   value1,
                                                   value2,
                                                   ((AuthOptionsCommand) getCommand()).getFile(),
                                                   Version.getInstance().getScriptName(),
                                                   ((AuthOptionsCommand) getCommand()).getFile());
        }
    }

    /**
     * Formats an option for messages. A long name "name" with a short name "n" gives "--name
     * (-n)". Only the long name gives "--name", only the short name gives "-n", and neither gives
     * an empty string.
     */
    private static String describeOption(CommandOption option) {
        final StringBuilder sb = new StringBuilder();
        if (option.getLongName() != null) {
            sb.append("--").append(option.getLongName());
            if (option.getShortName() != null) {
                sb.append(" (");
            }
        }
        if (option.getShortName() != null) {
            sb.append("-").append(option.getShortName());
            if (option.getLongName() != null) {
                sb.append(")");
            }
        }
        return sb.toString();
    }

    /**
     * Always ends by throwing the wrapped error. A FormattedException marks the run as interrupted
     * and skips rollback. Any other error marks it failed, and if the sink holds pending changes
     * they are rolled back and the listener is reset.
     */
    private void handleFailure(Throwable error, Listener rollback) throws TranslatorException {
        if (error instanceof FormattedException) {
            rollback.onInterrupted();
            throw TranslatorException.wrap(error);
        }
        rollback.onFailed();
        if (getSink().hasPending()) {
            try {
                getSink().rollback();
                rollback.reset();
            } catch (Throwable e) {
                // A failed rollback is only logged, so the original error is still the one
                // rethrown.
                Log.getInstance().logFormatted(e, "An exception occurred while undoing '%s' command.", ((AuthOptionsCommand) getCommand()).commandName());
            }
        }
        throw TranslatorException.wrap(error);
    }


}
