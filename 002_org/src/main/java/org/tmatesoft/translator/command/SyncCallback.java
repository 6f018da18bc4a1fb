package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.repository.ServiceType;

/**
 * Told the steps of a configure run: its start, the hosting service found, an owner mismatch,
 * path detection and the mapping it configured, success, failure and rollback, and the existing
 * files it renamed.
 */
public interface SyncCallback {

    /**
     * Callback that ignores every step.
     */
    SyncCallback NO_OP = new SyncCallback() {
        // Every method is empty, so a run reported to this callback shows nothing and keeps no
        // state.
        public void start() {
        }

        public void reportMessage(ServiceType service) {
        }

        public void reportError(boolean readOnly, String userName, String groupName, String owner, String ownerGroup) {
        }

        public void finish() {
        }

        public void addFiles(List mappings) {
        }

        public void addFile(File repository) {
        }

        public void removeFile(File repository) {
        }

        public void reset() {
        }

        public void addChange(FileBackup backup) {
        }

        public void removeChange(FileBackup backup) {
        }
    };

    /**
     * Marks the start of a configure run.
     */
    void start();

    /**
     * The Git repository is served by this hosting service (null when none was found).
     */
    void reportMessage(ServiceType service);

    /**
     * The shared option was set because the current user is not the repository owner (readOnly
     * false: it was left as it is).
     */
    void reportError(boolean readOnly, String userName, String groupName, String owner, String ownerGroup);

    /**
     * Detection of the paths to translate starts.
     */
    void finish();

    /**
     * Detection is done: one GitRepositoryInfo per Git repository configured.
     */
    void addFiles(List mappings);

    /**
     * Configuration of the repository succeeded.
     */
    void addFile(File repository);

    /**
     * Configuration of the repository failed.
     */
    void removeFile(File repository);

    /**
     * The original state is being restored after an error.
     */
    void reset();

    /**
     * An existing configuration file was renamed to make room for the new one.
     */
    void addChange(FileBackup backup);

    /**
     * An existing authors file was renamed to make room for the new one.
     */
    void removeChange(FileBackup backup);

    /**
     * Alias of addChange, the configuration file rename step. Implementations override addChange,
     * and both names then reach the same code.
     */
    default void add(FileBackup backup) {
        addChange(backup);
    }

    /**
     * Alias of reportMessage. service may be null when no hosting service was found.
     */
    default void add(ServiceType service) {
        reportMessage(service);
    }

    /**
     * Alias of removeChange, the authors file rename step.
     */
    default void remove(FileBackup backup) {
        removeChange(backup);
    }

    /**
     * Alias of reportError. The arguments are passed on in the same order.
     */
    default void logOwnership(boolean readOnly, String userName, String groupName, String owner, String ownerGroup) {
        reportError(readOnly, userName, groupName, owner, ownerGroup);
    }
}
