/*
 * Resolves where a repository's store lives and gives SVNKit repositories and pools a spool
 * directory. getStore and openStore prefer a configured URL over the local store directory.
 * findSpoolDirectory picks an SVN configuration directory from matching credentials.
 * configureRepository and configurePool share createSpoolLocation, which returns either null or a
 * directory that exists or could be created.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.List;
import java.util.Set;

import com.miratra.svngitkit.core.error.PatternException;
import lombok.SneakyThrows;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.config.CredentialEntry;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.util.TranslatorException;

public class SpoolLocations {
    public static com.miratra.svngitkit.core.fetch.RepositoryLocation getStore(RepositoryConfig config, File storeDir) {
        return openStore(config.getUrl(), storeDir);
    }

    /**
     * A non-null store is returned unchanged; otherwise the location is built from storeDir, and a
     * PatternException is rethrown as a TranslatorException.
     */
    @SneakyThrows
    public static com.miratra.svngitkit.core.fetch.RepositoryLocation openStore(com.miratra.svngitkit.core.fetch.RepositoryLocation store, File storeDir) {
        if (store != null) {
            return store;
        }
        try {
            return com.miratra.svngitkit.core.fetch.RepositoryLocation.fromFile(storeDir);
        } catch (PatternException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Picks the config directory of the first credential whose name is in the auth list of
     * the first location option; later matches are ignored.
     */
    public static File findSpoolDirectory(RepositoryConfig repositoryConfig) {
        File directory = null;
        if (repositoryConfig != null) {
            final Set<LocationOptions> options = repositoryConfig.getLocationOptions();
            // Only the first option from the set's iterator is consulted; an empty set or a null
            // config leaves the result null.
            if (options.size() > 0) {
                final LocationOptions mainLocationOptions = options.iterator().next();
                final List<String> authNames = mainLocationOptions.getAuthNames();
                for (final CredentialEntry credentialEntry : repositoryConfig.getCredentials()) {
                    // The directory == null test keeps the first usable match; a matching
                    // credential with neither an explicit nor a default directory leaves the
                    // search open for later credentials.
                    if (authNames.contains(credentialEntry.getName()) && directory == null) {
                        if (credentialEntry.getConfigDirectory() != null) {
                            directory = credentialEntry.getConfigDirectory();
                        } else if (credentialEntry.isDefaultConfigDirectory()) {
                            directory = SVNWCUtil.getDefaultConfigurationDirectory();
                        }
                    }
                }
            }
        }

        return directory;
    }

    /**
     * Only DAV repositories take a spool location; other protocols are left untouched, and a null
     * location is passed on as is.
     */
    public static void configureRepository(SVNRepository repository, AbstractRepository config, RepositoryConfig repositoryConfig) {
        if (repository instanceof DAVRepository) {
            File spoolLocation = createSpoolLocation(config, repositoryConfig);
            ((DAVRepository) repository).setSpoolLocation(spoolLocation);
        }
    }

    public static void configurePool(ISVNRepositoryPool pool, AbstractRepository config, RepositoryConfig repositoryConfig) {
        // Pools of any other type are left unconfigured.
        if (!(pool instanceof DefaultSVNRepositoryPool)) {
            return;
        }
        File spoolLocation = createSpoolLocation(config, repositoryConfig);
        ((DefaultSVNRepositoryPool) pool).setSpoolLocation(spoolLocation);
    }

    /**
     * Spooling is on if either the repository or its config enables it; both cases use the work
     * area's spool directory.
     */
    public static File createSpoolLocation(AbstractRepository config, RepositoryConfig repositoryConfig) {
        File spoolLocation;
        if (config.isSpoolEnabled()) {
            spoolLocation = config.getWorkArea().getSpoolDirectory();
        } else if (repositoryConfig != null && repositoryConfig.isSpoolEnabled()) {
            spoolLocation = config.getWorkArea().getSpoolDirectory();
        } else {
            spoolLocation = null;
        }
        // A path that is not a directory and cannot be created, for example one blocked by a
        // regular file, yields null, so callers pass null rather than an unusable path.
        if (!(spoolLocation == null || spoolLocation.isDirectory() || spoolLocation.mkdirs())) {
            spoolLocation = null;
        }
        return spoolLocation;
    }
}
