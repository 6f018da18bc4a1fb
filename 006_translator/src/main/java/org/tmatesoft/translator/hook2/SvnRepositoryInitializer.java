package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Where the Subversion repository of a configured repository is and how sessions to it are set
 * up.
 */
public final class SvnRepositoryInitializer {

    private SvnRepositoryInitializer() {
    }

    /**
     * The given location, or else the local repository in the directory.
     */
    @NotNull
    public static RepositoryLocation resolveLocation(@Nullable RepositoryLocation location, @NotNull File directory) {
        // A null location always means the local repository in the directory. No remote is looked
        // up.
        return location != null ? location : RepositoryLocation.fromFile(directory);
    }

    /**
     * The location the settings name, or else the local repository at the root.
     */
    @NotNull
    public static RepositoryLocation createLocation(@NotNull SvnGitSettings settings, @NotNull File root) {
        return resolveLocation(settings.getRemoteMirror(), root);
    }

    /**
     * The repository uuid kept in the layout's uuid file.
     */
    @NotNull
    public static String readLocation(@NotNull RepositoryInfo layout) throws TranslatorException {
        try {
            // Surrounding whitespace, such as a trailing newline, is removed from the file
            // content.
            return SVNFileUtil.readFile(layout.getUuidFile()).trim();
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    public static String readUuid(@NotNull RepositoryInfo layout) throws TranslatorException {
        // Despite the different name, this returns exactly what readLocation returns: the uuid
        // from the uuid file.
        return readLocation(layout);
    }

    /**
     * Authenticates the session as the translation's own sessions are (TranslationLocation; 002
     * twin AbstractRepository.openSvnRepository): with the credentials a caller prepared for the
     * run, else with those the [auth] entries of the settings give (passwords file, credential
     * helper, Subversion configuration directory, SSH key), and the tunnel provider of that
     * configuration directory.
     */
    public static void configureRepository(@NotNull SVNRepository repository,
                                           @NotNull AbstractRepositoryConfigurator context,
                                           @NotNull SvnGitSettings settings) {
        // Credentials prepared for the run take precedence. The settings are consulted only when
        // there are none.
        SvnAuthProvider auth = context.getSyncAuth();
        if (auth == null) {
            final Set<LocationOptions> locations = settings.getRepositories();
            // With zero or several locations, no single location is passed. The provider then
            // works from the settings alone.
            final LocationOptions location = locations.size() == 1 ? locations.iterator().next() : null;
            auth = SvnAuthProvider.create(context.getRepositoryRoot(), settings, location, context.getAuthStorage());
        }
        // The authentication manager and the tunnel provider both come from the same provider
        // object, so they always agree.
        repository.setAuthenticationManager(auth.getAuthManager());
        repository.setTunnelProvider(auth.getTunnelProvider());
    }

    /**
     * Applies the repository's settings to the pooled sessions of a translation: with HTTP spooling
     * on, the pool spools responses into the repository's temporary directory (the 002 twin
     * SpoolLocations.configurePool). A directory that cannot be created turns spooling off.
     */
    public static void configure(@NotNull org.tmatesoft.svn.core.wc.ISVNRepositoryPool pool,
                                 @NotNull AbstractRepositoryConfigurator context,
                                 @NotNull SvnGitSettings settings) {
        // Pools of any other type are left as they are and get no spool location.
        if (pool instanceof org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool) {
            ((org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool) pool).setSpoolLocation(getSpoolLocation(context, settings));
        }
    }

    /**
     * Prepares a session opened for the repository before its credentials are set: a DAV session
     * spools as configure() lets pooled sessions spool (002 twin SpoolLocations.configureRepository).
     * Without settings nothing is spooled.
     */
    public static void initialize(@NotNull SVNRepository repository,
                                  @NotNull AbstractRepositoryConfigurator context,
                                  @Nullable SvnGitSettings settings) {
        // Only DAV sessions take a spool location. Sessions of any other kind are returned
        // untouched.
        if (repository instanceof org.tmatesoft.svn.core.internal.io.dav.DAVRepository) {
            ((org.tmatesoft.svn.core.internal.io.dav.DAVRepository) repository).setSpoolLocation(getSpoolLocation(context, settings));
        }
    }

    /**
     * The repository's temporary directory when the settings turn HTTP spooling on and it exists or
     * can be created, else null (002 twin SpoolLocations.createSpoolLocation).
     */
    @Nullable
    private static File getSpoolLocation(@NotNull AbstractRepositoryConfigurator context, @Nullable SvnGitSettings settings) {
        // The directory comes from the context's own settings, not from the SvnGitSettings
        // argument. That argument only decides whether spooling is on.
        File spoolLocation = settings != null && settings.isHttpSpooling() ? context.getSettings().getTmpDir() : null;
        // When mkdirs fails, the directory is not retried later. Spooling stays off for this call.
        if (spoolLocation != null && !spoolLocation.isDirectory() && !spoolLocation.mkdirs()) {
            spoolLocation = null;
        }
        return spoolLocation;
    }
}
