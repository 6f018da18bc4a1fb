/*
 * Turns the callbacks of an install-style run into console output: a header and start time at
 * onStart, mapping and binary/interruption notices, a redrawn progress line per translated commit,
 * a summary, and registration notices at onComplete. Three flags (binariesChanged, errorsCleared,
 * mappingFound) are shared by the notice printers and translateRef to decide where blank separator
 * lines go. onTranslationStart must come before the per-commit handlers, because the stored
 * direction picks both the progress format and the counting rule. Error reports, finish and file
 * additions are forwarded to a ConfigureListener delegate rather than printed here.
 */
package org.tmatesoft.translator.command;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.shareddaemon.SharedDaemonRepository;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.RepositoryEvent;
import org.tmatesoft.translator.repository.SkippedRevisionEvent;
import org.tmatesoft.translator.repository.SpoolLocations;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.sync.DoneSyncing;
import org.tmatesoft.translator.sync.DoneUnsyncedCommits;
import org.tmatesoft.translator.sync.RevisionProgress;
import org.tmatesoft.translator.sync.SkippedCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TranslationRecord;
import org.tmatesoft.translator.sync.TryingToSync;
import org.tmatesoft.translator.sync.TryingUnsyncedCommits;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Console listener for install-style commands: prints mapping, binary changes, per-commit
 * progress, the final summary and registration notices. Translation and backup work is passed to a
 * ConfigureListener, built with false as its third argument.
 */
public class ConsoleInstallListener implements ExtendedListener {

    private final ConsolePrinter output;
    private final RepositoryCommand options;
    private final RepositoryLocator repository;
    private final ConfigureListener delegate;

    /**
     * Set to the wall-clock millis by onStart and -1 before that; reportSuccess measures elapsed
     * time from it.
     */
    private long startTime;
    /**
     * In the Git-to-Subversion direction this counts handled commits and is printed in the
     * summary; in the other direction it holds the highest revision seen.
     */
    private long commitCount;
    /**
     * Numerator of the progress percentage; totalRevisions is the denominator.
     */
    private long currentRevision;
    private long totalRevisions;
    /**
     * Null until onTranslationStart; null takes the same branches as GIT_TO_SVN in logDirection
     * and reportSuccess, but the Subversion-to-Git branch in the per-commit handlers.
     */
    private SyncDirection direction;
    /**
     * Holds FileBackup entries from addBackup, including nulls, which printing skips; printed only
     * when the rebuild option is set.
     */
    private final List rebuiltRepositories;
    private Date expiryDate;
    private Date buildDate;
    /**
     * Elements are cast to LicenseViolation when printed, so addRegistrationMessages must be given
     * lists of that type.
     */
    private final List registrationMessages;
    /**
     * Together with errorsCleared, marks that a notice has already printed its leading blank line,
     * so later notices in the same group add none.
     */
    private boolean binariesChanged;
    private boolean errorsCleared;
    /**
     * Set once the mapping has been printed or files were added; translateRef then skips its own
     * blank line, since the mapping block already ends with one.
     */
    private boolean mappingFound;
    /**
     * Set only through setRolledBack and read by reset; resetState leaves it unchanged.
     */
    private boolean rolledBack;

    public ConsoleInstallListener(ConsolePrinter output, RepositoryCommand options) {
        this.output = output;
        this.options = options;

        RepositoryLocator locator;
        // If the directory cannot be opened as a repository, a locator for its absolute path is
        // used instead, so construction never fails on a TranslatorException.
        try {
            locator = RepositoryLocator.open(options.getDirectory());
        } catch (TranslatorException e) {
            locator = RepositoryLocator.forDirectory(options.getDirectory().getAbsoluteFile());
        }
        this.repository = locator;
        this.delegate = new ConfigureListener(output, options, false);
        this.rebuiltRepositories = new ArrayList();
        this.registrationMessages = new ArrayList();
        // The constructor ends by putting every counter, flag and list into its starting state
        // through resetState.
        resetState();
    }

    private void resetState() {
        startTime = -1;
        commitCount = 0;
        currentRevision = 0;
        totalRevisions = 0;
        direction = null;
        rebuiltRepositories.clear();
        expiryDate = null;
        buildDate = null;
        binariesChanged = false;
        errorsCleared = false;
        mappingFound = false;
        rebuiltRepositories.clear();
        registrationMessages.clear();
    }
    @Override
    public void onStart() {
        startTime = System.currentTimeMillis();

        output.printHeader();
    }

