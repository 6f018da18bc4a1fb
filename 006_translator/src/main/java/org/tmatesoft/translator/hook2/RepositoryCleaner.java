package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.error.GitKitException2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.GcCommand;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.logging.Logger2;

/**
 * Runs the Git garbage collector on the Git repository of a translation location, with the Git
 * command the settings configure. Failures are logged: a repository that could not be collected
 * stays usable.
 */
public class RepositoryCleaner {
    @NotNull
    private final RepositoryKey gitDirectory;
    @NotNull
    private final RepositoryLayout layout;
    @NotNull
    private final GitRepositoryAccess access;
    /**
     * May be null; passed as is to createContext, which picks the Git command.
     */
    @Nullable
    private final SvnGitSettings settings;

    /**
     * settings is the only argument that may be null.
     */
    public RepositoryCleaner(@NotNull RepositoryKey gitDirectory, @NotNull RepositoryLayout layout, @NotNull GitRepositoryAccess access, @Nullable SvnGitSettings settings) {
        this.gitDirectory = gitDirectory;
        this.layout = layout;
        this.access = access;
        this.settings = settings;
    }

    public void run() {
        Logger2.getInstance().info("Running Git garbage collector for '%s' repository (layout %s).", gitDirectory.getPath(), layout);
        try {
            GitExecutor executor = access.createContext(gitDirectory, settings);
            GcCommand.FULL_GC.run(executor);
        } catch (GitKitException2 e) {
            // Logged and not rethrown: run returns normally after a failed collection. Only
            // GitKitException2 is caught; other unchecked failures still reach the caller.
            Logger2.getInstance().error(e, "An error occurred while running Git garbage collector on '%s': %s.", gitDirectory.getPath(), e.getMessage());
        }
    }
}
