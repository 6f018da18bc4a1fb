package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.util.TranslatorException;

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

    /**
     * The configured repository at the hook's Git directory or, for the Git repository inside a
     * Subversion repository, the one its Git configuration links it to (as the hook process finds it).
     */
    @NotNull
    @Override
    protected RepositoryInfo findRepository() {
        // A TranslatorException from the locator does not end the hook. The directory is then read
        // as a translation location, and its repository file is used. An exception from that
        // second attempt does propagate.
        try {
            return RepositoryLocator.locateRepository(getOptions().getRepository());
        } catch (TranslatorException e) {
            return TranslationLocation.createFromDirectory(getOptions().getRepository(), getContext()).getRepositoryFile();
        }
    }

    /**
     * Fetches the latest available version into the repository's binaries directory; null when
     * the hook checks nothing.
     */
    @Nullable
    public VersionFetcher getVersionFetcher() {
        // Never null here despite the annotation. Each call locates the repository again.
        return new VersionFetcher(findRepository().getLibDir());
    }
}
