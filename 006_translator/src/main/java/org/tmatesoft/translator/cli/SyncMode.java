package org.tmatesoft.translator.cli;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.hook2.LicenseSource;
import org.tmatesoft.translator.hook2.ReportScope;
import org.tmatesoft.translator.license.CommitterRegistry;
import org.tmatesoft.translator.license.License;

/**
 * Listener of a registration (RegistrationTask): its start and end, the committer count the
 * licence check makes, the GitLab access it asks for, the registered key and a failure.
 */
public interface SyncMode extends ReportScope, LicenseSource {

    /**
     * Reports nothing and knows no GitLab access.
     */
    SyncMode DEFAULT = new SyncMode() {
        @Override
        public void begin() {
        }

        @Override
        public void detectingCommitters(int repositoryCount) {
        }

        // Progress and committer reports are dropped, so a registration through DEFAULT shows
        // nothing while it counts committers.
        @Override
        public void reportProgress(int percent, CommitId commit, RepositoryKey repository) {
        }

        @Override
        public void printCommitters(@NotNull CommitterRegistry committers) {
        }

        // A null token, together with port -1 below, stands for an unknown GitLab access; -1 is
        // not a usable port.
        @Override
        public String getGitlabToken() {
            return null;
        }

        @Override
        public int getGitlabPort() {
            return -1;
        }

        @Override
        public void printRegistration(@NotNull License key, int committersLimit, int totalRepositoryCount, int registeredRepositoryCount) {
        }

        @Override
        public void end() {
        }

        @Override
        public void registrationFailed() {
        }
    };

    void begin();

    /**
     * The key registered; committersLimit is the limit given on the command line (-1: none),
     * totalRepositoryCount the repositories the key allows (negative: not limited),
     * registeredRepositoryCount the repositories registered with it.
     */
    void printRegistration(@NotNull License key, int committersLimit, int totalRepositoryCount, int registeredRepositoryCount);

    void end();

    void registrationFailed();
}
