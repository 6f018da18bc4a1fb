/*
 * Runs the import command. It resolves the repository folder, builds the reporting listeners and
 * an in-memory authentication setup, then branches on hasLegacyConfig. Without that configuration,
 * it creates fresh configuration and sync state from the command-line options. With it, it only
 * checks that the given options agree with the stored values. In both cases the repository's
 * storage installer then performs the import, reporting through a ForwardingImportListener wrapped
 * around a DelegatingImportListener. Any Throwable goes to handleFailure, which reports
 * cancellation or failure, rolls back pending undo entries and rethrows the error wrapped as a
 * TranslatorException.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.config.TranslatorSettings;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.hook2.AbstractRepositoryConfigurator;
import org.tmatesoft.translator.hook2.BaseCommand;
import org.tmatesoft.translator.hook2.BaseInstaller;
import org.tmatesoft.translator.auth.AuthConfiguration;
import org.tmatesoft.translator.sync.SubgitLayout;
import org.tmatesoft.translator.sync.SubgitRepository;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandDefinitionBuilder;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.process.TaskFactory;
import org.tmatesoft.translator.process.CommandOption;

public class ImportCommand extends ConfigureCommandBase<ImportOptions> {

    /**
     * Shared with ImportOptions, whose getOption resolves parsed option names against this list,
     * so only options listed here are looked up for import.
     */
    protected static final Command IMPORT_COMMAND = new CommandDefinitionBuilder()
            .name("import")
            .option(ConfigSource.SVN_URL_OPTION)
            .option(ExtraOptions.LAYOUT_OPTION)
            .option(ConfigSource.AUTHORS_FILE_OPTION)
            .option(ConfigSource.EXCLUDE_PATH_OPTION)
            .option(ConfigSource.DEFAULT_DOMAIN_OPTION)
            .option(ConfigSource.TRUNK_OPTION)
            .option(ConfigSource.BRANCHES_OPTION)
            .option(ConfigSource.TAGS_OPTION)
            .option(ConfigSource.SHELVES_OPTION)
            .option(ImportOptions.USERNAME_OPTION)
            .option(ImportOptions.PASSWORD_OPTION)
            .option(ImportOptions.NON_INTERACTIVE_OPTION)
            .option(ImportOptions.TRUST_SERVER_CERT_OPTION)
            .option(ImportOptions.PRIVATE_KEY_OPTION)
            .option(ImportOptions.PRIVATE_KEY_PASSPHRASE_OPTION)
            .setEnabled(true)
            .build();

    /**
     * Factory that ties IMPORT_COMMAND to ImportOptions parsing and ImportCommand construction.
     */
    @NotNull
    public static TaskFactory<ImportOptions, ConfigureContext, ImportCommand> runHooks() {
        return TaskFactory.create(IMPORT_COMMAND, ImportOptions.class, ImportCommand.class);
    }

    public ImportCommand(@NotNull ConfigureContext context, @NotNull ImportOptions options) {
        super(context, options);
    }

    @Override
    protected void run() throws TranslatorException {
        File folder = options().getRepositoryPath();

        // importReporter receives the command's own lifecycle calls directly. importNotifier wraps
        // it for the installer and filters out start, finish, reset and close.
        TranslationListener importReporter = new DelegatingImportListener(getMessages(), options());
        ConfigureProgressListener importProgress = new ConfigureProgressListener(getMessages(), options(), true);
        ForwardingImportListener importNotifier = new ForwardingImportListener(importReporter);

        ShutdownReporter shutdownReporter = new ShutdownReporter(getMessages(), true, false);

        // Start is reported before any repository work, so every later report of this run follows
        // it.
        importReporter.onStart();

        // Credentials gathered during the run live only in this storage, keyed by kind and realm,
        // and are discarded when the command ends.
        MemoryAuthenticationStorage storage = new MemoryAuthenticationStorage();
        HashMap providers = new HashMap<>();
        HashMap managers = new HashMap<>();

        AuthConfiguration authentication = new AuthConfiguration(options().getUsername(), options().getPassword(),
                options().getPrivateKey(), options().getPrivateKeyPassphrase(), options().isNonInteractive(),
                options().isTrustServerCert(),
                storage, providers, managers);
        // Everything from here on sits inside a catch-all, so each failure, including a usage
        // error, goes through handleFailure.
        try {

            AbstractRepositoryConfigurator configurator = SubgitLayout.at(folder).createRepository(getEnvironment());
            configurator.setAuthentication(authentication);

            if (!configurator.hasLegacyConfig()) {
                // Fresh configuration cannot be created without a Subversion URL, so this check
                // runs before anything in the folder is changed.
                if (options().getSvnUrl() == null) {
                    throw UsageException.create("Subversion repository URL should be specified.");
                }

                // Only a SubgitRepository configurator has the folder configured through
                // ConfigureCommand before the sync state is created.
                if (configurator instanceof SubgitRepository) {
                    ConfigureCommand.configure(folder, getEnvironment().getAccess());
                }

                // The sync state shares the command's options and context, reports to
                // importProgress and a conversion progress listener, and records its changes on
                // UndoLog.DEFAULT.
                BaseCommand baseCommand = configurator.createSyncState();
                baseCommand.setOptions(options());
                baseCommand.setUndoLog(UndoLog.DEFAULT);
                baseCommand.setListener(importProgress);
                baseCommand.setProgressListener(new ConversionProgressListener(getMessages()));
                baseCommand.setContext(getContext());
                baseCommand.run();
            } else {
                // Existing configuration is only compared with the options, never rewritten. A
                // mismatch stops the import with a UsageException that points the user at the
                // config file.
                ConfigSection license = configurator.getLicenseFile();

                // Two or more locations are rejected outright; zero locations skips the
                // per-location checks below.
                if (license.getLocations().size() >= 2) {
                    throw UsageException.create("Invalid configuration file at '%s':\n" +
                            "Too many locations specified.", license.getConfigFile());
                }

                if (license.getLocations().size() == 1) {
                    TranslatorSettings location = license.getLocation();

                    // Each given option must be a prefix of at least one configured value; options
                    // that were not given are skipped.
                    checkPrefixOption(options().getSvnUrl(), location.getUrls(), ImportOptions.SVN_URL_OPTION);
                    checkPrefixOption(options().getTrunk(), Collections.singletonList(location.getTrunk()), ImportOptions.TRUNK_OPTION);
                    checkPrefixOption(options().getBranches(), location.getBranchesList(), ImportOptions.BRANCHES_OPTION);
                    checkPrefixOption(options().getTags(), location.getTagsList(), ImportOptions.TAGS_OPTION);
                    checkPrefixOption(options().getShelves(), Collections.singletonList(location.getShelves()), ImportOptions.SHELVES_OPTION);
                    checkPrefixOption(options().getExcludePath(), location.getExcludePaths(), ImportOptions.EXCLUDE_PATH_OPTION);
                }

                // The authors file and default domain are compared as whole strings, not as
                // prefixes.
                checkOption(options().getAuthorsFile(), license.getAuthorsFile(), ImportOptions.AUTHORS_FILE_OPTION);
                checkOption(options().getDefaultDomain(), license.getDefaultDomain(), ImportOptions.DEFAULT_DOMAIN_OPTION);
            }

            // The installer runs after either branch, so the import itself always starts from
            // configuration that has just been created or just been checked.
            BaseInstaller importer = configurator.createStorage();

            importer.setReporter(importNotifier);
            importer.setShutdownReporter(shutdownReporter);
            importer.setUndoLog(UndoLog.DEFAULT);
            importer.setPolicy(getContext());
            importer.applyOptions(options());

            importer.execute();

            // Reached only when execute returns normally; failures skip it and reach handleFailure
            // instead.
            importReporter.onFinish();
        } catch (Throwable e) {
            handleFailure(e, importReporter);
        }
    }

    private void checkNumericOption(long value, long configuredValue, CommandOption option) throws UsageException {
        if (value >= 0 && configuredValue >= 0 && value != configuredValue) {
            throw UsageException.create("Unexpected option %s: argument '%s' differs from configured value '%s';\n" +
                    "Adjust '%s/subgit/config' file and run '%s import %s' to proceed with the import.",
                    describeOption(option), value, configuredValue, options().getRepositoryPath(),
                    Version.current().getProgramName(), options().getRepositoryPath());
        }
    }

  // A configured value matches when it starts with the given argument.
  private void checkPrefixOption(String value, List<String> values, CommandOption option) throws UsageException {
    if (value != null) {
      boolean found = false;
      for (String v : values) {
        if (v.startsWith(value)) {
          found = true;
          break;
        }
      }
      if (!found)
        throw UsageException.create(
            "Unexpected option %s: argument '%s' differs from configured value;\n" +
                "Adjust '%s/subgit/config' file and run '%s import %s' to proceed with the import.",
            describeOption(option), value,
            options().getRepositoryPath(), Version.current().getProgramName(),
            options().getRepositoryPath());
    }
  }

    private void checkOption(Object value, Object configuredValue, CommandOption option) throws UsageException {
        // Both sides go through String.valueOf, so objects of different types match when their
        // string forms are equal. A null argument means the option was not given and is never
        // checked.
        if (value != null && !String.valueOf(value).equals(String.valueOf(configuredValue))) {
            throw UsageException.create("Unexpected option %s: argument '%s' differs from configured value '%s';\n" +
                    "Adjust '%s/subgit/config' file and run '%s import %s' to proceed with the import.",
                    describeOption(option), value, configuredValue, options().getRepositoryPath(),
                    Version.current().getProgramName(), options().getRepositoryPath());
        }
    }

    /**
     * Example: long name "trunk" with short name "t" gives "--trunk (-t)", long name only gives
     * "--trunk", and short name only gives "-t".
     */
    private static String describeOption(CommandOption option) {
        StringBuilder description = new StringBuilder();
        if (option.getLongName() != null) {
            description.append("--").append(option.getLongName());
            if (option.getShortName() != null) {
                description.append(" (");
            }
        }
        if (option.getShortName() != null) {
            description.append("-").append(option.getShortName());
            if (option.getLongName() != null) {
                description.append(")");
            }
        }
        return description.toString();
    }

    private void handleFailure(Throwable error, TranslationListener importReporter) throws TranslatorException {
        // Cancellation is reported as a reset and rethrown at once, without touching the undo log.
        if (error instanceof CancelledException) {
            importReporter.onReset();
            throw TranslatorException.wrap(error);
        }

        // Any other failure is reported as closed before the rollback, and as cancelled only if
        // the rollback completes.
        importReporter.onClose();
        // Roll back whatever the command has already changed.
        if (undoLog().hasPending()) {
            try {
                undoLog().undoAll();
                importReporter.onCancel();
            } catch (Throwable secondError) {
                // A rollback error is only logged, so the exception rethrown below is always the
                // original one.
                Logger2.getInstance().error(secondError, "An exception occurred while undoing '%s' command.",
                        options().getCommandName());
            }
        }

        throw TranslatorException.wrap(error);
    }

    /**
     * In-memory authentication storage handed to AuthConfiguration; it lives only as long as one
     * run.
     */
    private static class MemoryAuthenticationStorage implements ISVNAuthenticationStorage {
        private Map<String, Object> storedData;

        MemoryAuthenticationStorage() {
            storedData = new HashMap<String, Object>();
        }

        // Entries are keyed by kind and realm joined with '$'.
        public void putData(String kind, String realm, Object data) {
            storedData.put(kind + "$" + realm, data);
        }

        public Object getData(String kind, String realm) {
            return storedData.get(kind + "$" + realm);
        }
    }
}
