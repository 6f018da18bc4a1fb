/*
 * Prints the console progress and final instructions of a configure run, implementing the
 * ConfigureListener callbacks. The writable flag selects between a remote-mirror layout
 * (SubgitLayout) and a local one (RepositoryLayout), and it decides whether the start banner and
 * the four-step or three-step completion instructions are printed. Callers use onStart first, then
 * onDetectingPaths followed by onMappingConfigured, and finish with onSuccess, or with onFailure
 * and optionally onRollback. The other callbacks print one-off notices about backups, GitLab
 * hosting and ownership.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.CredentialHelper;
import org.tmatesoft.translator.config.ConfigSection;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.PlannedLocation;
import org.tmatesoft.translator.sync.SubgitLayout;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class ConfigureProgressListener implements ConfigureListener {

    private final ReportMessages log;
    private final ConfigSource args;
    private final RepositoryInfo mirror;
    /**
     * True for the remote mirror flow and false for the local flow; fixed at construction.
     */
    private boolean writable;

    public ConfigureProgressListener(ReportMessages log, ConfigSource args, boolean writable) {
        this.log = log;
        this.args = args;
        this.writable = writable;
        // Each branch first tries the opening factory and, on TranslatorException, falls back to
        // the second factory for the same directory. In the remote flow the listener is built
        // before configure() creates the repository, so the first attempt can fail there.
        RepositoryInfo sg;
        if (!this.writable) {
            try {
                sg = RepositoryLayout.open(args.getGitDir());
            } catch (TranslatorException e) {
                sg = RepositoryLayout.forDirectory(args.getGitDir());
            }
        } else {
            try {
                sg = SubgitLayout.at(args.getGitDir());
            } catch (TranslatorException e) {
                sg = SubgitLayout.of(args.getGitDir());
            }
        }
        this.mirror = sg;
    }

    public ReportMessages getLog() {
        return log;
    }

    public ConfigSource getArgs() {
        return args;
    }

    public RepositoryInfo getMirror() {
        return mirror;
    }

    @Override
    public void onStart() {
        log.begin();
        // The banner showing the URL and Git location is printed only in writable mode; the local
        // flow prints nothing beyond log.begin().
        if (writable) {
            log.newLine();
            log.println("Configuring writable Git mirror of remote Subversion repository:");
            log.printIndented("Subversion repository URL : %s", getArgs().getSvnUrl());
            log.printIndented("Git repository location   : %s", getArgs().getGitDir());
            log.newLine();
        }
    }

    @Override
    public void onServiceDetected(@Nullable ServiceType serviceType) {
        // Only GitLab triggers a notice, which names the custom_hooks directory that hooks will go
        // into.
        if (serviceType != null && serviceType == ServiceType.GITLAB) {
            log.println("Git repository is served by GitLab, hooks will be installed into '%s' directory.", "custom_hooks");
            log.newLine();
        }
    }

    @Override
    public void onOwnerMismatch(boolean isConfigOption, String userName, String userGroup, String ownerUserName, String ownerGroup) {
        // The notice about the shared repository option is printed only when isConfigOption is
        // true.
        if (isConfigOption) {
            log.newLine();
            log.println("'%s' option value is set to true because current user (%s) doesn't match repository owner (%s).",
                    OptionName.SHARED_REPOSITORY, userName, ownerUserName);
        }
    }

    @Override
    public void onDetectingPaths() {
        log.newLine();
        // Uses print, not println, so that onMappingConfigured's " done." completes the same
        // console line; calling these two out of order would misplace that text.
        log.print("Detecting paths eligible for translation...");
    }

    @Override
    public void onMappingConfigured(List<PlannedLocation> mappings) {
        log.println(" done.");
        log.println("Subversion to Git mapping has been configured:");
        for (PlannedLocation location : mappings) {
            printMapping(location);
        }
        log.newLine();
    }

    /**
     * Prints one Subversion path to Git ref pair through the report's own mapping format.
     */
    private void printMapping(@NotNull PlannedLocation mapping) {
        log.printMapping(mapping.getSvnPath(), mapping.getGitRef());
    }

    @Override
    public void onSuccess(@NotNull File gitDir) {
        // Loads the mirror's config, so that the authors files and the passwd file listed below
        // come from the configuration written during the run.
        ConfigSection config = getMirror().getConfig();
        config.load();

        log.println("CONFIGURATION SUCCESSFUL");
        log.newLine();
        log.println("To complete %s installation do the following:", Version.getInstance().getReadableName());
        log.newLine();

        // Local mode lists three steps: the config file, the authors files and the install
        // command. Writable mode adds a step for Subversion credentials, either in the passwd file
        // of the "default" server section or in the [auth] section.
        if (!this.writable) {
            log.println("1) adjust %s configuration file, if necessary:", Version.getInstance().getReadableName());
            log.printIndented(this.mirror.getConfigFile().toString());
            log.println("2) add custom authors mapping to the authors.txt file(s) at:");
            for (CredentialHelper mapping : config.getAuthorsFiles()) {
                log.printIndented(mapping.getFile().getAbsolutePath());
            }
            log.println("3) run %s 'install' command:", Version.getInstance().getReadableName());
            // The install hint quotes the Git directory path via ReportMessages.quotePath before
            // printing it.
            log.printIndented("%s install %s", Version.getInstance().getScriptName(), ReportMessages.quotePath(gitDir.toString()));
        } else {
            File passwdFile = config.getServerConfig("default").getPasswdFile();

            log.println("1) Adjust Subversion to Git branches mapping if necessary:", Version.getInstance().getReadableName());
            log.printIndented(this.mirror.getConfigFile().toString());
            log.println("2) Define at least one Subversion credentials in default %s passwd file at:", Version.getInstance().getReadableName());
            log.printIndented(passwdFile.toString());
            log.println("   OR configure SSH or SSL credentials in the [auth] section of:");
            log.printIndented(this.mirror.getConfigFile().toString());
            log.println("3) Optionally, add custom authors mapping to the authors.txt file(s) at:");
            for (CredentialHelper mapping : config.getAuthorsFiles()) {
                log.printIndented(mapping.getFile().getAbsolutePath());
            }
            log.println("4) Run %s 'install' command:", Version.getInstance().getReadableName());
            log.printIndented("%s install %s", Version.getInstance().getScriptName(), ReportMessages.quotePath(gitDir.toString()));
        }
    }

    @Override
    public void onFailure(File path) {
        log.newLine();
        log.error("CONFIGURATION FAILED");
        log.newLine();
    }

    /**
     * Called by the local flow only when the undo log has pending entries, right before they are
     * reverted.
     */
    @Override
    public void onRollback() {
        log.println("Error have occurred (see details below), restoring original state.");
    }

    @Override
    public void onConfigFileBackedUp(FileBackup configFileBackup) {
        log.println("Existing config file detected, renamed to '%s'.", configFileBackup.getBackupFile());
        log.newLine();
    }

    @Override
    public void onAuthorsFileBackedUp(FileBackup authorsFileBackup) {
        log.println("Existing authors file detected, renamed to '%s'.", authorsFileBackup.getBackupFile());
        log.newLine();
    }
}
