package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.ServiceType;
import org.tmatesoft.translator.repository.PlannedLocation;

/**
 * Receives the progress of a configure step: what was detected, what mapping was configured and
 * how the step ended.
 */
public interface ConfigureListener {

    /**
     * Ignores every notification.
     */
    ConfigureListener NO_OP = new ConfigureListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onServiceDetected(@Nullable ServiceType serviceType) {
        }

        @Override
        public void onOwnerMismatch(boolean isConfigOption, String userName, String userGroup, String ownerUserName, String ownerGroup) {
        }

        @Override
        public void onDetectingPaths() {
        }

        @Override
        public void onMappingConfigured(List<PlannedLocation> mappings) {
        }

        @Override
        public void onSuccess(@NotNull File gitDir) {
        }

        @Override
        public void onFailure(File path) {
        }

        @Override
        public void onRollback() {
        }

        @Override
        public void onConfigFileBackedUp(FileBackup configFileBackup) {
        }

        @Override
        public void onAuthorsFileBackedUp(FileBackup authorsFileBackup) {
        }
    };

    void onStart();

    /**
     * serviceType may be null.
     */
    void onServiceDetected(@Nullable ServiceType serviceType);

    /**
     * The current user is not the owner of the repository; isConfigOption tells that the shared
     * repository option was switched on because of it.
     */
    void onOwnerMismatch(boolean isConfigOption, String userName, String userGroup, String ownerUserName, String ownerGroup);

    void onDetectingPaths();

    /**
     * The mappings are the locations the configure step planned.
     */
    void onMappingConfigured(List<PlannedLocation> mappings);

    /**
     * gitDir is never null on success.
     */
    void onSuccess(@NotNull File gitDir);

    void onFailure(File path);

    void onRollback();

    void onConfigFileBackedUp(FileBackup configFileBackup);

    void onAuthorsFileBackedUp(FileBackup authorsFileBackup);

    /**
     * The name the configure task reports an owner mismatch under.
     */
    default void reportOwnership(boolean isConfigOption, String userName, String userGroup, String ownerUserName, String ownerGroup) {
        // Forwards all five arguments unchanged and in the same order to onOwnerMismatch, so
        // implementations override onOwnerMismatch only.
        onOwnerMismatch(isConfigOption, userName, userGroup, ownerUserName, ownerGroup);
    }
}
