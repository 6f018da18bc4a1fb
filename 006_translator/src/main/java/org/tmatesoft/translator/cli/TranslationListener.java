package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.license.License;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.message.SyncListener;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.PlannedLocation;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.util.ErrorReport;

/**
 * What an install or import reports, step by step, to the console (InstallReporter) or to nobody
 * (DEFAULT). ExtendedTranslationListener adds the shared-daemon and binaries events. The configure
 * steps an install shares with the configure command report through the ConfigureListener names,
 * which this listener takes under its own names (defaults below).
 */
public interface TranslationListener extends ConfigureListener, SyncListener {

    TranslationListener DEFAULT = new NoOpTranslationListener();

    void onStart();

    void onFlag(boolean tracked);

    void onOpen();

    void onService(ServiceType service);

    void onRepository(boolean root, String repositoryId, String repositoryUuid, String repositoryPath, String tailUuid);

    void onComplete();

    void onLocations(List<PlannedLocation> location);

    void onTargetStarted(File target);

    void onTargetFinished(File target);

    void onSettings(@NotNull SvnGitSettings settings);

    void onRevisionSynced(SvnGitSettings settings, SyncDirection direction, long revision);

    void onError(ErrorReport report);

    void onLocationConfigured(@NotNull SvnGitSettings settings, @NotNull LocationOptions location, @NotNull RepositoryKey target);

    void onEnd();

    void onBackupCreated(FileBackup file);

    void onRevision(long svnRevision, SvnGitSettings settings);

    void onBackupRemoved(FileBackup file);

    void onTargetSkipped(File target);

    void onTargetFailed(@NotNull File target);

    void onRegistrationKey(License info, Date start, Date end);

    void onLicenseViolations(List<LicenseViolation> violations);

    void onFinish();

    void onReset();

    void onClose();

    void onCancel();

    void onBackupStarted(FileBackup file);

    void onBackupFinished(FileBackup file);

    @Override
    default void onServiceDetected(ServiceType serviceType) {
        // Each default below forwards to one listener method; an implementation that overrides a
        // default as well stops that forward.
        onService(serviceType);
    }

    @Override
    default void onOwnerMismatch(boolean isConfigOption, String userName, String userGroup, String ownerUserName, String ownerGroup) {
        // The values pass through by position: isConfigOption arrives as root, and the user name,
        // user group, owner name and owner group arrive as the four strings, in that order.
        onRepository(isConfigOption, userName, userGroup, ownerUserName, ownerGroup);
    }

    @Override
    default void onDetectingPaths() {
        onComplete();
    }

    @Override
    default void onMappingConfigured(List<PlannedLocation> mappings) {
        onLocations(mappings);
    }

    @Override
    default void onSuccess(@NotNull File gitDir) {
        // A Git directory's success arrives as onTargetStarted and its failure as
        // onTargetFinished. Through these defaults, implementations tell them apart only by the
        // method called.
        onTargetStarted(gitDir);
    }

    @Override
    default void onFailure(File path) {
        onTargetFinished(path);
    }

    @Override
    default void onRollback() {
        // A rollback reports as onCancel.
        onCancel();
    }

    @Override
    default void onConfigFileBackedUp(FileBackup configFileBackup) {
        // The config file backup arrives as onBackupStarted and the authors file backup as
        // onBackupFinished. Only the method called tells which file was backed up.
        onBackupStarted(configFileBackup);
    }

    @Override
    default void onAuthorsFileBackedUp(FileBackup authorsFileBackup) {
        onBackupFinished(authorsFileBackup);
    }
}
