package org.tmatesoft.translator.cli;

import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.sync2.HooksInstaller;

/**
 * Receives what an uninstall removed: the Git repositories whose hooks or files were removed (or
 * had been removed before), the Subversion side, and the shared daemon registration.
 */
public interface SyncOptions {

    /**
     * Ignores every notification.
     */
    SyncOptions DEFAULT = new SyncOptions() {
        // DEFAULT does not override onModified and onUnchanged; they still forward to its empty
        // methods.
        @Override
        public void begin() {
        }

        @Override
        public void end() {
        }

        @Override
        public void repositoryRemoved(RepositoryKey repositoryDirectory) {
        }

        @Override
        public void repositoryAlreadyRemoved(RepositoryKey repositoryDirectory) {
        }

        @Override
        public void finish() {
        }

        @Override
        public void noGitRepositories() {
        }

        @Override
        public void subversionRemoved() {
        }

        @Override
        public void subversionAlreadyRemoved() {
        }

        @Override
        public void noLongerSynced() {
        }

        @Override
        public void daemonUnregistered(HooksInstaller installer) {
        }
    };

    void begin();

    void end();

    void repositoryRemoved(RepositoryKey repositoryDirectory);

    void repositoryAlreadyRemoved(RepositoryKey repositoryDirectory);

    void finish();

    /**
     * The Git repositories were skipped because the configuration file is missing.
     */
    void noGitRepositories();

    void subversionRemoved();

    void subversionAlreadyRemoved();

    void noLongerSynced();

    void daemonUnregistered(HooksInstaller installer);

    // The names under which the Subversion-side uninstall reports the same outcome.

    default void onModified() {
        // An uninstall that changed the Subversion side reports as removed, and one that found
        // nothing to change reports as already removed. Overriding those two methods therefore
        // covers both sets of names.
        subversionRemoved();
    }

    default void onUnchanged() {
        subversionAlreadyRemoved();
    }
}
