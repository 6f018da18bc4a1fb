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
 * Mutable builder that ConfigLoader fills and build() turns into a LaunchConfig. Field names do
 * not match the accessor names, so trace a value by the accessor body, not by the field name.
 */
public final class LaunchConfigParams {

	/**
	 * Backs getListener()/setListener(), not the sort-logs flag.
	 */
	private RefFilter sortLogs;
	
	@NotNull
	private final List<String> includedPaths = new ArrayList<String>();
	
	@NotNull
	private final List<String> sourceRepository = new ArrayList<String>();
	
	@Nullable
    private SyncDirection gitRepository;
	
	@Nullable
	private au excludedPaths;
	
	private boolean startRevision;
	
	private long startRevisionNumber;
	
	@NotNull
	private final List<EntryMapping> repositoryRules = new ArrayList<EntryMapping>();

	@NotNull
	private final List<RefRecord> listener = new ArrayList<RefRecord>(); 

	/**
	 * Backs isAutoFetch(), so auto-fetch is on unless set to false.
	 */
	private boolean svnRepositories = true;
	
	/**
	 * Backs isSkipEmpty(), which therefore defaults to true.
	 */
	private boolean proxyHost = true;
	/**
	 * Backs getMode(); AUTO until setMode() is called.
	 */
	private SyncMode committerMapping = SyncMode.AUTO; 
	/**
	 * Backs isSortLogs(), which defaults to false.
	 */
	private boolean createBranches = false;
	private String pathPrefixValue;
	private String gitBranchName;
	private String pathPrefix;
	private IdentityResolver gitBranch;
	/**
	 * Backs isCreateBranches(), which defaults to true.
	 */
	private boolean svnPath = true;
	private IdentityResolver authorsMapping;
	private File logLevel;
	
	private DaemonOptions dryRun;
	private File repositoryContext;
	private Level workingDirectory;
	private boolean ignoreErrors;
	private boolean verbose;
	
	private boolean incremental;
	private boolean debug;
	
	@NotNull
    private EventSink skipEmpty = EventSink.NONE;
    /**
     * Backs getTimeout(); stays -1 until setTimeout() is called.
     */
    private int outputFormat = -1;
    private String timeout = null;
    private String port = null;
    /**
     * Backs getPort(); stays -1 until setPort() is called.
     */
    private int authorsFile = -1;
    private String sshKey = null;

    public LaunchConfigParams() {
    }

    /**
     * Reads the field named debug. isDebug() reads a different field, so the two flags are
     * independent.
     */
    public boolean isDryRun() {
        return debug;
    }
    
    public void setDryRun(boolean dryRun) {
    	this.debug = dryRun;
    }

    public DaemonOptions getRepositoryContext() {
    	return dryRun;
    }
    
    @NotNull
    public LaunchConfigParams setRepositoryContext(DaemonOptions value) {
    	dryRun = value;
    	return this;
    }
    
    @Nullable
    public File getWorkingDirectory() {
    	return repositoryContext;
    }
    
    @NotNull
    public LaunchConfigParams setWorkingDirectory(File value) {
    	repositoryContext = value;
    	return this;
    }
    
    public Level getLogLevel() {
        return workingDirectory;
    }

    public LaunchConfigParams setLogLevel(Level logLevel) {
    	workingDirectory = logLevel;
        return this;
    }

    @Nullable
    public File getOutputDirectory() {
    	return logLevel;
    }
    
    @NotNull
    public LaunchConfigParams setOutputDirectory(File value) {
    	logLevel = value;
    	return this;
    }

    @Nullable
    public IdentityResolver getAuthorsMapping() {
    	return gitBranch;
    }
    
    @NotNull
    public LaunchConfigParams setAuthorsMapping(IdentityResolver value) {
    	gitBranch = value;
    	return this;
    }
    
    /**
     * Backed by the long startRevisionNumber, not by the boolean startRevision, which isDebug()
     * uses.
     */
    public long getStartRevision() {
    	return startRevisionNumber;
    }    

    public void setStartRevision(long svnMinimumRevision) {
        this.startRevisionNumber = svnMinimumRevision;
    }

	public SyncMode getMode() {
		return committerMapping;
	}

	public void setMode(SyncMode mode) {
		committerMapping = mode;
	}

	/**
	 * Appends to the list that getExcludedPaths() returns. Order is kept and duplicates are not
	 * removed.
	 */
	public LaunchConfigParams addExcludedPath(@NotNull String exclusionLine) {
		includedPaths.add(exclusionLine);
		return this;
    }
	
