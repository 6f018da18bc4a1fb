/*
 * Turns a loaded repository configuration into an SvnGitSettings object. The static entry points
 * either locate the repository from a directory or take a ConfigSection directly, and each of them
 * builds a SettingsLoader and calls load. buildSettings makes sure the section is loaded, then
 * copies global options into a SettingsBuilder and builds the two identity-resolver chains. It
 * feeds each named repository through TranslationOptionsFactory, then builds the settings and
 * rejects two locations that share a Git directory. Any TranslatorException raised on the way is
 * rethrown as a FileFailureException naming the configuration file.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.repository.PersonIdentFactory;
import org.tmatesoft.translator.hook2.RepositoryInfo;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.util.FileFailureException;
import org.tmatesoft.translator.util.TranslatorException;

public class SettingsLoader {

    @NotNull
    private final ConfigSection settingsSource;
    /**
     * SvnGitSettings.DEFAULT_FILTER keeps only enabled locations that have a Subversion base URL.
     */
    @NotNull
    private final LocationFilter defaults = SvnGitSettings.DEFAULT_FILTER;

    @NotNull
    public static SvnGitSettings loadFromFile(@NotNull File lookupDir)
    {
        final RepositoryInfo repositoryInfo = RepositoryLocator.locateRepository(lookupDir);
        return loadFromSource(repositoryInfo);
    }

    @NotNull
    public static SvnGitSettings loadFromSource(@NotNull RepositoryInfo repositoryInfo)
    {
        ConfigSection configSection = repositoryInfo.getConfig();
        return new SettingsLoader(configSection).load();
    }

    @NotNull
    public static SvnGitSettings loadFromSource(@NotNull ConfigSection configSection)
    {
        // Same result as load and loadFromConfig; all three build a loader over the given section.
        return loadFromConfig(configSection);
    }

    @NotNull
    public static SvnGitSettings load(@NotNull ConfigSection configSection)
    {
        return loadFromConfig(configSection);
    }

    @NotNull
    public static SvnGitSettings loadFromConfig(@NotNull ConfigSection configSection)
    {
        return new SettingsLoader(configSection).load();
    }

    @NotNull
    public SvnGitSettings load()
    {
        try {
            return buildSettings();
        } catch (TranslatorException e) {
            File configFile = settingsSource.getConfigFile();
            String repositoryDir = settingsSource.getSourceFile().getAbsolutePath();
            // The message names the source file's absolute path, while the exception also carries
            // the config file.
            throw new FileFailureException(e, configFile, "Failed to load Subversion configuration at '%s'", repositoryDir);
        }
    }

    private SettingsLoader(ConfigSection settings) {
        this.settingsSource = settings;
    }

    private SvnGitSettings buildSettings() throws TranslatorException {
        // Must run before any getter below, since all of them read from the loaded section.
        settingsSource.ensureLoaded();
        final SettingsBuilder builder = new SettingsBuilder();
        builder.setRepositoryFilter(defaults);
        final DaemonOptions daemon = DaemonOptions.parse(settingsSource.getDaemonSection());
        // A configuration without a daemon section cannot be used, so this is checked before
        // anything else is read.
        if(daemon == null) {
            throw TranslatorException.create("Section %s is missing in '%s'.", OptionValue.DAEMON_SECTION, settingsSource.getSourceFile() );
        }
        builder.setDaemon(daemon);

        builder.setAuthorsFile(settingsSource.getAuthorsFile());

        builder.setRemoteUrl(settingsSource.getRemoteUrl());
        builder.setUsername(settingsSource.getUsername());
        builder.setTestHooks(settingsSource.getTestHooks());

        builder.setLogsDirectory(settingsSource.getLogsDirectory());
        builder.setGitCommand(settingsSource.getGitCommand());
        builder.setJavaHome(settingsSource.getJavaHome());
        // The author mapper chain ends in an AuthorMapper over the mapping source, the committer
        // chain in IdentityResolver.DEFAULT; only the committer chain preloads its file caches.
        IdentityResolver authorMapper = createAuthorsMapper(false, new PersonIdentFactory(settingsSource.getDefaultDomain()));
        // The committer chain is built with true for preloadCache and IdentityResolver.DEFAULT as
        // its end; the author chain uses false and a PersonIdentFactory for the default domain.
        IdentityResolver committerMapper = createAuthorsMapper(true, IdentityResolver.DEFAULT);
        builder.setDefaultDomain(settingsSource.getDefaultDomain());
        builder.setAuthorMapper(authorMapper);

        builder.setLogLevel(settingsSource.getLogLevel());
        builder.setCommitterMapper(committerMapper);
        builder.setAuthorsSource(settingsSource.getAuthorsSource());
        builder.setHooksDebug(settingsSource.isHooksDebug());
        // [core] values, which a location's own [svn] ones override (TranslationOptionsFactory)
        builder.setMapGitCommitter(settingsSource.getConfig().getBooleanOr(OptionName.mapGitCommitter, true));
        builder.setRejectUnmappedGitAuthor(settingsSource.getConfig().getBooleanOr(OptionName.rejectUnmappedGitAuthor, false));

        builder.setTimeout(settingsSource.getTimeout());
        builder.setAuthorsFormat(settingsSource.getAuthorsFormat());
        final SafeMode failSafeMode = settingsSource.getFailSafeMode();
        // A null mode means the configured value could not be parsed; the message lists the three
        // accepted values.
        if (failSafeMode == null) {
            throw TranslatorException.create("Cannot parse '%s': invalid %s option value;\nSupported values are '%s', '%s' and '%s'.",
                    settingsSource.getSourceFile(), OptionName.failSafe,
                    SafeMode.GIT_SAFE.getValue(),
                    SafeMode.SVN_SAFE.getValue(),
                    SafeMode.AUTO.getValue());
        }
        builder.setFailSafeMode(failSafeMode);

        List<String> jvmOptions;
        // Configured JVM options replace the defaults completely rather than adding to them.
        if(settingsSource.hasJvmOptions())
            jvmOptions = settingsSource.getJvmOptions();
        else
            jvmOptions = SvnGitSettings.DEFAULT_JVM_OPTIONS;

        for (String jvmOption : jvmOptions) {
            builder.addJvmOption(jvmOption);
        }

        // Each additional svn option is added to the builder as a test hook.
        for(String svnOption:settingsSource.getAdditionalSvnOptions()) {
            builder.addTestHook(svnOption);
        }

        builder.setErrorReportFile(settingsSource.getErrorReportFile());
        builder.setUseCache(settingsSource.isUseCache());
        builder.setShared(settingsSource.isShared());
        builder.setVerbose(settingsSource.isVerbose());

        builder.setRemoteMirror(settingsSource.getRemoteMirror());
        builder.setTranslateExternals(settingsSource.isTranslateExternals());

        builder.setConnectTimeout(settingsSource.getConnectTimeout());
        builder.setReadTimeout(settingsSource.getReadTimeout());

        File svnHookFile = settingsSource.getLayoutUpdateSvnHook();
        File gitHookFile = settingsSource.getLayoutUpdateGitHook();
        // The hooks are recorded when either file is given, so LayoutUpdateHooks may hold one null side.
        if(svnHookFile != null || gitHookFile != null){
            builder.setLayoutUpdateHooks(new LayoutUpdateHooks(svnHookFile, gitHookFile));
        }

        for (String repoName : settingsSource.getRepositoryNames()) {
            final TranslatorSettings translatorSettings = settingsSource.getRepositorySettings(repoName);
            // The factory is created before the per-repository values are set on the builder and
            // built only after them, so build sees those values.
            final TranslationOptionsFactory repositoryLoader = new TranslationOptionsFactory(builder, translatorSettings, repoName);
            final RepositoryLocation svnLocation = translatorSettings.getUrl();

            // A repository needs at least a Subversion URL or a Git directory; a repository with
            // only a Git directory skips the block below.
            if(svnLocation == null && translatorSettings.getRepositoryDir() == null) {
                throw TranslatorException.create("Invalid configuration: missing Git directory for '%s' repository", repoName);
            }

            if(svnLocation != null) {
                builder.setRepositoryUrl(svnLocation);
                builder.setRepositoryConnectTimeout(translatorSettings.getConnectTimeout());
                builder.setRepositoryReadTimeout(translatorSettings.getReadTimeout());
                builder.setFetchInterval(translatorSettings.getFetchInterval());
                builder.setHttpSpooling(translatorSettings.isHttpSpooling());
                builder.setTriggerSvnPostReceive(translatorSettings.isTriggerSvnPostReceive());

                // An author is loaded only when the section has an entry for it and it is also
                // listed among the section's author names.
                final List<String> allowedAuthors= settingsSource.getAuthorNames();
                for (String author: translatorSettings.getAuthors()){
                    final AuthorEntry authorEntry = settingsSource.getAuthorEntry(author);
                    if(authorEntry != null && allowedAuthors.contains(author)){
                        final AuthorEntryLoader authorEntryLoader = new AuthorEntryLoader(builder, authorEntry, author);
                        authorEntryLoader.load();
                    }
                }
            }
            repositoryLoader.build();
        }

        SvnGitSettings settings = builder.build();
        validateRepositories(settings);
        return settings;
    }

    /**
     * Compares each location's Git root with the roots seen so far; for locations a and b with the
     * same root the error names the path, then a, then b. Locations without a root are skipped.
     */
    private void validateRepositories(SvnGitSettings settings) throws TranslatorException {
        Map<String, File> gitRepositories = new HashMap<String, File>();
        for (LocationOptions locationOptions : settings.getRepositories()) {
            File gitRepositoryRoot = locationOptions.getGitRepositoryRoot();
            if(gitRepositoryRoot == null)
                continue;

            for (Map.Entry<String, File> entry : gitRepositories.entrySet()) {
                if(gitRepositoryRoot.equals(entry.getValue()))
                    throw TranslatorException.create("The same Git directory '%s' is specified for two repositories: '%s' and '%s'",
                            gitRepositoryRoot, entry.getKey(), locationOptions.getLocationId());
            }

            gitRepositories.put(locationOptions.getLocationId(), gitRepositoryRoot);
        }
    }

    @NotNull
    private IdentityResolver createAuthorsMapper(boolean preloadCache, @NotNull IdentityResolver defaultMapper) {
        IdentityResolver authorsMapper = defaultMapper;
        File workingDir;
        List<CredentialHelper> authorMappings = settingsSource.getAuthorMappings();
        String authorsFileName = settingsSource.getAuthorsEncoding();

        // Each mapping wraps the chain built so far as its fallback, so the last listed mapping is
        // asked first. For a file F followed by a script S, the result is a script mapper over S,
        // then a cached mapper over F, then the default.
        for (CredentialHelper authorMapping : authorMappings) {
            if (authorMapping.isScript()) {
                Logger2.getLogger().info("using '%s' program as authors mapping source", authorMapping.getFile());
                workingDir = settingsSource.getProjectContext().getDirectory();
                authorsMapper = new ScriptAuthorsMapper(workingDir, authorMapping, authorsFileName, authorsMapper);
            } else {
                // preloadCache is passed as CachedAuthorsMapper's ignoreErrors argument, which
                // goes on to AuthorMapFiles.read.
                authorsMapper = new CachedAuthorsMapper(authorMapping.getFile(), authorsFileName, authorsMapper, preloadCache);
            }
        }

        return authorsMapper;

    }
}
