package org.tmatesoft.translator.cli;

import java.io.File;

import org.tmatesoft.translator.hook2.VerificationProblem;

/**
 * Receives the progress of verifying a mirror: the repository, the revision range of each
 * location, the progress, every Subversion revision missing in Git, and the outcome.
 */
public interface ServerSettings {

    /**
     * Ignores every notification.
     */
    ServerSettings DEFAULT = new ServerSettings() {
        // DEFAULT keeps no state, so one shared instance serves every caller.
        @Override
        public void start(File repositoryLocation) {
        }

        @Override
        public void verifying(File repositoryLocation, long currentRevision, long latestRevision) {
        }

        @Override
        public void progress(int percent, long revision) {
        }

        @Override
        public void missingRevision(VerificationProblem missingRevision) {
        }

        @Override
        public void complete(File inputLocation, File outputLocation) {
        }

        @Override
        public void summarize(File repositoryLocation) {
        }
    };

    void start(File repositoryLocation);

    void verifying(File repositoryLocation, long currentRevision, long latestRevision);

    void progress(int percent, long revision);

    /**
     * Called once for each missing revision, so a mirror with many gaps produces many calls.
     */
    void missingRevision(VerificationProblem missingRevision);

    /**
     * Unlike the other methods, this one receives two locations: the input and the output.
     */
    void complete(File inputLocation, File outputLocation);

    void summarize(File repositoryLocation);
}
