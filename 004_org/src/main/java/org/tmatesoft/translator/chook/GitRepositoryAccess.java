/*
 * Opens and inspects Git repositories identified by a RepositoryKey. It covers opening the JGit
 * repository, describing its workspace layout, building a command executor, locating its
 * directory, pruning, and adding files. FACTORY is a shared RepositoryProvider instance.
 */
package org.tmatesoft.translator.chook;

import java.io.File;
import java.util.Collection;

import com.miratra.svngitkit.core.cli.GitExecutor;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.SvnGitSettings;

public interface GitRepositoryAccess {

    RepositoryProvider FACTORY = new RepositoryProvider();

    @NotNull
    Repository openRepository(@NotNull RepositoryKey repositoryKey, boolean findGitDir);

    @NotNull
    WorkspaceLayout layoutFor(@NotNull RepositoryKey repositoryKey);

    /**
     * launchConfig may be null; the repository key may not.
     */
    @NotNull
    GitExecutor createContext(@NotNull RepositoryKey repository, @Nullable SvnGitSettings launchConfig);

    @NotNull
    File getDirectory(@NotNull RepositoryKey repository);

    void prune(@NotNull RepositoryKey repository);

    void addFiles(@NotNull RepositoryKey repository, @NotNull Collection<File> files);

    /**
     * What is at the repository key (006 callers' name for layoutFor).
     */
    @NotNull
    default WorkspaceLayout inspect(@NotNull RepositoryKey repositoryKey) {
        // inspect adds no behaviour of its own: it returns what layoutFor returns for the same
        // key, so overriding layoutFor changes both.
        return layoutFor(repositoryKey);
    }
}
