package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.shareddaemon.SharedDaemonRepository;

/**
 * Told what uninstall removed: the translation of each Git repository, the hooks of the
 * Subversion repository and the registration with a shared daemon.
 */
public interface HookReportListener {

    /**
     * Listener that ignores every report.
     */
    HookReportListener DEFAULT = new HookReportListener() {
        public void begin() {
        }

        public void end() {
        }

        public void repositoryRemoved(File gitDirectory) {
        }

        public void repositoryAlreadyRemoved(File gitDirectory) {
        }

        public void subversionRemoved() {
        }

        public void subversionAlreadyRemoved() {
        }

        public void onRepository(SharedDaemonRepository repository) {
        }
    };

    /**
     * Called before any report. HookRemovalReport prints the product version here.
     */
    void begin();

    /**
     * Called after all reports. HookRemovalReport prints the collected Git repositories only here,
     * so a caller that skips end() shows none of them.
     */
    void end();

    /**
     * Translation was removed from the Git repository.
     */
    void repositoryRemoved(File gitDirectory);

    /**
     * The Git repository held no translation any more.
     */
    void repositoryAlreadyRemoved(File gitDirectory);

    /**
     * Translation was removed from the Subversion repository.
     */
    void subversionRemoved();

    /**
     * The Subversion repository held no translation any more.
     */
    void subversionAlreadyRemoved();

    /**
     * The repository is registered with the shared daemon kept in this directory.
     */
    void onRepository(SharedDaemonRepository repository);
}