    @Override
    public void onSharedDaemonStarted(SharedDaemonRepository repo) {
        output.newLine();
        output.println("Repository registered in shared daemon at '%s'", repo.getDirectory());
    }

    @Override
    public void onSharedDaemonStopped(SharedDaemonRepository repo) {
        output.newLine();
        output.println("Repository unregistered from shared daemon at '%s'", repo.getDirectory());
    }

    @Override
    public void setRolledBack(boolean rolledBack) {
        this.rolledBack = rolledBack;
    }
    @Override
    public void start() {

    }

    @Override
    public void reportMessage(org.tmatesoft.translator.repository.ServiceType status) {

    }

    @Override
    public void reportError(boolean buildLog, String error, String path, String message, String fetchError) {
        delegate.reportError(buildLog, error, path, message, fetchError);
    }

    @Override
    public void finish() {
        delegate.finish();
    }

    @Override
    public void addFiles(List files) {
        delegate.addFiles(files);
        this.mappingFound = true;
    }

    @Override
    public void addFile(File file) {

    }

    @Override
    public void removeFile(File file) {

    }

    @Override
    public void printMapping(RepositoryConfig config) {

        // Each location prints its Git repository root next to its translation root, between two
        // blank lines.
        Set locations = config.getLocations();

        output.newLine();
        output.println("Subversion to Git mapping has been found:");
        for (Iterator it = locations.iterator(); it.hasNext(); ) {
            LocationOptions location = (LocationOptions) it.next();
            File root = location.getGitRepositoryRoot();
            String svn = location.getTranslationRoot();
            output.printMapping(root, svn);
        }
        output.newLine();

        this.mappingFound = true;
    }

    @Override
    public void onBinariesInstalled(Version installed) {
        // Only the first binaries or interruption notice prints a blank line. For example, an
        // install followed by an upgrade gives one blank line, then two lines of text.
        if (!binariesChanged && !errorsCleared) {
            output.newLine();
        }
        output.println("%s binaries have been installed (version %s#%s).", installed.getReadableName(), installed.getBuildVersion(), installed.getBuildNumber());
        binariesChanged = true;
    }

    @Override
    public void onBinariesUpgraded(Version previous, Version current) {
        if (!binariesChanged && !errorsCleared) {
            output.newLine();
        }
        output.println("%s binaries have been upgraded (%s#%s > %s#%s).", current.getReadableName(), previous.getBuildVersion(), previous.getBuildNumber(), current.getBuildVersion(), current.getBuildNumber());
        binariesChanged = true;
    }
    @Override
    public void reportInterruption(ErrorReport report) {
        reportInterruption(report, "installation");
    }

    /**
     * A warning report means the earlier run is resumed; a null or non-warning report prints that
     * old error information was cleared. Both set errorsCleared, which suppresses the leading
     * blank line for later notices.
     */
    public void reportInterruption(ErrorReport report, String command) {
        if (!binariesChanged && !errorsCleared) {
            output.newLine();
        }
        if (report != null && report.isWarning()) {
            output.println("Continuing after an interrupted %s.", command);
        } else {
            output.println("Information on previously encountered errors is cleared.");
        }
        errorsCleared = true;
    }
    @Override
    public void onTranslationStart(RepositoryConfig config, SyncDirection direction, long revisions) {
        // Resetting commitCount here makes each translation count its own commits; apart from
        // that, this method only writes log entries.
        this.direction = direction;
        this.commitCount = 0;

        if (direction == SyncDirection.GIT_TO_SVN) {
            Log.getInstance().info("Translating Git commits to Subversion revisions...");
            Log.getInstance().debug("From: '%s'", new Object[] { options.getCloneTarget() });
            Log.getInstance().debug("Into: '%s'", new Object[] { repository.getRootDir() });
        } else {
            Log.getInstance().info("Translating Subversion revisions to Git commits...");
            Log.getInstance().debug("Subversion revisions: %s.", new Long(revisions));
        }
    }

