package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.license.CommitterRegistry;

/**
 * Progress of a committer count over the mirrors of a repository (CommitterCheck): how many
 * repositories are counted, each counted commit, and the committers found.
 */
public interface ReportScope {

    /**
     * Reports nothing.
     */
    ReportScope DEFAULT = new ReportScope() {
        @Override
        public void detectingCommitters(int repositoryCount) {
        }

        @Override
        public void reportProgress(int percent, CommitId commit, RepositoryKey repository) {
        }

        @Override
        public void printCommitters(@NotNull CommitterRegistry committers) {
        }
    };

    /**
     * repositoryCount is the number of repositories the count will cover.
     */
    void detectingCommitters(int repositoryCount);

    /**
     * percent tells how far the count has come; commit and repository name the one just counted.
     */
    void reportProgress(int percent, CommitId commit, RepositoryKey repository);

    /**
     * Gets the committers the count found.
     */
    void printCommitters(@NotNull CommitterRegistry committers);
}
