/*
 * Collects every launch setting as plain mutable fields with defaults, filled through setters and
 * handed whole to LaunchConfig's constructor in build. Some setters return this for chaining while
 * others return void, so a chain cannot continue past a void one. The list fields are created
 * once, and their getters return the live lists, so changes through a getter or an add method
 * alter the builder directly. Apart from setOutputFormat, which maps null to NONE, setters store
 * values unchecked.
 */
package org.tmatesoft.translator.config;

import com.miratra.svngitkit.core.c.au;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.EventSink;
import org.tmatesoft.translator.chook.SyncDirection;
import org.tmatesoft.translator.daemon.DaemonOptions;

/**
 * Mutable builder that ConfigLoader fills and build() turns into a LaunchConfig.
 */
public final class LaunchConfigParams {

	/**
	 * Has no default and stays null until setListener is called; the loader sets it first.
	 */
	private RefFilter listener;
	
	/**
	 * Keeps insertion order and duplicates, since addExcludedPath appends every value, including
	 * repeats.
	 */
	@NotNull
	private final List<String> excludedPaths = new ArrayList<String>();
	
	@NotNull
	private final List<String> includedPaths = new ArrayList<String>();
	
	@Nullable
    private SyncDirection sourceRepository;
	
	@Nullable
	private au gitRepository;
	
	private boolean debug;
	
	/**
	 * Defaults to 0 when no setter is called.
	 */
	private long startRevision;
	
	/**
	 * Filled by addRepositoryRule, which registers each new EntryMapping before returning it, so
	 * the caller configures an entry already in the list.
	 */
	@NotNull
	private final List<EntryMapping> repositoryRules = new ArrayList<EntryMapping>();

	/**
	 * Its getter is package-private, so only code in this package can read the records back.
	 */
	@NotNull
	private final List<RefRecord> svnRepositories = new ArrayList<RefRecord>(); 

	/**
	 * Defaults differ by field: autoFetch, skipEmpty and createBranches start true, sortLogs
	 * starts false, and mode starts as AUTO.
	 */
	private boolean autoFetch = true;
	
	private boolean skipEmpty = true;
	private SyncMode mode = SyncMode.AUTO; 
	private boolean sortLogs = false;
	private String pathPrefix;
	private String gitBranch;
	private String svnPath;
	private IdentityResolver authorsMapping;
	private boolean createBranches = true;
	private IdentityResolver committerMapping;
	private File outputDirectory;
	
	private DaemonOptions repositoryContext;
	private File workingDirectory;
	private Level logLevel;
	private boolean ignoreErrors;
	private boolean verbose;
	
	private boolean incremental;
	private boolean dryRun;
	
	/**
	 * Never null, because it starts as NONE and setOutputFormat replaces null with NONE.
	 */
	@NotNull
    private EventSink outputFormat = EventSink.NONE;
    /**
     * Timeout and port start at -1 rather than 0, and the three string options below start at
     * null.
     */
    private int timeout = -1;
    private String authorsFile = null;
    private String sshKey = null;
    private int port = -1;
    private String proxyHost = null;

    public LaunchConfigParams() {
    }

    public boolean isDryRun() {
        return dryRun;
    }
    
    public void setDryRun(boolean dryRun) {
    	this.dryRun = dryRun;
    }

    public DaemonOptions getRepositoryContext() {
    	return repositoryContext;
    }
    
    @NotNull
    public LaunchConfigParams setRepositoryContext(DaemonOptions value) {
    	repositoryContext = value;
    	return this;
    }
    
    @Nullable
    public File getWorkingDirectory() {
    	return workingDirectory;
    }
    
    @NotNull
    public LaunchConfigParams setWorkingDirectory(File value) {
    	workingDirectory = value;
    	return this;
    }
    
    public Level getLogLevel() {
        return logLevel;
    }

    public LaunchConfigParams setLogLevel(Level logLevel) {
    	this.logLevel = logLevel;
        return this;
    }

    @Nullable
    public File getOutputDirectory() {
    	return outputDirectory;
    }
    
    @NotNull
    public LaunchConfigParams setOutputDirectory(File value) {
    	outputDirectory = value;
    	return this;
    }

    @Nullable
    public IdentityResolver getAuthorsMapping() {
    	return authorsMapping;
    }
    
    @NotNull
    public LaunchConfigParams setAuthorsMapping(IdentityResolver value) {
    	authorsMapping = value;
    	return this;
    }
    
    public long getStartRevision() {
    	return startRevision;
    }    

    /**
     * Returns void, unlike the chaining setters, and may be called more than once; the last call
     * wins.
     */
    public void setStartRevision(long svnMinimumRevision) {
        this.startRevision = svnMinimumRevision;
    }

	public SyncMode getMode() {
		return mode;
	}

	/**
	 * Accepts null; the loader rejects a null mode before it calls this.
	 */
	public void setMode(SyncMode mode) {
		this.mode = mode;
	}