    @Override
    @SneakyThrows
    public void translateRef(RepositoryConfig config, LocationOptions location, File workingDir) {
        // With no notices printed, a blank line is added only when no mapping block precedes;
        // after any notice a blank line is always added to separate it from the translation
        // output.
        if (!binariesChanged && !errorsCleared) {
            if (!mappingFound) {
                output.newLine();
            }
        } else {
            output.newLine();
        }

        final Set locations = config.getLocations();
        // With one location only the plain direction message is printed; with several, each gets a
        // "Processing" header followed by an indented direction message.
        boolean justSimpleRepository = locations.size() == 1;
        try {
            if (!justSimpleRepository) {
                final String svn = location.getTranslationRoot();
                final String prefix = ConsolePrinter.formatPath(svn);

                output.println("Processing '%s'", prefix);

                // The location is the spool store with the translation root appended, unless the
                // root is "." or "/"; it only feeds the debug log line.
                final RepositoryLocation svnRoot = SpoolLocations.getStore(config, repository.getRootDir());

                RepositoryLocation files = svnRoot;
                if (!".".equals(svn) && !"/".equals(svn)) {
                    files = svnRoot.appendPath(svn);
                }

                Log.getInstance().debug("Translating '%s' to '%s'.", files, workingDir);
                logProgress();
            } else {
                logMessage();
                Log.getInstance().debug("Translating '%s'.", repository.getRootDir());
            }
        } catch (com.miratra.svngitkit.core.error.PatternException e) {
            // PatternException is rewrapped as TranslatorException; @SneakyThrows on the method
            // lets such checked exceptions pass without a throws clause.
            throw TranslatorException.wrap(e);
        }
    }

    private void logProgress() {
        logDirection(true);
    }

    private void logMessage() {
        logDirection(false);
    }

    /**
     * Only SVN_TO_GIT selects the Subversion-to-Git text; any other value, null included, prints
     * the Git-to-Subversion text.
     */
    private void logDirection(boolean indented) {
        final String message;
        if (direction == SyncDirection.SVN_TO_GIT) {
            message = "Translating Subversion revisions to Git commits...";
        } else {
            message = "Translating Git commits to Subversion revisions...";
        }
        if (indented) {
            output.printlnIndented(message);
        } else {
            output.println(message);
        }
    }


    @Override
    public void handle(TryingToSync event) {

    }
    @Override
    public void handle(RevisionProgress progress) {
        // Each progress event restarts the numerator and sets the denominator to the target
        // revision, so percentages are relative to that range.
        currentRevision = 0;
        totalRevisions = progress.getToRevision();
    }
    @Override
    public void handle(TranslationRecord event) {
        // Git to Subversion: every record advances both counters by one. A negative revision is
        // shown as the running count, e.g. the third record with revision -1 prints "r3".
        if (direction == SyncDirection.GIT_TO_SVN) {
            commitCount++;
            currentRevision++;
            final String id = ObjectId.toString(CommitId.toObjectId(event.getCommitId()));
            long rev = event.getRevision();
            // No revision known yet: show the running commit count instead
            if (rev < 0) {
                rev = commitCount;
            }
            final int percent = output.percentage(currentRevision, totalRevisions);
            final String progress = output.progressBar(percent);
            output.printProgress("%s => r%s  |  %s%%  %s", id, rev, percent, progress);
        } else {
            // Subversion to Git: the record's revision is used as the position, with zero or
            // negative values clamped to 0. commitCount keeps the maximum, e.g. records r5 then r3
            // leave currentRevision 3 and commitCount 5.
            long rev = event.getRevision();
            currentRevision = rev > 0 ? rev : 0;
            commitCount = Math.max(commitCount, currentRevision);

            final String id = ObjectId.toString(CommitId.toObjectId(event.getCommitId()));

            final int percent = output.percentage(currentRevision, totalRevisions);
            final String progress = output.progressBar(percent);

            output.printProgress("r%s => %s  |  %s%%  %s", currentRevision, id, percent, progress);
        }
    }
    @Override
    public void handle(SkippedCommit event) {

    }

    @Override
    public void handle(TryingUnsyncedCommits event) {

    }

    @Override
    public void handle(DoneUnsyncedCommits event) {

    }

    @Override
    public void handle(DoneSyncing event) {

    }

