package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.LicenseInfo;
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
 * outcome. NoOpEventListener ignores them, DelegatingEventListener forwards them.
 */
public interface Listener extends SyncCallback {

    /**
     * Listener that ignores every step.
     */
    Listener DEFAULT = new NoOpEventListener();

    void start2();

    void setRolledBack(boolean rolledBack);

    void printMapping(RepositoryConfig gitLocation);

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

    void handleError(DoneSyncing doneSyncing, Throwable throwable);

    void onPause();

    void addBackup(FileBackup fileBackup);

    void reportSuccess(long lastTranslatedRevision, RepositoryConfig command);

    void onRestoring(FileBackup fileBackup);

    void warnRepositoryNotEmpty(File repositoryLocation);

    void warnDeleteFailed(File file);

    void setBuildDates(LicenseInfo licenseInfo, Date buildDate, Date currentDate);

    void addRegistrationMessages(List messages);

    void onComplete();

    void onInterrupted();

    void onFailed();
}