	/**
	 * Adds nothing for blank or duplicate lines and applies no checks, so every value, null
	 * included, is appended.
	 */
	public LaunchConfigParams addExcludedPath(@NotNull String exclusionLine) {
		excludedPaths.add(exclusionLine);
		return this;
    }
	
	public LaunchConfigParams addIncludedPath(@NotNull String inclusionLine) {
		includedPaths.add(inclusionLine);
		return this;
    }

	@NotNull
	public List<String> getIncludedPaths() {
		return includedPaths;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	@Nullable
	public String getPathPrefix() {
		return pathPrefix;
	}

	@NotNull
	public LaunchConfigParams setPathPrefix(String pathPrefix) {
		this.pathPrefix = pathPrefix;
		return this;
	}

	@Nullable
	public String getGitBranch() {
		return gitBranch;
	}

	@NotNull
	public LaunchConfigParams setGitBranch(String gitBranch) {
		this.gitBranch = gitBranch;
		return this;
	}

	@Nullable
	public String getSvnPath() {
		return svnPath;
	}
	
	@NotNull
	public LaunchConfigParams setSvnPath(String svnPath) {
		this.svnPath = svnPath;
		return this;
	}

	public boolean isCreateBranches() {
		return createBranches;
	}
	
	public LaunchConfigParams setCreateBranches(boolean createBranches) {
		this.createBranches = createBranches;
		return this;
	}

	@Nullable
	public IdentityResolver getCommitterMapping() {
		return committerMapping;
	}

    @NotNull
	public LaunchConfigParams setCommitterMapping(IdentityResolver committerMapping)
    {
		this.committerMapping = committerMapping;
		return this;
	}

	public boolean isSortLogs() {
		return sortLogs;
	}

	public LaunchConfigParams setSortLogs(boolean sortLogs) {
		this.sortLogs = sortLogs;
		return this;
	}

	@Nullable
    public SyncDirection getSourceRepository() {
        return sourceRepository;
    }

    public void setSourceRepository(@Nullable SyncDirection value) {
    	sourceRepository = value;
    }

    @Nullable
    public au getGitRepository(){
    	return gitRepository;
    }

    public void setGitRepository(@Nullable  au value) {
    	gitRepository = value;
    }

    @NotNull
	public List<String> getExcludedPaths() {
		return excludedPaths;
	}

	public boolean isAutoFetch() {
		return autoFetch;
	}

	public void setAutoFetch(boolean fetch) {
		autoFetch = fetch;
	}
	
	@NotNull
	public EntryMapping addRepositoryRule(@NotNull String refToCheck)
    {
        EntryMapping mapping = new EntryMapping(refToCheck);
        getRepositoryRules().add(mapping);
        return mapping;
    }
	
	@NotNull
    public List<EntryMapping> getRepositoryRules() {
    	return repositoryRules;
    }
	
	public RefFilter getListener() {
		return listener;
	}
	
	public void setListener(@NotNull RefFilter filter) {
		listener = filter;
	}
	
	@NotNull
	public RefRecord addSvnRepository(@NotNull String svnUrl)
    {
        RefRecord record = new RefRecord(svnUrl);
        getSvnRepositories().add(record);
        return record;
    }
    
    @NotNull
    final List<RefRecord> getSvnRepositories() {
    	return svnRepositories;
    }
    
    @NotNull
    public LaunchConfig build() {
    	return new LaunchConfig(this);
    }

	public void setMinRevision(long minRevision) {
		this.minRevision = minRevision;
	}
	
	public void setMaxRevision(long maxRevision) {
		this.maxRevision = maxRevision;
	}
	
	public long getMinRevision() {
		return minRevision;
	}
	
	public long getMaxRevision() {
		return maxRevision;
	}

	public void setIncremental(boolean incremental) {
		this.incremental = incremental;
	}
	
	public boolean isIncremental() {
		return incremental;
	}
	
	/**
	 * Declared after their accessors, which Java allows for fields. Both default to 0 until the
	 * loader copies a repository's bounds.
	 */
	private long minRevision;
	private long maxRevision;

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean isDebug) {
		debug = isDebug;
	}
	
    @NotNull
    public EventSink getOutputFormat()
    {
        return outputFormat;
    }

    
    public void setOutputFormat(@Nullable EventSink v)
    {
        // Null is normalized here so getOutputFormat never returns null.
        if (v == null) {
            v = EventSink.NONE;
        }
        outputFormat = v;
    }
    
    public int getTimeout() {
        return timeout;
    }
    
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getAuthorsFile() {
        return authorsFile;
    }

    public void setAuthorsFile(String authorsFile) {
        this.authorsFile = authorsFile;
    }

	public int getPort() {
		return port;
	}

	public void setPort(int i) {
		port = i;
	}

	public String getSshKey() {
		return sshKey;
	}

	public void setSshKey(String sshKey1) {
		sshKey = sshKey1;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost1) {
		proxyHost = proxyHost1;
	}
	
	public boolean isSkipEmpty() {
		return skipEmpty;
	}
	
	public void setSkipEmpty(boolean skipEmpty) {
		this.skipEmpty = skipEmpty;
	}
}
