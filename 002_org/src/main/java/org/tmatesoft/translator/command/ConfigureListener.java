/*
 * Prints the console side of a configure run. The command calls start first, the layout task
 * reports events through the SyncCallback methods, and the command ends with addFile on success or
 * removeFile on failure. The listener keeps the printer, the parsed options and a repository
 * location chosen by mode; on success that location is reopened to print the cache directory, the
 * authors and password files and the install command. Mirror mode adds a header and uses different
 * numbered steps. The order of calls matters: finish leaves a line open, and addFiles completes
 * it.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.config.AbstractConfig;
import org.tmatesoft.translator.config.CredentialHelper;
import org.tmatesoft.translator.config.Setting;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.subgit.SubGitLayout;
import org.tmatesoft.translator.sync2.GitRepositoryInfo;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigureListener implements SyncCallback {

    private final ConsolePrinter progress;
    private final ConfigureOptions options;
    private final RepositoryLocation repositoryConfig;
    /**
     * Selects the remote-mirror wording and the SubGitLayout location; only the constructor sets
     * it.
     */
    private boolean mirror;

    public ConfigureListener(ConsolePrinter progress, ConfigureOptions options, boolean mirror) {
        this.progress = progress;
        this.options = options;
        this.mirror = mirror;
        // Local mode takes the location from RepositoryLocator and mirror mode from SubGitLayout.
        // If opening throws a TranslatorException, the ofDirectory fallback wraps the path
        // instead, so such a failure never stops construction.
        RepositoryLocation config;
        if (!this.mirror) {
            try {
                config = RepositoryLocator.open(options.getFile());
            } catch (TranslatorException e) {
                config = RepositoryLocator.ofDirectory(options.getFile());
            }
        } else {
            try {
                config = SubGitLayout.open(options.getFile());
            } catch (TranslatorException e) {
                config = SubGitLayout.ofDirectory(options.getFile());
            }
        }
        repositoryConfig = config;
    }

    public ConsolePrinter getProgress() {
        return progress;
    }

    public ConfigureOptions getOptions() {
        return options;
    }

    public RepositoryLocation getRepositoryConfig() {
        return repositoryConfig;
    }

    @Override
    public void start() {
        // The version line is printed in both modes; only the header below depends on the mode.
        progress.printVersion();
        if (mirror) {
            progress.printBlankLine();
            progress.printLine("Configuring writable Git mirror of remote Subversion repository:");
            progress.printOutIndented("Subversion repository URL : %s", getOptions().getSvnRepository());
            progress.printOutIndented("Git repository location   : %s", getOptions().getFile());
            progress.printBlankLine();
        }
    }

    @Override
    public void reportMessage(ServiceType config) {
        // Only a GitLab-served repository gets a note; null or any other type prints nothing.
        if (config != null && config == ServiceType.GITLAB) {
            progress.printLine("Git repository is served by GitLab, hooks will be installed into '%s' directory.", "custom_hooks");
            progress.printBlankLine();
        }
    }

    @Override
    public void reportError(boolean readOnly, String userName, String domain, String owner, String serviceUser) {
        // Prints only when readOnly is true, and the message uses just userName and owner from the
        // arguments.
        if (readOnly) {
            progress.printBlankLine();
            progress.printLine("'%s' option value is set to true because current user (%s) doesn't match repository owner (%s).", Setting.coreShared, userName, owner);
        }
    }

    @Override
    public void finish() {
        // printOut leaves the line open so that addFiles can complete it with " done."; the task
        // must call finish before addFiles.
        progress.printBlankLine();
        progress.printOut("Detecting paths eligible for translation...");
    }

    @Override
    public void addFiles(List list) {
        progress.printLine(" done.");
        progress.printLine("Subversion to Git mapping has been configured:");
        // Each element must be a GitRepositoryInfo, since any other type fails the cast.
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            GitRepositoryInfo mapping = (GitRepositoryInfo) iterator.next();
            printMapping(mapping);
        }
        progress.printBlankLine();
    }

    private void printMapping(GitRepositoryInfo info) {
        progress.printPathStatus(info.getDirectory(), info.getWorkingPath());
    }

    /**
     * Called only after a successful run. Reopens the repository's config and reloads it
     * before printing the next steps. The numbered instructions differ between local and mirror
     * mode, and both end with the install command for f.
     */
    @Override
    public void addFile(File f) {
        // The repository is opened with a fresh platform from PlatformSupport.createPlatform
        // rather than the command's environment.
        AbstractConfig config = getRepositoryConfig().openRepository(PlatformSupport.createPlatform()).getConfigFile();
        config.reloadSettings();
        progress.printLine("CONFIGURATION SUCCESSFUL");
        progress.printBlankLine();
        progress.printLine("To complete %s installation do the following:", Version.getInstance().getReadableName());
        progress.printBlankLine();
        if (!mirror) {
            progress.printLine("1) adjust %s configuration file, if necessary:", Version.getInstance().getReadableName());
            progress.printOutIndented(getRepositoryConfig().getCacheDir().toString());
            progress.printLine("2) add custom authors mapping to the authors.txt file(s) at:");
            // Prints one line for each entry of getFileOptions, showing its absolute path.
            for (Iterator iterator = config.getFileOptions().iterator(); iterator.hasNext();) {
                CredentialHelper option = (CredentialHelper) iterator.next();
                progress.printOutIndented(option.getPath().getAbsolutePath());
            }
            progress.printLine("3) run %s 'install' command:", Version.getInstance().getReadableName());
            progress.printOutIndented("%s install %s", Version.getInstance().getScriptName(), ConsolePrinter.quotePath(f.toString()));
        } else {
            // The password file shown belongs to the source named "default", created from the
            // reloaded config.
            File passwdFile = config.createSource("default").getPasswordsFile();
            progress.printLine("1) Adjust Subversion to Git branches mapping if necessary:", Version.getInstance().getReadableName());
            progress.printOutIndented(getRepositoryConfig().getCacheDir().toString());
            progress.printLine("2) Define at least one Subversion credentials in default %s passwd file at:", Version.getInstance().getReadableName());
            progress.printOutIndented(passwdFile.toString());
            progress.printLine("   OR configure SSH or SSL credentials in the [auth] section of:");
            // Prints the same cache directory as step 1, here as the place holding the [auth]
            // section.
            progress.printOutIndented(getRepositoryConfig().getCacheDir().toString());
            progress.printLine("3) Optionally, add custom authors mapping to the authors.txt file(s) at:");
            for (Iterator iterator = config.getFileOptions().iterator(); iterator.hasNext();) {
                CredentialHelper option = (CredentialHelper) iterator.next();
                progress.printOutIndented(option.getPath().getAbsolutePath());
            }
            progress.printLine("4) Run %s 'install' command:", Version.getInstance().getReadableName());
            progress.printOutIndented("%s install %s", Version.getInstance().getScriptName(), ConsolePrinter.quotePath(f.toString()));
        }
    }

    @Override
    public void removeFile(File f) {
        progress.printBlankLine();
        progress.printRed("CONFIGURATION FAILED");
        progress.printBlankLine();
    }

    @Override
    public void reset() {
        // ConfigureCommand calls this only in local mode, when the sink has pending changes, just
        // before the rollback.
        progress.printLine("Error have occurred (see details below), restoring original state.");
    }

    @Override
    public void addChange(FileBackup c) {
        // addChange reports a renamed config file and removeChange a renamed authors file; both
        // print the backup file's name.
        progress.printLine("Existing config file detected, renamed to '%s'.", c.getBackupFile());
        progress.printBlankLine();
    }

    @Override
    public void removeChange(FileBackup c) {
        progress.printLine("Existing authors file detected, renamed to '%s'.", c.getBackupFile());
        progress.printBlankLine();
    }

}
