package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.sync.DoneSyncing;
import org.tmatesoft.translator.sync.DoneUnsyncedCommits;
import org.tmatesoft.translator.sync.RevisionProgress;
import org.tmatesoft.translator.sync.SkippedCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TranslationRecord;
import org.tmatesoft.translator.sync.TryingToSync;
import org.tmatesoft.translator.sync.TryingUnsyncedCommits;
import org.tmatesoft.translator.util.ErrorReport;

/**
 * Told the steps of an install or import run: the configure steps it inherits, the mapping found,
 * the start of translation and each translation event, backups, the registration, and the
 * outcome. NoOpEventListener ignores them, DelegatingEventListener forwards them. It takes the
 * translation events as a SyncListener does, so a sync can report to it directly.
 */
public interface Listener extends SyncCallback, org.tmatesoft.translator.sync.SyncListener {

    /**
     * Listener that ignores every step.
     */
    Listener DEFAULT = new NoOpEventListener();

    void onStart();

    /**
     * Receives the flag passed to setSvnRepository: true when the run works on a Subversion
     * repository whose changes a rollback undoes.
     */
    void setRolledBack(boolean rolledBack);

    void printMapping(RepositoryConfig gitLocation);

    /**
     * Here the config comes first and the revision last. reportSuccess takes the revision first.
     */
    void onTranslationStart(RepositoryConfig gitLocation, SyncDirection direction, long lastTranslatedRevision);

    void reportInterruption(ErrorReport errorReport);

    void translateRef(RepositoryConfig gitLocation, LocationOptions locationOptions, File refsFolder);

    void handle(TryingToSync tryingToSync);

    void handle(RevisionProgress revisionProgress);

    void handle(TranslationRecord translationRecord);

    void handle(SkippedCommit skippedCommit);

    void handle(TryingUnsyncedCommits tryingUnsyncedCommits);

    void handle(DoneUnsyncedCommits doneUnsyncedCommits);

    void handle(DoneSyncing doneSyncing);

    void handle(SyncCompleted syncCompleted);

    /**
     * The run ended with this error. doneSyncing is the same kind of event that
     * handle(DoneSyncing) gets on success.
     */
    void handleError(DoneSyncing doneSyncing, Throwable throwable);

    void onPause();

    void addBackup(FileBackup fileBackup);

    /**
     * Here the revision comes before the config, which is the reverse of onTranslationStart.
     */
    void reportSuccess(long lastTranslatedRevision, RepositoryConfig command);

    void onRestoring(FileBackup fileBackup);

    void warnRepositoryNotEmpty(File repositoryLocation);

    void warnDeleteFailed(File file);

    void setBuildDates(License licenseInfo, Date buildDate, Date currentDate);

    /**
     * The list is raw, and registrationFailed passes its messages through unchanged.
     */
    void addRegistrationMessages(List messages);

    void onComplete();

    void onInterrupted();

    void onFailed();

    // The names under which the installers report the same steps.

    default void reportDirection(RepositoryConfig config, SyncDirection direction, long revision) {
        // Each default below only forwards to an abstract step. An implementation overrides the
        // abstract step, which then receives both names. Overriding a default instead cuts it off
        // from that step.
        onTranslationStart(config, direction, revision);
    }

    default void reportLocation(RepositoryConfig config, LocationOptions location, File gitDirectory) {
        translateRef(config, location, gitDirectory);
    }

    /**
     * The location reported last is translated.
     */
    default void flush() {
        // Called under either name, an implementation sees only onPause.
        onPause();
    }

    default void reportRevision(long revision, RepositoryConfig config) {
        reportSuccess(revision, config);
    }

    /**
     * Whether the run works on a Subversion repository, whose changes a rollback undoes.
     */
    default void setSvnRepository(boolean svnRepository) {
        // The flag passes through unchanged, so true means a rollback undoes the changes.
        setRolledBack(svnRepository);
    }

    default void setRepositoryConfig(RepositoryConfig config) {
        printMapping(config);
    }

    default void removeBackup(FileBackup backup) {
        // A removed backup reaches implementations as onRestoring.
        onRestoring(backup);
    }

    default void errorReportRemoved(ErrorReport report) {
        // A removed error report reaches implementations as reportInterruption.
        reportInterruption(report);
    }

    default void errorReportNotDeleted(File reportFile) {
        // A report file that could not be deleted is reported as a failed delete of that file.
        warnDeleteFailed(reportFile);
    }

    default void licenseRegistered(License license, Date buildDate, Date currentDate) {
        setBuildDates(license, buildDate, currentDate);
    }

    default void registrationFailed(List messages) {
        addRegistrationMessages(messages);
    }
}
