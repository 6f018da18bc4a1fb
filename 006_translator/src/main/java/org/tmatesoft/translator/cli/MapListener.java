package org.tmatesoft.translator.cli;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the results of the map job: for each repository, where an SVN location or path maps in
 * Git, where a Git ref and path map in SVN, how an author maps, or why a repository was skipped.
 */
public interface MapListener {

    /**
     * MapWriter opens its JSON array here and closes it in stopMap, so a caller must pair the two
     * calls.
     */
    void startMap();

    void onSvnToGitMappedPath(@NotNull File gitRepositoryPath,
                              @NotNull RepositoryLocation svnLocationRawUrl,
                              @NotNull RepositoryLocation svnUrl,
                              @NotNull String svnPath,
                              @NotNull Ref2 ref,
                              @NotNull String gitPath);

    /**
     * Carries the same values as onSvnToGitMappedPath, but with the Git ref and path first; shared
     * handling must keep the two parameter orders apart.
     */
    void onGitToSvnMappedPath(@NotNull File gitRepositoryPath,
                              @NotNull Ref2 ref,
                              @NotNull String gitPath,
                              @NotNull RepositoryLocation svnLocationRawUrl,
                              @NotNull RepositoryLocation svnUrl,
                              @NotNull String svnPath);

    void onMappedAuthor(@NotNull File gitRepositoryPath, @NotNull String svnUsername, @NotNull String gitUsername);

    /**
     * An error concerns one repository only; MapWriter writes it to the error stream as a skip,
     * and it adds nothing to the mapping output.
     */
    void onError(@NotNull File gitRepositoryPath, @NotNull Throwable t);

    void stopMap();

    /**
     * Ignores every map event.
     */
    MapListener EMPTY = new MapListener() {
        @Override
        public void startMap() {
        }

        @Override
        public void onSvnToGitMappedPath(@NotNull File gitRepositoryPath, @NotNull RepositoryLocation svnLocationRawUrl, @NotNull RepositoryLocation svnUrl,
                                         @NotNull String svnPath, @NotNull Ref2 ref, @NotNull String gitPath) {
        }

        @Override
        public void onGitToSvnMappedPath(@NotNull File gitRepositoryPath, @NotNull Ref2 ref, @NotNull String gitPath,
                                         @NotNull RepositoryLocation svnLocationRawUrl, @NotNull RepositoryLocation svnUrl, @NotNull String svnPath) {
        }

        @Override
        public void onMappedAuthor(@NotNull File gitRepositoryPath, @NotNull String svnUsername, @NotNull String gitUsername) {
        }

        @Override
        public void onError(@NotNull File gitRepositoryPath, @NotNull Throwable t) {
        }

        @Override
        public void stopMap() {
        }
    };
}