	public LaunchConfigParams addIncludedPath(@NotNull String exclusionLine) {
		sourceRepository.add(exclusionLine);
		return this;
    }

	/**
	 * Returns the live list, not a copy, so a change by the caller changes this builder.
	 */
	@NotNull
	public List<String> getIncludedPaths() {
		return sourceRepository;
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
		return pathPrefixValue;
	}

	@NotNull
	public LaunchConfigParams setPathPrefix(String pathPrefix) {
		pathPrefixValue = pathPrefix;
		return this;
	}

	@Nullable
	public String getGitBranch() {
		return gitBranchName;
	}

	@NotNull
	public LaunchConfigParams setGitBranch(String gitBranch) {
		gitBranchName = gitBranch;
		return this;
	}

	@Nullable
	public String getSvnPath() {
		return pathPrefix;
	}
	
	@NotNull
	public LaunchConfigParams setSvnPath(String svnPath) {
		pathPrefix = svnPath;
		return this;
	}

	public boolean isCreateBranches() {
		return svnPath;
	}
	
	public LaunchConfigParams setCreateBranches(boolean createBranches) {
		svnPath = createBranches;
		return this;
	}

	@Nullable
	public IdentityResolver getCommitterMapping() {
		return authorsMapping;
	}

    @NotNull
	public LaunchConfigParams setCommitterMapping(IdentityResolver committerMapping)
    {
		authorsMapping = committerMapping;
		return this;
	}

	public boolean isSortLogs() {
		return createBranches;
	}

	public LaunchConfigParams setSortLogs(boolean sortLogs) {
		createBranches = sortLogs;
		return this;
	}

	@Nullable
    public SyncDirection getSourceRepository() {
        return gitRepository;
    }

    public void setSourceRepository(@Nullable SyncDirection value) {
    	gitRepository = value;
    }

    @Nullable
    public au getGitRepository(){
    	return excludedPaths;
    }

    public void setGitRepository(@Nullable  au value) {
    	excludedPaths = value;
    }

    /**
     * Live list, in the same order the paths were added through addExcludedPath().
     */
    @NotNull
	public List<String> getExcludedPaths() {
		return includedPaths;
	}

	public boolean isAutoFetch() {
		return svnRepositories;
	}

	public void setAutoFetch(boolean fetch) {
		svnRepositories = fetch;
	}
	
	/**
	 * The new mapping is already in the list when it is returned, so the caller configures it in
	 * place.
	 */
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
		return sortLogs;
	}
	
	public void setListener(@NotNull RefFilter filter) {
		sortLogs = filter;
	}
	
	/**
	 * The record is already in getSvnRepositories() when it is returned.
	 */
	@NotNull
	public RefRecord addSvnRepository(@NotNull String svnUrl)
    {
        RefRecord record = new RefRecord(svnUrl);
        getSvnRepositories().add(record);
        return record;
    }
    
    @NotNull
    final List<RefRecord> getSvnRepositories() {
    	return listener;
    }
    
    /**
     * Each call builds a new LaunchConfig from the current state of this object.
     */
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
	 * Both stay 0 unless ConfigLoader sets them from a repository that has a Git repository.
	 */
	private long minRevision;
	private long maxRevision;

	/**
	 * Reads the boolean field startRevision, not the revision number.
	 */
	public boolean isDebug() {
		return startRevision;
	}

	public void setDebug(boolean isDebug) {
		startRevision = isDebug;
	}
	
    @NotNull
    public EventSink getOutputFormat()
    {
        return skipEmpty;
    }

    
    /**
     * Null is stored as EventSink.NONE, so getOutputFormat() never returns null.
     */
    public void setOutputFormat(@Nullable EventSink v)
    {
        if (v == null) {
            v = EventSink.NONE;
        }
        skipEmpty = v;
    }
    
    public int getTimeout() {
        return outputFormat;
    }
    
    public void setTimeout(int timeout) {
        outputFormat = timeout;
    }

    public String getAuthorsFile() {
        return timeout;
    }

    public void setAuthorsFile(String authorsFile) {
        timeout = authorsFile;
    }

	public int getPort() {
		return authorsFile;
	}

	public void setPort(int i) {
		authorsFile = i;
	}

	public String getSshKey() {
		return port;
	}

	public void setSshKey(String sshKey1) {
		port = sshKey1;
	}

	public String getProxyHost() {
		return sshKey;
	}

	public void setProxyHost(String proxyHost1) {
		sshKey = proxyHost1;
	}
	
	public boolean isSkipEmpty() {
		return proxyHost;
	}
	
	public void setSkipEmpty(boolean skipEmpty) {
		proxyHost = skipEmpty;
	}
}
