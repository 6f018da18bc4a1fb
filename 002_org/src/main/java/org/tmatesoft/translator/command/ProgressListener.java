package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Collection;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.tmatesoft.translator.license.License;

/**
 * Told the steps of a registration: committer detection over the repositories sharing a license
 * (start, progress per commit, the committers found), the GitLab credentials it needs, and the
 * outcome. RegistrationReporter prints them.
 */
public interface ProgressListener {

    /**
     * Listener that ignores every step and gives no GitLab credentials.
     */
    ProgressListener NONE = new ProgressListener() {
        public void finishStep() {
        }

        public void startDetection(int repositoriesCount) {
        }

        public void onRepositoryProgress(int percentage, CommitId commit, File repository) {
        }

        public void listCommitters(Collection committers) {
        }

        // Null and -1 are the "none" values the interface names for the token and the port.
        public String getGitLabToken() {
            return null;
        }

        public int getGitLabPort() {
            return -1;
        }

        public void onProgress(License license, int repositoriesLimit, int repositoriesCount, int repositoriesEverUsed) {
        }

        public void onFinish() {
        }

        public void onRegistrationFailed() {
        }
    };

    /**
     * The same instance as NONE, so the two compare equal with ==.
     */
    ProgressListener DEFAULT = NONE;

    /**
     * Registration starts.
     */
    void finishStep();

    /**
     * Committer detection starts over this many repositories.
     */
    void startDetection(int repositoriesCount);

    /**
     * Detection reached this commit of this repository.
     */
    void onRepositoryProgress(int percentage, CommitId commit, File repository);

    /**
     * Detection is done: the committers found (AuthorEntry).
     */
    void listCommitters(Collection committers);

    /**
     * The GitLab token to register with, or null.
     */
    String getGitLabToken();

    /**
     * The GitLab port to register with, or -1.
     */
    int getGitLabPort();

    /**
     * Registration succeeded with this license.
     */
    void onProgress(License license, int repositoriesLimit, int repositoriesCount, int repositoriesEverUsed);

    void onFinish();

    void onRegistrationFailed();

    // The names under which the committer counting reports the same steps.

    default void onProgress(int repositoriesCount) {
        // The overloads differ only in parameter types. A single int selects this one, the start
        // of detection, and not the four-argument onProgress, which reports a successful
        // registration.
        startDetection(repositoriesCount);
    }

    default void onProgress(int percentage, CommitId commit, File repository) {
        // Same order of arguments as onRepositoryProgress, percentage first.
        onRepositoryProgress(percentage, commit, repository);
    }

    default void onProgress(Collection committers) {
        // The collection is raw and goes through unchanged, so its elements are AuthorEntry as
        // listCommitters says.
        listCommitters(committers);
    }
}