    @Override
    public void handle(SyncCompleted event) {
        // The progress line is passed null first, as in reportInterrupted and reportFailed, before
        // any further output; the remaining commits are listed only when there are some.
        output.printProgress(null);

        if (!event.getRemainingCommits().isEmpty()) {
            output.printUnsyncedCommits(event.getRemainingCommits());
        }
    }

    @Override
    public void handleError(DoneSyncing event, Throwable error) {

    }

    /**
     * Same counting and formatting as the TranslationRecord handler, but the commit id and
     * revision are read from event.getKind().
     */
    public void handle(RepositoryEvent event) {
        if (this.direction == SyncDirection.GIT_TO_SVN) {
            this.commitCount++;
            this.currentRevision++;
            final String id = ObjectId.toString(CommitId.toObjectId(event.getKind().getCommitId()));
            long rev = event.getKind().getRevision();
            if (rev < 0) {
                rev = this.commitCount;
            }
            final int percent = output.percentage(currentRevision, totalRevisions);
            final String progress = output.progressBar(percent);

            output.printProgress("%s => r%s  |  %s%%  %s", id, rev, percent, progress);
        } else {

            long rev = event.getKind().getRevision();

            currentRevision = rev > 0 ? rev : 0;
            commitCount = Math.max(commitCount, currentRevision);

            final String id = ObjectId.toString(CommitId.toObjectId(event.getKind().getCommitId()));

            int percent = output.percentage(currentRevision, totalRevisions);
            final String progress = output.progressBar(percent);

            output.printProgress("r%s => %s  |  %s%%  %s", currentRevision, id, percent, progress);
        }
    }

    public void onStatus(SkippedRevisionEvent event) {
    }

    @Override
    public void onPause() {

    }

    @Override
    public void addBackup(FileBackup backup) {
        // Entries are kept in arrival order, which is the order printRebuiltRepositories lists
        // them.
        rebuiltRepositories.add(backup);
    }
    @Override
    public void reportSuccess(long revisions, RepositoryConfig config) {
        reportSuccess("installation",revisions);
    }

    /**
     * Elapsed time uses integer division, e.g. 12,900 ms gives 12 seconds. Negative revision
     * counts are shown as 0. The command name is upper-cased, so "installation" prints
     * "INSTALLATION SUCCESSFUL".
     */
    void reportSuccess(String command, long revisions) {
        final long time = (System.currentTimeMillis() - startTime) / 1000;
        final long n = revisions > 0 ? revisions : 0;

        output.newLine();

        if (direction == SyncDirection.SVN_TO_GIT) {
            output.printlnIndented("Subversion revisions translated: %s.", new Long(n));
        } else {
            output.printlnIndented("Git commits translated: %s.", new Long(commitCount));
        }

        output.printlnIndented("Total time: %s seconds.", new Long(time));

        if (options.isRebuild()) {
            printRebuiltRepositories();
        }
        output.newLine();
        output.println("%s SUCCESSFUL", command.toUpperCase());
    }

    private void printRebuiltRepositories() {


        // An empty list prints nothing. One entry prints the singular message with just the backup
        // path; several print each original path with its backup path indented below.
        if (rebuiltRepositories.isEmpty()) {
            return;
        }

        if (rebuiltRepositories.size() == 1) {
            final FileBackup backup = (FileBackup) rebuiltRepositories.get(0);
            output.newLine();
            output.println("Git repository has been rebuilt.");
            if (backup != null) {
                output.println("Original Git repository copied to '%s'", backup.getBackup());
            }
        } else {
            output.newLine();
            output.println("Git repositories have been rebuilt.");

            for (Iterator it = rebuiltRepositories.iterator(); it.hasNext(); ) {
                final FileBackup backup = (FileBackup) it.next();
                if (backup != null) {
                    output.println("Original Git repository '%s'", backup.getOriginal());
                    output.printlnIndented("copied to '%s'", backup.getBackup());
                }
            }
        }
    }

    @Override
    public void onRestoring(FileBackup backup) {
        output.println("Restoring git repository at '%s' from backup at '%s'.", backup.getOriginal(), backup.getBackup());
    }
    @Override
    public void warnRepositoryNotEmpty(File repo) {
        output.newLine();
        output.println(
                "WARNING: Subversion repository at '%s' is not empty.\n" +
                "WARNING: It is only possible to import Git repository into an empty Subversion repository.\n" +
                "WARNING: Commits will not be imported from '%s'.",
                repository.getRootDir(), repo
        );
    }

