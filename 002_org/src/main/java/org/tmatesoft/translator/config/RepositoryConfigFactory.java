/*
 * Builds a RepositoryConfig from a repository's configuration. The static load methods reach an
 * AbstractConfig, either by opening the repository or by taking its default layout. loadConfig
 * then rereads that config's settings and copies into a RepositoryConfigBuilder the global
 * options, a chain of author mappers, each candidate translation section and the matching
 * credential sections. The built config is rejected when a repository lacks a Git directory or two
 * repositories share one. Any TranslatorException raised while reading leaves loadConfig as a
 * FileFailureException naming the Git directory and working directory.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.repository.GitRepoLayout;
import org.tmatesoft.translator.repository.PersonIdentFactory;
import org.tmatesoft.translator.repository.RepositoryLocation;
import org.tmatesoft.translator.repository.RepositoryOpener;
import org.tmatesoft.translator.util.FileFailureException;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryConfigFactory
{
    /**
     * The layout passed is null, so every factory gets RepositoryConfig.DEFAULT_FILTER.
     */
    private final LocationFilter filter = createFilter((GitRepoLayout) null);

    public static RepositoryConfig load(final File root)
    {
        final RepositoryLocation location = RepositoryOpener.open(root);
        return load(location);
    }

    public static RepositoryConfig load(final RepositoryLocation location)
    {
        final AbstractConfig config = location.getDefaultLayout();
        // Each call makes a new factory and reads the configuration afresh.
        return (new RepositoryConfigFactory(config)).loadConfig();
    }

    public static RepositoryConfig load(final AbstractConfig config)
    {
        return (new RepositoryConfigFactory(config)).loadConfig();
    }

    private final AbstractConfig config;

    private RepositoryConfigFactory(final AbstractConfig config)
    {
        this.config = config;
    }

    private static LocationFilter createFilter(final GitRepoLayout layout)
    {
        if (layout == null)
        {
            return RepositoryConfig.DEFAULT_FILTER;
        }

        final File gitDir = canonicalize(layout.getGitDir());
        // For a canonical Git directory /r/.git, the filter also accepts /r.
        final File parentDir = gitDir == null ? null : gitDir.getParentFile();

        return new DirectoryFilter(gitDir, parentDir);
    }

    static File canonicalize(final File dir)
    {
        try
        {
            // The canonical form resolves links and dot segments so that equal paths compare
            // equal; on an I/O error the absolute path is used instead.
            return dir.getCanonicalFile();
        }
        catch (IOException e)
        {
            return dir.getAbsoluteFile();
        }
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions leave without a throws clause.
     */
    @SneakyThrows
    public RepositoryConfig loadConfig()
    {
        try
        {
            return readConfig();
        }
        catch (final TranslatorException e)
        {
            // Only TranslatorException is wrapped; other exceptions pass through unchanged.
            final File repository = this.config.getGitDir();
            final String workingDir = this.config.getWorkingDir().getAbsolutePath();
            throw new FileFailureException(e, repository, "Failed to load Subversion configuration at '%s'", workingDir);
        }
    }

    private RepositoryConfig readConfig() throws TranslatorException
    {
        // Reloading first makes every getter below return the current settings.
        this.config.reloadSettings();

        final RepositoryConfigBuilder store = new RepositoryConfigBuilder();

        store.setFilter(filter);

        final RepoDir repoDir = RepoDir.fromRepository(this.config.getConfig());
        // A missing daemon section stops loading before anything is stored for the translation
        // sections.
        if (repoDir == null)
        {
            throw TranslatorException.of("Section %s is missing in '%s'.", SettingGroup.DAEMON, this.config.getWorkingDir());
        }

        store.setRepoDir(repoDir);
        store.setLogDir(this.config.getLogDir());
        store.setLogLevel(this.config.getLogLevel());
        store.setErrorReportFile(this.config.getErrorDir());
        store.setShared(this.config.isShared());

        final PersonIdentFactory identFactory = new PersonIdentFactory(this.config.getDefaultDomain());
        // The PersonIdentFactory for the default domain is the innermost mapper, and every
        // configured authors source wraps it.
        final IdentityResolver authors = wrapAuthors(identFactory);

        store.setDefaultDomain(this.config.getDefaultDomain());
        store.setMapper(authors);
        store.setGitPath(this.config.getGitPath());
        store.setStreamFileThreshold(this.config.getStreamFileThreshold());
        store.setJavaHome(this.config.getJavaHome());

        final SafeMode safeMode = this.config.getFailSafe();
        // A null mode means the configured value did not parse, and the message lists the three
        // accepted values.
        if (safeMode == null)
            throw TranslatorException.of("Cannot parse '%s': invalid %s option value;\nSupported values are '%s', '%s' and '%s'.", this.config.getWorkingDir(), Setting.coreFailSafe, SafeMode.GIT_SAFE.getValue(), SafeMode.SVN_SAFE.getValue(), SafeMode.AUTO.getValue());

        store.setSafeMode(safeMode);

        // Without java options the default JVM options are used.
        final List javaOptions;
        if (this.config.hasJavaOptions())
        {
            javaOptions = this.config.getJavaOptionsList();
        }
        else
        {
            javaOptions = RepositoryConfig.DEFAULT_JVM_OPTIONS;
        }

        for (final String javaOption : (List<String>)javaOptions)
        {
            store.addJavaOption(javaOption);
        }

        for (final String testHook : (List<String>)this.config.getTestHooks())
        {
            store.addTestHook(testHook);
        }

        store.setFailOnTranslation(this.config.getFailOnTranslation());
        store.setRefresh(this.config.isEnabledByDefault());
        store.setHooksDebug(this.config.isHooksDebug());
        store.setPath(this.config.getGitlabToken());
        store.setRevision(this.config.getGitlabPort());
        final File svnHookFile = this.config.getLayoutUpdateSvnHook();
        final File gitHookFile = this.config.getLayoutUpdateGitHook();
        // Hooks are registered when at least one of the two files is configured; the other may be
        // null.
        if (svnHookFile != null || gitHookFile != null)
        {
            final LayoutUpdateHooks layoutUpdateHooks = new LayoutUpdateHooks(svnHookFile, gitHookFile);
            store.setLayoutUpdateListener(layoutUpdateHooks);
        }

        final List sectionList = this.config.getCandidatePaths();
        // For each section, the URL, timeouts and credentials are stored first and loader.build
        // runs last, so they are already in the store when it runs.
        for (final String name : (List<String>)sectionList)
        {
            final TranslationSettings section = this.config.toEntry(name);
            final ConfigLoader loader = new ConfigLoader(store, section, name);

            final com.miratra.svngitkit.core.fetch.RepositoryLocation url = section.getSvnUrl();
            // A section without an SVN URL skips timeouts and credentials, but its loader still
            // builds.
            if (url != null)
            {
                store.setUrl(url);

                // A section with no repository path of its own gets the absolute Git directory of
                // this config.
                if (section.getRepository() == null)
                {
                    section.setRepository(this.config.getGitDir().getAbsolutePath());
                }

                store.setConnectTimeout(section.getConnectTimeout());
                store.setReadTimeout(section.getReadTimeout());
                store.setFetchInterval(section.getFetchInterval());
                store.setHttpSpooling(section.isHttpSpooling());
                store.setTriggerSvnPostReceive(section.isTriggerSvnPostReceive());

                final List authSectionIds = this.config.getFileList();
                final List credentialIds = section.getAuthNames();
                for (final String id : (List<String>)credentialIds)
                {
                    final CredentialSettings credentialSettings = this.config.createSource(id);
                    // An id is copied only when createSource finds settings for it and getFileList
                    // also lists it; other ids are skipped without error.
                    if (credentialSettings != null && authSectionIds.contains(id))
                    {
                        final SectionCopier copier = new SectionCopier(store, credentialSettings, id);
                        copier.copy();
                    }
                }
            }

            loader.build();
        }

        final RepositoryConfig repositoryConfig = store.build();

        // Checking the built config covers the repositories of all sections together.
        checkDuplicateGitDirs(repositoryConfig);

        return repositoryConfig;
    }

    private void checkDuplicateGitDirs(final RepositoryConfig repositoryConfig) throws TranslatorException
    {
        // Each Git directory is compared with all earlier ones. If repositories a and b both sit
        // at /g, the check fails when b is reached and names a and b.
        final Map<String, File> idToGitDir = new HashMap<String, File>();

        final Set<LocationOptions> repositories = repositoryConfig.getRepositories();
        for (final LocationOptions location : repositories)
        {
            final File gitDir = location.getGitRepositoryRoot();
            // A missing Git directory is rejected before any comparison.
            if (gitDir == null)
            {
                throw TranslatorException.of("Invalid configuration: missing Git directory for '%s' repository", location.getLocationId());
            }

            for (Map.Entry<String, File> entry : idToGitDir.entrySet())
            {
                // File.equals compares the paths as given, without canonicalizing them here.
                if (gitDir.equals(entry.getValue()))
                {
                    throw TranslatorException.of("The same Git directory '%s' is specified for two repositories: '%s' and '%s'", gitDir, entry.getKey(), location.getLocationId());
                }
            }

            idToGitDir.put(location.getLocationId(), gitDir);
        }
    }

    /**
     * Wraps another authors mapper with all special authors mappers from config
     */
    private IdentityResolver wrapAuthors(final IdentityResolver identFactory)
    {
        // With sources A then B, A wraps the ident factory and B wraps A, so B is the outermost
        // mapper returned. With no sources, the factory itself is returned.
        IdentityResolver current = identFactory;

        final List authorMappers = this.config.getFileOptions();
        final String encoding = this.config.getAuthorsFileEncoding();
        for (final CredentialHelper authorMap : (List<CredentialHelper>)authorMappers)
        {
            // Executable sources run as a program from the repository root directory; other
            // sources are read as authors files and cached by modification time.
            if (authorMap.isExecutable())
            {
                Log.getInstance().logFormatted("using '%s' program as authors mapping source", authorMap.getPath());

                final File cwd = this.config.getRepository().getRootDir();
                current = new ExternalAuthorsMapper(cwd, authorMap, encoding, current);
            }
            else
            {
                current = new CachedAuthorsMapper(authorMap.getPath(), encoding, current);
            }
        }

        return current;
    }

}
