/*
 * Turns installer events into console output and log lines for the install command. State is
 * carried between callbacks: the start time from onStart, the sync direction from
 * onRevisionSynced, and the progress counters fed by onProgressRange and the per-commit handlers.
 * It also keeps backups, license data, and flags that decide where blank lines go. Some events
 * pass straight to a ConfigureProgressListener delegate, and many are ignored. A run ends in one
 * of three ways: onRevision prints the success summary, onReset prints an interruption notice with
 * a resume command, and onClose prints the failure banner. onFinish adds at most one license or
 * evaluation notice.
 */
package org.tmatesoft.translator.cli;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.hook2.LicenseChecker;
import org.tmatesoft.translator.hook2.MappingEvent;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.hook2.SvnRepositoryInitializer;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.push.TranslationResult;
import org.tmatesoft.translator.repository.RepositoryLayout;
import org.tmatesoft.translator.repository.PlannedLocation;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.message.RevisionProgress;
import org.tmatesoft.translator.message.SkippedCommit;
import org.tmatesoft.translator.message.SyncDone;
import org.tmatesoft.translator.message.TranslationDone;
import org.tmatesoft.translator.message.TranslationMarker;
import org.tmatesoft.translator.message.TranslationStart;
import org.tmatesoft.translator.message.UnsyncedCommitsDone;
import org.tmatesoft.translator.message.UnsyncedCommitsStart;
import org.tmatesoft.translator.process.ReportMessages;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.sync2.HooksInstaller;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class InstallReporter implements ExtendedTranslationListener {
  private static final String DATE_PATTERN = "MMMM d, yyyy";

  private final ReportMessages reporter;
  private final ExtraOptions options;
  private final RepositoryLayout workingCopy;
  private final ConfigureProgressListener delegate;

  /**
   * Set by onStart and -1 before it; reportSuccess measures the total time from it.
   */
  private long startTime;
  /**
   * In the Git-to-Subversion direction this counts translated commits and stands in for a missing
   * revision number; otherwise it holds the highest revision seen.
   */
  private long commitCount;
  /**
   * Numerator of the progress percentage. It is a running count in the Git-to-Subversion direction
   * and the current revision number otherwise; onProgressRange sets it back to zero.
   */
  private long revision;
  /**
   * Null until onRevisionSynced. While it is null, the headings and the success summary use the
   * Git-to-Subversion wording, but the per-commit handlers take the Subversion-to-Git branch.
   */
  private SyncDirection direction;

  /**
   * Filled by onBackupCreated and read only by reportRebuilt.
   */
  private final List<FileBackup> backups;
  private Date eapExpiryDate;
  private Date evaluationExpiryDate;
  /**
   * License violations gathered across onLicenseViolations calls; if there are any, they take the
   * place of the expiry notices in onFinish.
   */
  private final List<LicenseViolation> registrations;
  /**
   * binariesInstalled and errorsReported together tell whether a status line has already followed
   * the mapping block, which decides whether a blank line goes before the next one.
   */
  private boolean binariesInstalled;
  private boolean errorsReported;
  private boolean mappingFound;
  /**
   * Only onFlag sets this and reset leaves it alone. It starts false, so no rollback message
   * appears unless onFlag(true) came first.
   */
  private boolean rollbackEnabled;
  /**
   * Denominator of the progress percentage, taken from the last onProgressRange.
   */
  private long totalRevisions;

  public InstallReporter(@NotNull ReportMessages reporter, @NotNull ExtraOptions options) {
    this.reporter = reporter;
    this.options = options;
    RepositoryLayout workingCopy;
    try {
      workingCopy = RepositoryLayout.open(options.getRepositoryPath());
    } catch (TranslatorException e) {
      // fall back to a plain layout rooted at the given directory
      workingCopy = RepositoryLayout.forDirectory(options.getRepositoryPath().getAbsoluteFile());
    }
    this.workingCopy = workingCopy;
    this.delegate = new ConfigureProgressListener(reporter, options, false);
    this.backups = new ArrayList<FileBackup>();
    this.registrations = new ArrayList<LicenseViolation>();
    // The lists are created before reset, which clears them; reset is private and this is its only
    // caller.
    reset();
  }

  private void reset() {
    this.startTime = -1;
    this.commitCount = 0;
    this.revision = 0;
    this.totalRevisions = 0;
    this.direction = null;
    this.backups.clear();
    this.eapExpiryDate = null;
    this.evaluationExpiryDate = null;
    this.binariesInstalled = false;
    this.errorsReported = false;
    this.mappingFound = false;

    backups.clear();
    registrations.clear();
  }

  @Override
  public void onStart() {
    this.startTime = System.currentTimeMillis();

    reporter.printVersion();
  }

  @Override
  public void onAttach(HooksInstaller installer) {
    reporter.printNewline();
    reporter.printLine("Repository registered in shared daemon at '%s'", installer.getPath());
  }

  @Override
  public void onDetach(HooksInstaller installer) {
    reporter.printNewline();
    reporter.printLine("Repository unregistered from shared daemon at '%s'", installer.getPath());
  }

  @Override
  public void onFlag(boolean rollbackEnabled) {
    this.rollbackEnabled = rollbackEnabled;
  }

  @Override
  public void onOpen() {
  }

  @Override
  public void onService(ServiceType serviceType) {
  }

  @Override
  public void onRepository(boolean hooksLayoutIsModified, String shellScript, String batchScript, String psScript, String username) {
    // The hook script names and the user name go to the delegate's owner-mismatch report
    // unchanged.
    delegate.onOwnerMismatch(hooksLayoutIsModified, shellScript, batchScript, psScript, username);
  }

  @Override
  public void onComplete() {
    delegate.onDetectingPaths();
  }

  @Override
  public void onLocations(List<PlannedLocation> list) {
    delegate.onMappingConfigured(list);
    // Marks the mapping as already shown, so onLocationConfigured skips its extra blank line.
    mappingFound = true;
  }

  @Override
  public void onTargetStarted(File file) {
  }

  @Override
  public void onTargetFinished(File file) {
  }

  @Override
  public void onSettings(@NotNull SvnGitSettings settings) {
    // Prints one path line per configured repository, then a closing blank line that later status
    // lines rely on.
    final Set<LocationOptions> locations = settings.getRepositories();
    reporter.printNewline();
    reporter.printLine("Subversion to Git mapping has been found:");
    for (LocationOptions location : locations) {
      final File gitRepositoryRoot = location.getGitRepositoryRoot();
      final String translationRoot = location.getTranslationRoot();
      reporter.printPathMessage(gitRepositoryRoot, translationRoot);
    }
    reporter.printNewline();
    mappingFound = true;
  }

  @Override
  public void onVersion(Version version) {
    // Only the first status line after the mapping block gets a blank line before it; once either
    // flag is set, later lines follow one another directly.
    if (!binariesInstalled && !errorsReported) {
      reporter.printNewline();
    }
    reporter.printLine("%s binaries have been installed (version %s#%s).",
            version.getReadableName(),
            version.getBuildVersion(),
            version.getBuildNumber()
    );
    binariesInstalled = true;
  }

  @Override
  public void onVersionOutdated(Version from, Version to) {
    if (!binariesInstalled && !errorsReported) {
      reporter.printNewline();
    }
    reporter.printLine("%s binaries have been upgraded from %s#%s to %s#%s.",
            to.getReadableName(),
            from.getBuildVersion(),
            from.getBuildNumber(),
            to.getBuildVersion(),
            to.getBuildNumber()
    );
    binariesInstalled = true;
  }

  @Override
  public void onError(@Nullable ErrorReport error) {
    reportInterruption(error, "installation");
  }

  public void reportInterruption(@Nullable ErrorReport error, String operation) {
    if (!binariesInstalled && !errorsReported) {
      reporter.printNewline();
    }
    // A non-null warning report means the earlier operation is being continued. Null or a
    // non-warning report prints the cleared-errors line, as onError(null) does.
    if (error != null && error.isWarning()) {
      reporter.printLine("Continuing after an interrupted %s.", operation);
    } else {
      reporter.printLine("Information on previously encountered errors is cleared.");
    }
    errorsReported = true;
  }

  @Override
  public void onRevisionSynced(@NotNull SvnGitSettings settings, SyncDirection direction, long toRevision) {
    // The direction is stored for the later handlers, and the commit count restarts on each call.
    this.direction = direction;
    this.commitCount = 0;

    // These lines go only to the log; the console headings come from onLocationConfigured.
    if (direction == SyncDirection.GIT_TO_SVN) {
      Logger2.getInstance().logMessage("Translating Git commits to Subversion revisions...");
      Logger2.getInstance().logFormatted("Into: '%s'", workingCopy.getRoot());
    } else {
      Logger2.getInstance().logMessage("Translating Subversion revisions to Git commits...");
      Logger2.getInstance().logFormatted("Subversion revisions: %s.", toRevision);
    }
  }

  @Override
  @SneakyThrows
  public void onLocationConfigured(@NotNull SvnGitSettings settings, @NotNull LocationOptions mappingData, @NotNull RepositoryKey gitDirectory) {
    // After binaries or errors were printed, a separating blank line is always added. Otherwise
    // one is added only if no mapping block was printed, because onSettings already ends with
    // a blank line.
    if (!binariesInstalled && !errorsReported) {
      if (!mappingFound) {
        reporter.printNewline();
      }
    } else {
      reporter.printNewline();
    }

    // With exactly one repository only a plain heading is printed. With several, each location
    // gets a Processing line, an indented heading and a log line naming source and target.
    final boolean simple = settings.getRepositories().size() == 1;
    try {
      if (!simple) {

        final String translationRoot = mappingData.getTranslationRoot();
        final String branchPath = ReportMessages.formatPath(translationRoot);
        reporter.printLine("Processing '%s'", branchPath);
        final RepositoryLocation svnRoot = SvnRepositoryInitializer.createLocation(settings, workingCopy.getRoot());

        final RepositoryLocation resolved;
        // Both '.' and '/' stand for the Subversion root itself, so the root is used without
        // resolving.
        if (".".equals(translationRoot) || "/".equals(translationRoot)) {
          resolved = svnRoot;
        } else {
          resolved = svnRoot.resolve(translationRoot, false);
        }
        final File gitDirectoryPath = gitDirectory.asPath().getDirectory();
        Logger2.getInstance().logFormatted("Translating '%s' to '%s'.", resolved, gitDirectoryPath);

        logTranslationStarted();
      } else {
        logTranslationProgress();
        Logger2.getInstance().logFormatted("Translating '%s'.", workingCopy.getRoot());
      }
    } catch (PatternException e) {
      throw TranslatorException.wrap(e);
    }
  }

  private void logTranslationStarted() {
    logTranslation(true);
  }

  private void logTranslationProgress() {
    logTranslation(false);
  }

  /**
   * The heading follows the stored direction: any value other than SVN_TO_GIT, null included, gets
   * the Git-to-Subversion text. indent selects the indented form used under a Processing line.
   */
  private void logTranslation(boolean indent) {
    final String message;
    if (direction == SyncDirection.SVN_TO_GIT) {
      message = "Translating Subversion revisions to Git commits...";
    } else {
      message = "Translating Git commits to Subversion revisions...";
    }
    if (indent) {
      reporter.printIndentedLineText(message);
    } else {
      reporter.printLine(message);
    }
  }

  @Override
  public void startTranslation(@NotNull TranslationStart info) {
  }

  @Override
  public void onProgressRange(@NotNull RevisionProgress info) {
    // Only the upper bound of the range is kept and the counter restarts at zero, so percentages
    // are taken against toRevision alone.
    revision = 0;
    totalRevisions = info.getToRevision();
  }

  @Override
  public void onTranslation(@NotNull TranslationMarker marker) {
    // Example in this branch: with totalRevisions 4, the third marker sets revision 3 and
    // percentOf receives 3 and 4. If that marker's revision is -1, it is labelled r3.
    if (direction == SyncDirection.GIT_TO_SVN) {
      commitCount++;
      revision++;

      final String gitHash = ObjectId.toString(CommitId.toObjectId(marker.getCommitId()));
      long revisionNumber = marker.getRevision();
      // commits without a known revision are shown with their running count
      if (revisionNumber < 0) {
        revisionNumber = commitCount;
      }
      final int percent = reporter.percentOf(revision, totalRevisions);
      final String bar = reporter.progressBar(percent);
      reporter.printProgress("%s => r%s  |  %s%%  %s", gitHash, revisionNumber, percent, bar);
    } else {
      final long rev = marker.getRevision();
      // Here revision is the marker's own number, clamped to 0 when it is not positive, and
      // commitCount keeps the largest seen. Markers r5 then r3 leave revision 3 and commitCount 5.
      revision = rev > 0 ? rev : 0;
      commitCount = Math.max(commitCount, revision);
      final String gitHash = ObjectId.toString(CommitId.toObjectId(marker.getCommitId()));
      final int percent = reporter.percentOf(revision, totalRevisions);
      final String bar = reporter.progressBar(percent);
      reporter.printProgress("r%s => %s  |  %s%%  %s", revision, gitHash, percent, bar);
    }
  }

  @Override
  public void onSkipCommit(@NotNull SkippedCommit info) {
  }

  @Override
  public void startConflictResolution(@NotNull UnsyncedCommitsStart event) {
  }

  @Override
  public void doneConflictResolution(@NotNull UnsyncedCommitsDone event) {
  }

  @Override
  public void doneTranslation(@NotNull TranslationDone event) {
  }

  @Override
  public void syncDone(@NotNull SyncDone event) {
    // printProgress(null) runs first, as in reportFailure and reportInterrupted; unsynced commits
    // are listed only when the event has any.
    reporter.printProgress(null);

    if (!event.getCommits().isEmpty()) {
      reporter.printUnsyncedCommits(event.getCommits());
    }
  }

  @Override
  public void failedTranslation(TranslationDone event, Throwable e) {

  }

  /**
   * Same counting and progress output as onTranslation, but the commit id and revision are read
   * from the mapping target instead of a marker.
   */
  public void onCommitTranslated(@NotNull MappingEvent mapping) {
    if (direction == SyncDirection.GIT_TO_SVN) {
      commitCount++;
      revision++;

      final String gitHash = ObjectId.toString(CommitId.toObjectId(mapping.getTarget().getCommitId()));
      long revisionNumber = mapping.getTarget().getRevision();
      if (revisionNumber < 0) {
        revisionNumber = commitCount;
      }
      final int percent = reporter.percentOf(revision, totalRevisions);
      final String bar = reporter.progressBar(percent);
      reporter.printProgress("%s => r%s  |  %s%%  %s", gitHash, revisionNumber, percent, bar);
    } else {
      final long rev = mapping.getTarget().getRevision();
      revision = rev > 0 ? rev : 0;
      commitCount = Math.max(commitCount, revision);
      final String gitHash = ObjectId.toString(CommitId.toObjectId(mapping.getTarget().getCommitId()));
      final int percent = reporter.percentOf(revision, totalRevisions);
      final String bar = reporter.progressBar(percent);
      reporter.printProgress("r%s => %s  |  %s%%  %s", revision, gitHash, percent, bar);
    }
  }

  public void onFinished(@NotNull TranslationResult result) {
  }

  @Override
  public void onEnd() {
  }

  @Override
  public void onBackupCreated(FileBackup backup) {
    // Kept for the rebuild summary; onBackupRemoved does not take entries out of this list.
    backups.add(backup);
  }

  @Override
  public void onRevision(long revision, SvnGitSettings settings) {
    reportSuccess("installation", revision);
  }

  void reportSuccess(String operationName, long revision) {
    // Whole seconds by integer division, so 2999 ms shows as 2.
    final long duration = (System.currentTimeMillis() - startTime) / 1000;

    reporter.printNewline();

    // A non-positive revision is shown as 0.
    final long rev = revision > 0 ? revision : 0;

    // Subversion-to-Git runs report the revision passed in; every other direction, null included,
    // reports commitCount.
    if (direction == SyncDirection.SVN_TO_GIT) {
      reporter.printIndentedLineText("Subversion revisions translated: %s.", rev);
    } else {
      reporter.printIndentedLineText("Git commits translated: %s.", commitCount);
    }
    reporter.printIndentedLineText("Total time: %s seconds.", duration);
    // The rebuild summary is added only for --rebuild, and it prints nothing when no backup was
    // recorded.
    if (options.isRebuild()) {
      reportRebuilt();
    }
    reporter.printNewline();
    reporter.printLine("%s SUCCESSFUL", operationName.toUpperCase());
  }

  private void reportRebuilt() {
    if (backups.isEmpty()) return;

    // One backup gets singular wording and only its copy path; several backups list each original
    // with its copy. Null entries are skipped in both cases.
    if (backups.size() == 1) {
      final FileBackup backup = backups.get(0);
      reporter.printNewline();
      reporter.printLine("Git repository has been rebuilt.");
      if (backup != null) {
        reporter.printLine("Original Git repository copied to '%s'", backup.getBackup());
      }
    } else {
      reporter.printNewline();
      reporter.printLine("Git repositories have been rebuilt.");
      for (FileBackup backup : backups) {
        if (backup != null) {
          reporter.printLine("Original Git repository '%s'", backup.getOriginal());
          reporter.printIndentedLineText("copied to '%s'", backup.getBackup());
        }
      }
    }
  }

  @Override
  public void onBackupRemoved(FileBackup backup) {
    reporter.printLine("Restoring git repository at '%s' from backup at '%s'.",
            backup.getOriginal(),
            backup.getBackup());
  }

  @Override
  public void onTargetSkipped(File target) {
    reporter.printNewline();
    reporter.printLine("WARNING: Subversion repository at '%s' is not empty.\n" +
            "WARNING: It is only possible to import Git repository into an empty Subversion repository.\n" +
            "WARNING: Commits will not be imported from '%s'.", workingCopy.getRoot(), target);
  }

  @Override
  public void onTargetFailed(@NotNull File path) {
    reporter.printNewline();
    reporter.printLine("WARNING: Failed to delete file '%s';", path.getAbsolutePath());
    reporter.printLine("WARNING: Please delete this file manually to enable access to repositories.");
  }

  @Override
  public void onRegistrationKey(License context, Date evaluationExpiryDate, Date eapExpiryDate) {
    this.evaluationExpiryDate = evaluationExpiryDate;
    this.eapExpiryDate = eapExpiryDate;
  }

  @Override
  public void onLicenseViolations(List<LicenseViolation> registrations) {
    // Adds to earlier violations instead of replacing them.
    this.registrations.addAll(registrations);
  }

  @Override
  public void onFinish() {
    reportExpiry();
  }

  /**
   * At most one notice is printed: violations first, then the EAP expiry for an EAP build, then
   * the evaluation expiry. A non-EAP build that has only an EAP date prints nothing.
   */
  private void reportExpiry() {
    if (!registrations.isEmpty()) {
      reportRegistration();
      return;
    }
    if (Version.getInstance().isEap() && eapExpiryDate != null) {
      reportEapExpiry();
      return;
    }
    if (evaluationExpiryDate != null) {
      reportEvaluation(evaluationExpiryDate);
    }
  }

  private void reportRegistration() {
    reporter.printNewline();
    reporter.printYellowLine("WARNING: Important information on %s registration:", Version.getInstance().getReadableName());
    for (LicenseViolation registration : registrations) {
      reporter.printLine(registration.getMessage());
    }
  }

  private void reportEapExpiry() {
    reporter.printNewline();
    // Locale.US keeps the month name in English whatever the default locale is.
    reporter.printYellowLine("This EAP build expires on %s.", new SimpleDateFormat(DATE_PATTERN, Locale.US).format(eapExpiryDate));
  }

  private void reportEvaluation(@NotNull Date expiryDate) {
    reporter.printNewline();
    final String expiryDatePretty = new SimpleDateFormat(DATE_PATTERN, Locale.US).format(expiryDate);
    // When LicenseChecker does not report the date as expired, the days left are shown: a count of
    // 1 gives "day" and any other count gives "days".
    if (!LicenseChecker.isExpired(expiryDate)) {
      final int remainedDays = LicenseChecker.daysUntil(expiryDate);
      reporter.printYellowLine("You are using %s in evaluation mode.\nYour evaluation period expires on %s (in %s day%s).\n",
              Version.getInstance().getReadableName(), expiryDatePretty, remainedDays, remainedDays == 1 ? "" : "s");
    } else {
      reporter.printErrorLine("You are using %s in evaluation mode.\nYour evaluation period has expired on %s.\n",
              Version.getInstance().getReadableName(), expiryDatePretty);
    }
    // Printed after both the remaining-time message and the expired message.
    reporter.printLine("Extend your trial or purchase a license key at https://%1$s/pricing", Version.getInstance().getHost());
  }

  @Override
  public void onReset() {
    reportInterrupted("installation");
  }

  void reportInterrupted(@NotNull String commandName) {
    // The banner goes to the error stream after printProgress(null) and two empty lines.
    reporter.printProgress(null);

    reporter.printErrLine("");
    reporter.printErrLine("");

    reporter.printRedLine(commandName.toUpperCase() + " INTERRUPTED");

    reporter.printErrLine("");
    reporter.printErrLine("You may continue %s later by running a command:", commandName);
    // The suggested command is the script name, this command's name and the quoted repository
    // path.
    reporter.printIndentedLine(Version.getInstance().getScriptName()
            + " "
            + options.getCommandName()
            + " "
            + ReportMessages.quoteArgument(options.getRepositoryPath().getPath()));
  }

  @Override
  public void onClose() {
    reportFailure("installation");
  }

  void reportFailure(String command) {
    reporter.printProgress(null);
    reporter.printNewline();
    reporter.printErrorLine(command.toUpperCase() + " FAILED");
    reporter.printNewline();
  }

  @Override
  public void onCancel() {
    // Prints the rollback notice only if onFlag(true) was received; InstallProcess calls this
    // after a successful undo.
    if (rollbackEnabled) {
      reporter.printLine("All changes made to your Subversion repository have been rolled back.");
      reporter.printNewline();
    }
  }

  @Override
  public void onBackupStarted(FileBackup backup) {
  }

  @Override
  public void onBackupFinished(FileBackup backup) {
  }
}