    @Override
    public void warnDeleteFailed(File repo) {
        output.newLine();
        output.println("WARNING: Failed to delete file '%s';", repo.getAbsolutePath());
        output.println("WARNING: Please delete this file manually to enable access to repositories.");
    }
    @Override
    public void setBuildDates(License licenseInfo, Date buildDate, Date uninstallDate) {
        // Only the two dates are kept; the License argument is not stored. Later, buildDate
        // triggers the unregistered notice and the uninstall date acts as the EAP expiry.
        this.buildDate = buildDate;
        this.expiryDate = uninstallDate;
    }
    @Override
    public void addRegistrationMessages(List messages) {
        registrationMessages.addAll(messages);
    }
    @Override
    public void onComplete() {
        reportRegistration();
    }

    /**
     * Prints at most one notice, in this precedence: collected violation messages, then EAP expiry
     * if an expiry date is known, then the unregistered notice if a build date is known; otherwise
     * nothing.
     */
    private void reportRegistration() {
        if (!registrationMessages.isEmpty()) {
            printRegistrationMessages();
        } else if (Version.getInstance().isEap() && expiryDate != null) {
            printEapExpiry();
        } else if (buildDate != null) {
            printUnregistered();
        }
    }

    private void printRegistrationMessages() {
        output.newLine();
        output.printlnWarning("WARNING: Important information on %s registration:", Version.getInstance().getReadableName());

        for (Iterator it = registrationMessages.iterator(); it.hasNext(); ) {
            final LicenseViolation v = (LicenseViolation) it.next();
            output.println(v.getMessage());
        }
    }

    private void printEapExpiry() {
        output.newLine();
        // Medium date style in the default locale is used for the expiry date.
        final DateFormat format = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
        output.printlnWarning("This EAP build expires on %s.", format.format(expiryDate));
    }

    private void printUnregistered() {
        output.newLine();
        // Positional indexes let the product name and repository path go into the message from one
        // argument array.
        output.printlnWarning("Your copy of %1$s is not registered for " +
            "repository at '%2$s'." +
            "\n",
            new Object[] {Version.getInstance().getReadableName(), repository.getRootDir()}
        );
        // The host comes from Version, and positional index 2 reuses the readable name in both the
        // register and uninstall hints.
        output.println("Obtain registration key at http://www.%1$s/ and register " +
                 "%2$s with 'register' command;\n" +
                 "registration is free for Open Source, Educational and Startup projects." +
                 "\n\n" +
                 "To uninstall %2$s use 'uninstall' command.",
                 Version.getInstance().getHost(),
                 Version.getInstance().getReadableName()
        );

    }
    @Override
    public void onInterrupted() {
        reportInterrupted("installation");
    }

    /**
     * The resume hint is built from the script name, this command's name and the quoted repository
     * directory, so it can be rerun as printed.
     */
    void reportInterrupted(String command) {
        output.printProgress(null);

        output.printlnNote("");
        output.printlnNote("");

        output.println(command.toUpperCase() + " INTERRUPTED");
        output.printlnNote("");
        output.printlnNote("You may continue %s later by running a command:", command);
        output.printlnEmphasized(Version.getInstance().getScriptName() + " "
                 + options.getCommandName() + " "
                 + ConsolePrinter.quotePath(options.getDirectory().getPath())
        );

    }

    @Override
    public void onFailed() {
        reportFailed("installation");
    }

    /**
     * Closes the progress line, then prints the upper-cased command name with FAILED between blank
     * lines.
     */
    void reportFailed(String command) {
        output.printProgress(null);
        output.newLine();
        output.printlnEmphasized(command.toUpperCase() + " FAILED");
        output.newLine();
    }
    @Override
    public void reset() {
        // The rollback notice appears only if setRolledBack(true) was called earlier; the flag
        // survives resetState.
        if (rolledBack) {
            output.println("All changes made to your Subversion repository have been rolled back.");
            output.newLine();
        }
    }
    @Override
    public void addChange(FileBackup backup) {

    }

    @Override
    public void removeChange(FileBackup backup) {

    }
}
