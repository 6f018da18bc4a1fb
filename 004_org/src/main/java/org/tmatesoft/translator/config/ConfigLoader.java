/*
 * Turns a configuration store into a LaunchConfig. The static entry points obtain a store from a
 * file, a locator or the caller and run one load. loadConfiguration reads the store and copies
 * global settings into a LaunchConfigParams builder. It then applies each active repository with
 * its active ref rules, builds, and rejects repositories that share a Git directory. Author and
 * committer resolvers are chains assembled by wrapAuthorsMappings, with each configured source
 * wrapping the previous one.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.c.au;
import com.miratra.svngitkit.core.internal.a.e;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.AuthorIdentFactory;
import org.tmatesoft.translator.chook.ConfigLocator;
import org.tmatesoft.translator.chook.ConfigLocators;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.ConfigFileException;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigLoader {
	
	@NotNull
	public static LaunchConfig load(@NotNull File f){
		ConfigLocator locator = ConfigLocators.forFile(f);
		return ConfigLoader.loadFromSource(locator);
	}
	
	@NotNull 
	public static LaunchConfig loadFromSource(@NotNull ConfigLocator locator) {
		final AbstractConfig store = locator.getObjectStore();
		return new ConfigLoader(store).load();
	}
	
	@NotNull 
	public static LaunchConfig loadFromSettings(@NotNull AbstractConfig store) {
		return new ConfigLoader(store).load();
	}
	
	@NotNull
	private final RefFilter defaults = LaunchConfig.NO_FILTER;
	
	@NotNull
	private final AbstractConfig store;
	
	private ConfigLoader(AbstractConfig store) {
		this.store = store;
	}
	
	@NotNull
	@SneakyThrows
	public LaunchConfig load(){
		// A TranslatorException is rethrown as a ConfigFileException carrying the store's source
		// file and the absolute config path. Unchecked exceptions pass through unchanged.
		try {
			return loadConfiguration();
		} catch (TranslatorException e) {
			File source = store.getSourceFile();
			final String fileName = store.getConfigFile().getAbsolutePath();
			throw new ConfigFileException(e, source, "Failed to load Subversion configuration at '%s'", fileName);
		} 
	}
	
	private LaunchConfig loadConfiguration() throws TranslatorException {
		
		// The store is read at the start of every load, so calling load again picks up its current
		// contents.
		store.readConfig();
		LaunchConfigParams rv = new LaunchConfigParams();

		rv.setListener(defaults);

		// Daemon options are required, and a null result aborts the load. If a context file or
		// working directory is configured, a halo built from them later replaces these options.
		DaemonOptions options = DaemonOptions.fromConfig(store.getGitConfig());
		if (options != null) {
			rv.setRepositoryContext(options);
		} else {
			throw TranslatorException.of("Section %s is missing in '%s'.", OptionValue.DAEMON, store.getConfigFile());
		}
	
        rv.setSourceRepository(store.getSyncDirection());
        rv.setGitRepository(store.getGitRepository());
        rv.setOutputDirectory(store.getOutputDirectory());
        rv.setVerbose(store.isVerbose());
        rv.setIgnoreErrors(store.isIgnoreErrors());
        
        // Authors fall back to an AuthorIdentFactory built from the path prefix and committers to
        // e.b_3. Each chain is wrapped by every configured mapping source, and only the committer
        // chain passes strict=true to file-based mappers.
        e cmt = wrapAuthorsMappings(false, 
				new AuthorIdentFactory(store.getPathPrefix()));
        e ctt = wrapAuthorsMappings(true, e.b_3);
        
        rv.setPathPrefix(store.getPathPrefix());
        rv.setAuthorsMapping(cmt);
        rv.setGitBranch(store.getGitBranch());
        rv.setCommitterMapping(ctt);
        rv.setSvnPath(store.getSvnPath());
        rv.setCreateBranches(store.isCreateBranches());
        rv.setStartRevision(store.getStartRevision());
        rv.setSortLogs(store.isSortLogs());
        
        SyncMode committerOption = store.getMode();

        // A null mode aborts the load with a message listing the three accepted option values.
        if (committerOption == null){
			throw TranslatorException.of("Cannot parse '%s': invalid %s option value;\n" +
							"Supported values are '%s', '%s' and '%s'." 
            		, store.getConfigFile()
            		, ConfigEntry.MODE
            		, SyncMode.GIT_SAFE.getOptionValue()
            		, SyncMode.SVN_SAFE.getOptionValue()
            		, SyncMode.AUTO.getOptionValue() 
            		);
        }
        
        rv.setMode(committerOption);
        
        // Configured exclusions replace the defaults entirely rather than adding to them.
        List<String> pathLoaderExclusions = store.hasExcludedPaths() 
        ? store.getExcludedPaths() 
    	: LaunchConfig.DEFAULT_EXCLUDED_PATHS;
        
        for (String line : pathLoaderExclusions) {
            rv.addExcludedPath(line);
        }

        List<String> includedPaths = store.getIncludedPaths();
        for (String path : includedPaths ){
        	rv.addIncludedPath(path);
        }
        
        // The extra excluded path is appended after all other exclusions, whether or not
        // exclusions were configured.
        rv.addExcludedPath(store.getExtraExcludedPath());
        rv.setAutoFetch(store.isAutoFetch());
        rv.setDebug(store.isDebug());

    	rv.setAuthorsFile(store.getAuthorsFile());
    	rv.setPort(store.getPort());
    	rv.setSshKey(store.getSshKey());
    	rv.setProxyHost(store.getProxyHost());
    	rv.setSkipEmpty(store.isSkipEmpty());
    	
    	File repositoryContext      = store.getRepositoryContextFile();
    	File workingDirectory       = store.getWorkingDirectory();
    	
    	// Either file alone is enough to replace the daemon options set earlier.
    	if (repositoryContext != null || workingDirectory != null) {
    		halo contextOptions = new halo(repositoryContext, workingDirectory);
    		rv.setRepositoryContext(contextOptions);
		}

        List<String> activeRepositories = store.getActiveRepositories();

        // Repositories are processed in the store's active order and all write into the one
        // builder. Git repository, revision bounds, timeout, incremental flag and start revision
        // from a later repository therefore overwrite earlier values, including the global start
        // revision.
        for (String name : activeRepositories) {
        	
        	RepositoryConfig config = store.getRepository(name);
        	RepositoryApplier syncStopinator = new RepositoryApplier(
        			rv, config, name);

            au gitDir = config.getGitRepository();
            // Either a resolved Git repository or a directory path is required. With only a path,
            // the Git-specific settings and rules are skipped, but the repository applier still
            // runs.
            if (gitDir == null && config.getGitDirectoryPath() == null) {
                throw TranslatorException.of(
                        "Invalid configuration: missing Git directory for '%s' repository", name);
            }
            
            if (gitDir != null) {

                rv.setGitRepository(gitDir);

            	long minRevision = config.getMinRevision();
                long maxRevision = config.getMaxRevision();
            	rv.setMinRevision(minRevision);
                rv.setMaxRevision(maxRevision);
                
            	rv.setTimeout(config.getTimeout());
                
                rv.setIncremental(config.isIncremental());
                
                rv.setStartRevision(config.getStartRevision());

                List<String> activeRules = store.getActiveRules();

                // RefRules
                List<String> rsubsections = config.getRuleNames();
                
                // A rule is applied only when the repository names it, the store defines it and it
                // is listed as active; any other name is skipped without an error. All rules run
                // before the repository's own applier.
                for (String refsubsection : rsubsections) {
                	RefRuleConfig refConfig = store.getRule(refsubsection);
	            	if (refConfig != null) {
	            		if (activeRules.contains(refsubsection)) {
	            			RefRuleApplier refSink = new RefRuleApplier(
	            					rv, refConfig, refsubsection);
	            			refSink.apply();
						}
					}
				}
			}
            syncStopinator.apply();
        }

        LaunchConfig result = rv.build();
        // Validation runs on the built config, after every applier has contributed its entries.
        validateRepositories(result);
        return result;
	}
	
	/**
	 * Remembers each entry's name and Git directory, and throws naming both entries when a later
	 * one has a directory equal to one already seen. Entries without a directory are ignored. Each
	 * entry scans all earlier ones, so the cost grows quadratically. Example: entries a with /g
	 * and b with /g fail naming a and b.
	 */
	private void validateRepositories(LaunchConfig cfg) throws TranslatorException {
        // check that there are no two repositories with the same gitdir
        final Map<String, File> dirs = new HashMap<String, File>();

        for (RefName r : cfg.getRefFilterSet()) {
            final File d = r.getGitDirectory();
            if (d == null) {
                continue;
            }

            for (Map.Entry<String, File> oe : dirs.entrySet()) {
                if (d.equals(oe.getValue())) {
                    throw TranslatorException.of("The same Git directory '%s' is specified for two repositories: '%s' and '%s'",
                            d, oe.getKey(), r.getName());
                }
            }
            dirs.put(r.getName(), d);
        }
    }

    /**
     * Each mapping source wraps the mapper built so far as its fallback, so the last source is
     * outermost. Example: sources [A, B] give B over A over committerMapping. Executable sources
     * become ProgramAuthorsMapper working in the store location's Git directory; others become
     * CachedAuthorsMapper on the source path. With no sources the given mapping is returned
     * unchanged.
     */
    @NotNull
    private e wrapAuthorsMappings(boolean isCommitterDefault, @NotNull e committerMapping)
    {
    	
        List<ProcessCommand> commands = store.getAuthorsMappingSources();
        
        String encoding = store.getAuthorsEncoding();
        for (ProcessCommand program : commands) {

        	if (program.isExecutable()){
                Log2.getInstance().logFormatted("using '%s' program as authors mapping source", program.getPath());
                
                File gitdir = store.getLocation().getGitDirectory();
                committerMapping = new ProgramAuthorsMapper(gitdir, program, encoding, committerMapping);
        	} else {
        		committerMapping = new CachedAuthorsMapper(program.getPath(), encoding, committerMapping, isCommitterDefault);
        	}
        }
        return committerMapping;
    }
}
