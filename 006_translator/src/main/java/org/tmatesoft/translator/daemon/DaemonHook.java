package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;

/**
 * Base of the hook requests the daemon serves: the request names the repository whose hook runs.
 */
public abstract class DaemonHook extends Command<GitHookOptions> {

    protected DaemonHook(@NotNull CommandRequest request, @NotNull GitHookOptions options) {
        super(request, options);
    }

    @NotNull
    public GitHookOptions getOptions() {
        return getArguments();
    }

    @NotNull
    @Override
    protected RepositoryInfo findRepository() {
        return RepositoryLocator.locateRepository(getOptions().getRepository());
    }

    /**
     * Fetches the latest available version into the repository's binaries directory; null when
     * the hook checks nothing.
     */
    @Nullable
    public VersionFetcher getVersionFetcher() {
        return new VersionFetcher(findRepository().getLibDir());
    }
}
