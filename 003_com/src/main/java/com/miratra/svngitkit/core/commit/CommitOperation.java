/*
 * Commits the difference between two Git tree states to a Subversion repository as one revision,
 * either as an update of an existing directory, as a copy (with optional replacement), or as a
 * deletion. perform opens a repository for each network attempt and calls commitAttempt, which
 * runs commitTree once or, in copy mode with retry set, repeatedly. commitTree probes which parent
 * paths exist, opens an SVNKit commit editor with revision properties, and hands off to
 * commitEdit, which wraps that editor in a chain of editors, opens the root and parents in
 * openEditTree, and then either walks the tree diff in commitDiff or just closes the directories.
 * After a successful commit, setRevisionProps may set svn:author and svn:date on the new revision.
 * The fields relativePath, defaultRevision, revisionCache and commitInfo are shared across these
 * calls and across retries.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.error.ChecksumException;
import com.miratra.svngitkit.core.error.FlaggedException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.NetworkException;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.GitUpdateEditor;
import com.miratra.svngitkit.core.internal.MergeInfo;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.FileChange;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.properties.PropertyProvider;
import com.miratra.svngitkit.core.internal.editor.AddedPathsEditor;
import com.miratra.svngitkit.core.internal.editor.DeferredEditor;
import com.miratra.svngitkit.core.internal.editor.DispatchState;
import com.miratra.svngitkit.core.internal.editor.CompositePathFilter;
import com.miratra.svngitkit.core.internal.editor.LoggingEditor;
import com.miratra.svngitkit.core.internal.editor.MetadataEditor;
import com.miratra.svngitkit.core.internal.editor.OrderedEditor;
import com.miratra.svngitkit.core.internal.editor.PathFilterEditor;
import com.miratra.svngitkit.core.internal.editor.RawEditor;
import com.miratra.svngitkit.core.internal.editor.SvnEditor;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.attributes2.TreeWalker;
import com.miratra.svngitkit.core.internal.attributes2.FileNode;
import com.miratra.svngitkit.core.internal.attributes2.TreeDirectory;
import com.miratra.svngitkit.core.internal.attributes2.TreeSource;
import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;
import com.miratra.svngitkit.core.internal.attributes.special.EolHandler;
import com.miratra.svngitkit.core.internal.attributes.special.ExecutableBitHandler;
import com.miratra.svngitkit.core.internal.attributes.special.ExternalsHandler;
import com.miratra.svngitkit.core.internal.attributes.special.IgnoreHandler;
import com.miratra.svngitkit.core.internal.attributes.special.SvnAttributesHandler;
import com.miratra.svngitkit.core.internal.attributes.special.TreeHandler;
import com.miratra.svngitkit.core.internal.attributes.special.SymlinkHandler;
import com.miratra.svngitkit.core.internal.rename.RenameAwareTreeWalk;
import com.miratra.svngitkit.core.internal.rename.RenameTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;

/*
 * Converts tree states into SVN commits.
*/
public class CommitOperation extends AbstractSvnOperation {

	/**
	 * Upper bound on commitTree calls in the copy path when retry is set: tries is decremented
	 * before each call and the failure is rethrown once it reaches 0, so with 10 at most ten calls
	 * are made.
	 */
	private static final int MAX_RETRIES = 10;

	// Minimum share of common files required to treat a directory pair as a rename
	private static final double SIMILARITY_THRESHOLD = 0.7;
	
	/**
	 * Set only through setSession, which also copies the session URL into url.
	 */
	private SvnSession session;
	private final CommitId oldTree;
	private final CommitId newTree;
	/**
	 * Revision the old tree is based on; used to open the target directory, as the fallback
	 * copy-source revision and as the default in getPathRevision.
	 */
	private final long baseRevision;
	private final Branch targetPath;
	/**
	 * Passed as the log message to getCommitEditor; init sets it to "" and beforePerform asserts
	 * it is non-null.
	 */
	private String commitMessage;
	/**
	 * When true, commitDiff aborts the edit and returns null instead of committing if nothing
	 * changed, the commit is not a copy and there are no extra paths.
	 */
	private boolean ignoreEmpty;
	/**
	 * Base URL the repository is pointed at unless skip-check moves it to the root; relativePath
	 * is computed against it.
	 */
	private RefSpec url;
	/**
	 * Non-null switches the operation into copy mode (isCopy). In commitAttempt it is passed as
	 * the old path and targetPath as the new path, so openEditTree adds this path as a copy of
	 * targetPath.
	 */
	private Branch copyFromPath;
	private boolean retry;
	/**
	 * With replaceMode or deleting set, commitEdit skips the diff walk and only closes the opened
	 * directories before closing the edit.
	 */
	private boolean replaceMode;
	private boolean allowReplace;
	private SVNCommitInfo commitInfo;
	/**
	 * These four flags are read from the config in loadFeatures and choose which handlers
	 * buildFilterChain and which filters buildFilters add, and they are passed to GitSvnSettings
	 * in buildEditorChain.
	 */
	private boolean fileProps;
	private boolean dirProps;
	private boolean textDelta;
	private boolean binaryDelta;
	/* If true, look for similar deleted files and dirs to create renames */
	private boolean detectRenames;
	private boolean detectMoves;
	/**
	 * -1 means "use baseRevision"; see getEffectiveRevision.
	 */
	private long targetRevision;
	/**
	 * When set, notifyListener hands it the editor chain and the commit is then treated as having
	 * changes.
	 */
	private MergeInfo listener;
	private PropertyProvider revisionFilter;
	private boolean deleting;
	private String author;
	private Date date;
	/**
	 * Selects how author is applied: FSFS_BASIC_AUTH_MANAGER uses it as the login name,
	 * WITHIN_AND_AFTER_TRANSACTION puts svn:author into the transaction and may set it again
	 * afterwards, AFTER_TRANSACTION only sets it after the commit.
	 */
	private ProcessingMode authMode;
	/**
	 * FSFS_WITHIN_TRANSACTION puts svn:date into the commit editor's revision properties;
	 * AFTER_TRANSACTION sets it on the revision after the commit.
	 */
	private TransactionPhase dateMode;
	/**
	 * String paths deleted in the same commit; an empty string names the root and makes validate
	 * throw.
	 */
	private Set extraPaths;
	/**
	 * When true, the repository is pointed at its root and the existing ancestors of the
	 * configured URL are probed, so the URL itself need not exist yet.
	 */
	private boolean skipCheck;
	private boolean useCache;
	/**
	 * Extra revision properties merged into the commit editor's properties after svn:date and
	 * svn:author, so same-named entries from here take their place.
	 */
	private SVNProperties revProps;
	/**
	 * Path of a URL relative to url, set by updateRelativePath; it stays null until the skip-check
	 * path sets it.
	 */
	private String relativePath;
	private RepositoryListener conflictPolicy;
	/**
	 * Callbacks invoked around openDir, deleteEntry and addDir of the target directory in
	 * openEditTree; PathEventListener.NONE by default.
	 */
	PathEventListener hooks;
	/**
	 * Network retry counter used by perform; null makes perform fall back to RetryCounter.ZERO.
	 */
	private RetryCounter retries;
	/**
	 * Map from path String to Long revision: getBaseRevision takes the maximum of its values and
	 * getRevisionFor looks up a single path.
	 */
	private Map revisionCache;
	/**
	 * Latest repository revision, fetched lazily; -1 means not fetched yet. Once fetched it is
	 * reused for the life of this object, including across network retries.
	 */
	private long defaultRevision;
	/**
	 * When true, getPathRevision returns -1 and deleteEntry is given -1, so no base revisions are
	 * sent for those calls.
	 */
	private boolean ignoreRevisions;

	/**
	 * setSession must run before anything reads url, since it copies the session URL; loadFeatures
	 * relies on context, which super(context) provides.
	 */
	public CommitOperation(GitContext context, SvnSession session, CommitId oldTree, CommitId newTree, Branch targetPath, long baseRevision) {
		super(context);

		setSession(session);

		this.targetPath = targetPath;
		this.oldTree = oldTree;
		this.newTree = newTree;
		this.baseRevision = baseRevision;

		skipCheck = false;
		conflictPolicy = RepositoryListener.DEFAULT;
		detectMoves = true;
		loadFeatures();
		commitInfo = null;
		hooks = PathEventListener.NONE;
		authMode = ProcessingMode.FSFS_BASIC_AUTH_MANAGER;
		dateMode = TransactionPhase.FSFS_WITHIN_TRANSACTION;
		defaultRevision = -1;
		ignoreRevisions = false;
		revisionCache = new HashMap();
		useCache = false;
	}
	
	@Override
	public void perform(final SyncListener listener) {
		// Runs before validate, so it is done before any root check or network attempt.
		ExecutableSupport.check(session);

		validate();
		
		// Commit tree to Subversion
		SVNCommitInfo info = null;
		NetworkException networkFailure = null;
		RetryCounter counter = getRetries() != null ? getRetries() : RetryCounter.ZERO;

		// Retries only on NetworkException: each failure uses up one count from the RetryCounter
		// and resets the pooled connections. With no counter set, RetryCounter.ZERO is used, so
		// whether even one attempt runs depends on what ZERO.canRetry() returns.
		while (counter.canRetry()) {
			// The skip-check flag is read again on each attempt, and each attempt gets a freshly
			// opened repository.
			final boolean _skipCheck = getSkipCheck();
			final SVNRepository repository = openRepository(_skipCheck);
			
			try {
				// info is the previous attempt's result, which is null on the first pass.
				info = commitAttempt(listener, repository, info, _skipCheck);
				// Runs only after commitAttempt returned normally; it returns early when no
				// revision was made.
				setRevisionProps(repository, info); 

				networkFailure = null;
				break;
			} catch (NetworkException e) {
				networkFailure = e;
				counter.decrement();
				// Drops cached state so that the next attempt starts without data from the failed
				// connection.
				context.getCache().clear();
				if (counter.canRetry()) {
					Log.getLogger().warn("Temporary network problems, retrying", e);
				}
			}
		}
		
		// If every attempt failed, this is the last NetworkException seen. Any other exception
		// has already left the loop without a retry.
		if (networkFailure != null) {
			throw networkFailure;
		}
	}
	
	/**
	 * Rejects a root deletion or replacement before any network call is made.
	 */
	private void validate() {
		if (isRootModified()) {
			throw new GitKitException2("Unable to translate deletion or replacement of project root to SVN");
		}
	}

	/**
	 * True when the target is the empty path and the operation deletes or replaces it, or when any
	 * extra path is "". Example: targetPath "" with deleting set returns true and validate throws.
	 */
	private boolean isRootModified() {
		if (isEmptyPath(targetPath) && (deleting || replaceMode)) {
			return true;
		}

		if (extraPaths != null) {
			for (Iterator it = extraPaths.iterator(); it.hasNext();) {
				String path = (String) it.next();
	
				if (path.length() == 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A null branch is not treated as empty.
	 */
	private static boolean isEmptyPath(final Branch aTargetPath) {
		return aTargetPath != null && aTargetPath.getPath().length() == 0;
	}

	/**
	 * The _skipCheck parameter is a local copy: if the path at url exists at HEAD, skip-check is
	 * turned off for this attempt and the normal checks run; otherwise the location is moved to
	 * the root.
	 */
	private SVNCommitInfo commitAttempt(final SyncListener listener, final SVNRepository repository, SVNCommitInfo info, boolean _skipCheck) {
		if (_skipCheck) {
			// openRepository has already moved the location to the root in skip-check mode; it is
			// reset to url here so that "" probes the configured URL itself.
			setRepositoryLocation(repository, false);

			if (pathExists(repository, "", -1)) {
				_skipCheck = false;
			} else {
				// Switch to the repository root
				setRepositoryLocation(repository, true);
			}
		}
		
		if (!isCopy()) {
			if (!_skipCheck) {
				checkTargetExists(session, targetPath);
			}

			// Plain commit: targetPath is the only path and no copy source is given.
			info = commitTree(repository, targetPath, null, oldTree, newTree, listener, _skipCheck);
		} else {
			// We create a copy from existing path.
			
			if (retry) {
				// Retry on conflicts until the limit is reached
				boolean shouldRetry;

				// Example with 10: the first failure leaves tries at 9, so the call is repeated;
				// after the tenth failing call tries is 0 and the exception propagates. A
				// FlaggedException whose isFlag() is true is rethrown at once without a retry.
				int tries = MAX_RETRIES;

				do {
					shouldRetry = false;

					try {
						tries--;
						info = commitTree(repository, copyFromPath, targetPath, oldTree, newTree, listener, _skipCheck);
					} catch (final FlaggedException e) {
						if (tries == 0) {
							throw e;
						}
						if (e.isFlag()) {
							throw e;
						}

						shouldRetry = true;
					}
				} while (retry && shouldRetry);
			} else {
				info = commitTree(repository, copyFromPath, targetPath, oldTree, newTree, listener, _skipCheck);
			}
		}
		return info;
	}
	
	/**
	 * Each call opens a new repository from the session and points it at either the root or url.
	 */
	private SVNRepository openRepository(final boolean _skipCheck) {
		final SVNRepository repository = session.openRepository(url, true);

		setRepositoryLocation(repository, _skipCheck);

		return repository;
	}

	/**
	 * In skip-check mode the location is moved to the repository root and relativePath is
	 * recomputed from the root URL against url; otherwise the location is url.
	 */
	private void setRepositoryLocation(final SVNRepository repository, final boolean _skipCheck) {
		try {
			if (_skipCheck) {
				final SVNURL repositoryRoot = fetchRepositoryRoot(repository);

				updateRelativePath(RefSpec.wrap(repositoryRoot));

				repository.setLocation(repositoryRoot, false);
			} else {
				repository.setLocation(this.url.getSvnUrl(), false);
			}
		} catch (final SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * Tries the root known without a server round trip first, and forces a connection only when
	 * that is unknown.
	 */
	private SVNURL fetchRepositoryRoot(final SVNRepository repository) throws SVNException {
		SVNURL repositoryRoot = repository.getRepositoryRoot(false);

		if (repositoryRoot == null) {
			repositoryRoot = repository.getRepositoryRoot(true);
		}
		return repositoryRoot;
	}
	
	/**
	 * The author is used as the login name with an empty password only in FSFS_BASIC_AUTH_MANAGER
	 * mode; in other modes the repository's authentication manager is left as is.
	 */
	private void applyAuthentication(final SVNRepository repository) {		
		final String author = getAuthor();

		if (author != null && getAuthMode() == ProcessingMode.FSFS_BASIC_AUTH_MANAGER) {
			repository.setAuthenticationManager(new BasicAuthenticationManager(author, ""));
		}
	}

	/**
	 * Preconditions: message, session, targetPath and url are asserted in every case; both trees
	 * only for a plain commit; copyFromPath when replacing; and replace and delete may not both be
	 * set.
	 */
	@Override
	protected void beforePerform() {
		Log.assertNotNull((Object) commitMessage);

		Log.assertNotNull(session);
		if (!replaceMode && !deleting) {
			Log.assertNotNull(oldTree);
			Log.assertNotNull(newTree);
		}
		Log.assertNotNull(targetPath);
		Log.assertNotNull(url);
		if (replaceMode) {
			Log.assertNotNull(copyFromPath);
		}
		Log.assertTrue(!replaceMode || !deleting);
	}
	
	public void setIgnoreEmpty(final boolean aIgnoreEmpty) {
		ignoreEmpty = aIgnoreEmpty;
	}

	public void setUrl(RefSpec aUrl) {
		url = aUrl;
	}

	public void setCopyFromPath(Branch aCopyPath) {
		copyFromPath = aCopyPath;
	}

	public void setCommitMessage(final String aCommitMessage) {
		commitMessage = aCommitMessage;
	}
	
	public void setRetry(boolean aRetry) {
		retry = aRetry;
	}
	
	public void setReplaceMode(boolean aReplaceMode) {
		replaceMode = aReplaceMode;
	}
	
	public void setAllowReplace(final boolean aAllowReplace) {
		allowReplace = aAllowReplace;
	}
	
	public SVNCommitInfo getCommitInfo() {
		return commitInfo;
	}
	
	/**
	 * -1 until a commit info has been stored; an aborted empty commit does not store one.
	 */
	public long getCommitRevision() {
		return getCommitInfo() == null ? -1 : getCommitInfo().getNewRevision();
	}

	public void setDetectRenames(boolean _detectRenames) {
		detectRenames = _detectRenames;
	}

	public void setDetectMoves(boolean _detectMoves) {
		detectMoves = _detectMoves;
	}

	public void setTargetRevision(final long aTargetRevision) {
		targetRevision = aTargetRevision;
	}

	public void setListener(final MergeInfo aListener) {
		listener = aListener;
	}

	public void setRevisionFilter(final PropertyProvider aPropertyProvider) {
		revisionFilter = aPropertyProvider;
	}

	public void setDeleting(final boolean aDeleting) {
		deleting = aDeleting;
	}

	public void setAuthor(final String aAuthor) {
		author = aAuthor;
	}

	public void setDate(final Date aDate) {
		date = aDate;
	}

	public void setExtraPaths(final Set value) {
		extraPaths = value;
	}

	public String getAuthor() {
		return author;
	}

	public Date getDate() {
		return date;
	}

	public void setSkipCheck(boolean _skipCheck) {
		skipCheck = _skipCheck;
	}

	public boolean getSkipCheck() {
		return skipCheck;
	}

	public boolean getUseCache() {
		return useCache;
	}

	public void setUseCache(boolean aUseCache) {
		useCache = aUseCache;
	}

	public RepositoryListener getConflictPolicy() {
		return conflictPolicy;
	}

	public void setConflictPolicy(final RepositoryListener aConflictPolicy) {
		conflictPolicy = aConflictPolicy;
	}

	public void setHooks(final PathEventListener value) {
		hooks = value;
	}

	public RetryCounter getRetries() {
		return retries;
	}

	public void setRetries(final RetryCounter aRetries) {
		retries = aRetries;
	}

	/**
	 * Replaces the map; keys must be path Strings and values Longs, because getRevisionFor and
	 * getBaseRevision cast them.
	 */
	public void setRevisionCache(Map aRevisionCache) {
		revisionCache = aRevisionCache;
	}

	public void setAuthMode(ProcessingMode aAuthMode) {
		authMode = aAuthMode;
	}

	public void setDateMode(TransactionPhase aDateMode) {
		dateMode = aDateMode;
	}

	private ProcessingMode getAuthMode() {
		return authMode;
	}

	private TransactionPhase getDateMode() {
		return dateMode;
	}

	public void setRevProps(SVNProperties aRevProps) {
		revProps = aRevProps;
	}

	public void setIgnoreRevisions(boolean aIgnoreRevisions) {
		ignoreRevisions = aIgnoreRevisions;
	}
	
	/**
	 * Called with the repository root URL or with the deepest existing parent URL; relativePath
	 * depends on which call ran last.
	 */
	private void updateRelativePath(final RefSpec newFullUrl) {
		relativePath = RefSpec.relativePath(newFullUrl, url);
	}

	private String getRelativePath() {
		return relativePath;
	}
	
	public void setCommitInfo(final SVNCommitInfo value) {
		commitInfo = value;
	}
	
	// Helpers
	
	private void setSession(final SvnSession value) {
		session = value;

		setUrl(session.getUrl());
	}

	/**
	 * Loads the config from the context's ref store before reading the four feature flags.
	 */
	private void loadFeatures() {
		final GitConfigFile config = context.getRefStore();
		config.load();
		dirProps = config.isProcessKeywords();
		fileProps = config.isProcessIgnores();
		textDelta = config.isProcessEols();
		binaryDelta = config.isProcessOtherProperties();
	}

	/**
	 * Defaults: empty message, empty commits skipped, not a copy, no retry or replace, rename
	 * detection on, targetRevision -1 (meaning baseRevision), not deleting and no extra revision
	 * properties.
	 */
	@Override
	protected void init() {
		setCommitMessage("");
		setIgnoreEmpty(true);
		setCopyFromPath(null);
		setRetry(false);
		setReplaceMode(false);
		setAllowReplace(false);
		setDetectRenames(true);
		setTargetRevision(-1);
		setRevisionFilter(PropertyProvider.DEFAULT);
		setDeleting(false);
		setRevProps(null);
	}

	/**
	 * Throws if the target path doesn't exist in SVN, unless a copy is committed.
	 */
	private void checkTargetExists(final SvnSession session, final Branch targetPath) {
		final String localPath = targetPath.getPath();
		final RefSpec targetUrl = url.append(localPath, false);
		// Existence is checked at HEAD (-1) with the full URL of the target under url.
		boolean targetExists = session.exists(targetUrl, -1, true);

		if (!targetExists && !isCopy()) {
			// We are updating or deleting some tree, it must exist

			if (!deleting) {
				throw new FlaggedException("Cannot commit: SVN URL " + targetUrl + " does not exist in the repository in r" + baseRevision);
			} else {
				throw new FlaggedException("Cannot delete '" + localPath + "': it doesn't exist in the repository");
			}
		}
	}

	private SVNCommitInfo commitTree(final SVNRepository repository, final Branch oldPath, final Branch newPath, final CommitId oldTree, final CommitId newTree, final SyncListener listener, final boolean _skipCheck) {
		final Set cachedPaths;
		final Set existingPaths;
		final boolean isReal;
		ISVNEditor editor;

		try {
			// A deletion needs the path to be present at HEAD; checkNotDeleted throws otherwise.
			if (deleting) {
				checkNotDeleted(oldPath);
			}
			
			// Existing ancestors are collected only in skip-check mode; otherwise cachedPaths
			// stays null.
			if (_skipCheck) {
				cachedPaths = collectParentPaths(session, _skipCheck);
			} else {
				cachedPaths = null;
			}
			
			// isReal is false when the configured URL's own path is not among the existing
			// ancestors; then it does not exist yet and no existing paths under it are collected.
			if (_skipCheck && cachedPaths != null) {
				isReal = cachedPaths.contains(getRelativePath());
			} else {
				isReal = true;
			}
			
			if (isReal) {
				existingPaths = collectExistingPaths(session, oldPath, baseRevision);
			} else {
				existingPaths = Collections.emptySet();
			}
			
			// Set target path to the deepest existing parent
			if (_skipCheck && cachedPaths != null) {
				// Starts at the root "" and moves to each cached path that isAncestorPath places
				// under the current pick; relativePath is then set to that parent's URL.
				String target = "";

				for (Iterator it = cachedPaths.iterator(); it.hasNext(); ) {
					final String path = (String) it.next();

					if (PathUtils.isAncestorPath(path, target, false)) {
						target = path;
					}
				}
				
				updateRelativePath(RefSpec.wrap(fetchRepositoryRoot(repository).appendPath(target, false)));
			} else {
				repository.setLocation(this.url.getSvnUrl(), false);
			}
						
			setRepositoryLocation(repository, _skipCheck);
			// The conflict policy gets false before the commit editor opens; setRevisionProps
			// calls it with true after the commit.
			applyConflictPolicy(repository, false);

			editor = createCommitEditor(repository);
		} catch (final SVNException e) {
			throw GitKitException2.wrap(e);
		}

		// Called outside the try, so it does its own error wrapping and abort handling.
		return commitEdit(editor, oldPath, newPath, oldTree, newTree, listener, existingPaths, cachedPaths, _skipCheck);
	}

	private void applyConflictPolicy(final SVNRepository repository, final boolean value) {
		getConflictPolicy().onOpen(repository, value);
	}

	/**
	 * Authentication is applied before getCommitEditor so that the commit uses it; no lock tokens
	 * are sent, locks are not kept and no mediator is given.
	 */
	private ISVNEditor createCommitEditor(final SVNRepository repository) throws SVNException {
		applyAuthentication(repository);
		return repository.getCommitEditor(commitMessage, null /* Lock Tokens */, false /* Keep Locks */, buildRevisionProps(), null);
	}

	/**
	 * Example: with a date set and dateMode FSFS_WITHIN_TRANSACTION, svn:date goes into the
	 * transaction; svn:author is added only in WITHIN_AND_AFTER_TRANSACTION mode, because in
	 * FSFS_BASIC_AUTH_MANAGER mode the author reaches the server through authentication.
	 */
	private SVNProperties buildRevisionProps() {
		final SVNProperties props = new SVNProperties();

		if (getDate() != null && getDateMode() == TransactionPhase.FSFS_WITHIN_TRANSACTION) {
			props.put("svn:date", SVNDate.formatDate(getDate()));
		}

		if (getAuthor() != null && getAuthMode() == ProcessingMode.WITHIN_AND_AFTER_TRANSACTION) {
			props.put("svn:author", getAuthor());
		}
		
		if (revProps != null) {
			props.putAll(revProps);
		}
		
		return props;
	}

	/**
	 * Queries HEAD through the session's repository; a null info means the path is absent and the
	 * deletion is refused.
	 */
	private void checkNotDeleted(final Branch targetPath) throws SVNException {
		final boolean deleted = session.getRepository().info(targetPath.getPath(), -1) == null;

		if (deleted) {
			throw new FlaggedException("The directory " + this.targetPath.getPath() + " is already deleted");
		}
	}

	private SVNCommitInfo commitEdit(final ISVNEditor editor, final Branch oldPath, final Branch newPath, final CommitId oldTree, final CommitId newTree, final SyncListener listener, final Set existingPaths, final Set cachedPaths, final boolean _skipCheck) {
		// Built before the try, so a failure while building the chain leaves no edit to abort.
		final SvnEditor svnEditor = buildEditorChain(editor, cachedPaths, existingPaths, _skipCheck);

		try {
			openEditTree(svnEditor, oldPath, newPath, existingPaths, listener);
			
			final boolean hasChanges;
			
			// Only a plain commit walks the tree diff; replace and delete operations only close
			// what openEditTree opened.
			if (!replaceMode && !deleting) {
				try {
					hasChanges = notifyListener(svnEditor);
				} catch (final SVNException e) {
					throw GitKitException2.wrap(e);
				} catch (final IOException e) {
					throw GitKitException2.wrap(e);
				}
				
				return commitDiff(oldTree, newTree, listener, oldPath.getPath(), newPath == null ? null : newPath.getPath(), svnEditor, hasChanges);
			} else {
				try {
					// Closes one directory per segment of oldPath, matching the ancestors and
					// target opened in openEditTree. Example: "a/b" closes at "a/b", then at "a",
					// and stops at "", giving two closeDir calls.
					for (String p = oldPath.getPath(); p.length() > 0; p = PathUtils.getParent(p)) {
						svnEditor.closeDir();
					}
					
					final SVNCommitInfo info = svnEditor.closeEdit();

					setCommitInfo(info);
					
					return info;
				} catch (final Exception e) {
					// The svn editors throw SVNException and IOException unchecked.
					throw GitKitException2.wrap(e);
				}
			}
		} catch (final Throwable e) {
			if (svnEditor != null) {
				try {
					svnEditor.abortEdit();
				} catch (final Exception abortEx) {
					Log.getLogger().warn(abortEx.getMessage(), abortEx);
				}
			}
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * With a MergeInfo listener set, the result is true whatever applyChanges did, so the commit
	 * is never skipped as empty.
	 */
	private boolean notifyListener(final SvnEditor svnEditor) throws SVNException, IOException {
		final boolean hasChanges;
		if (listener != null) {
			hasChanges = true;
			listener.applyChanges(svnEditor);
		} else {
			hasChanges = false;
		}
		
		return hasChanges;
	}

	/**
	 * Takes the highest non-null cached revision; if the cache is empty or every value is -1, it
	 * falls back to the latest revision, fetched once. Example: {a=5, b=9} gives 9.
	 */
	private long getBaseRevision(final SvnSession session) {
		long result = -1;

		for (Iterator it = revisionCache.entrySet().iterator(); it.hasNext();) {
			final Map.Entry entry = (Map.Entry) it.next();
			final Long cachedRevision = (Long) entry.getValue();

			if (cachedRevision != null) {
				result = Math.max(result, cachedRevision.longValue());
			}
		}

		if (result != -1) {
			return result;
		}

		if (defaultRevision == -1) {
			defaultRevision = session.getLatestRevision();
		}

		return defaultRevision;
	}

	/**
	 * A missing or -1 entry falls back to the lazily fetched latest revision; otherwise the cached
	 * value is returned.
	 */
	private long getRevisionFor(final String path, final SvnSession session) {
		final Long cachedRevision = (Long) revisionCache.get(path);

		if (cachedRevision == null || cachedRevision.longValue() == -1) {
			if (defaultRevision == -1) {
				defaultRevision = session.getLatestRevision();
			}
			return defaultRevision;
		}

		return cachedRevision.longValue();
	}

	/**
	 * The root "" is always included. Ancestors of relativePath are probed at HEAD in reversed
	 * segment order; after the first one that exists, every later one is added without another
	 * query.
	 */
	private Set collectParentPaths(final SvnSession session, final boolean _skipCheck) {
		final Set result = new HashSet();
		final SVNRepository repository = session.getRepository();
		// In skip-check mode this sets relativePath, which the assertNotNull on the next line
		// requires.
		setRepositoryLocation(repository, _skipCheck);
		
		final Iterable ancestors = PathUtils.segmentsFrom((String) Log.assertNotNull(getRelativePath()), 1, true);
		final List reversedAncestors = new ArrayList();
		
		for (Iterator it = ancestors.iterator(); it.hasNext();)	{
			final String path = (String) it.next();
			reversedAncestors.add(path);
		}
		
		Collections.reverse(reversedAncestors);

		boolean exists = false;

		result.add("");
		
		for (Iterator it = reversedAncestors.iterator(); it.hasNext();) {
			final String path = (String) it.next();

			if (exists || pathExists(repository, path, -1)) {
				result.add(path);
				exists = true;
			}
		}
		
		return result;
	}
	
	/**
	 * An empty branch path returns an empty set, so the root is never included. Otherwise there is
	 * one HEAD info request per ancestor plus one for the path itself, all relative to url.
	 */
	private Set collectExistingPaths(final SvnSession session, final Branch branch, final long rev) {
		final Set result = new HashSet();
		final String path = branch.getPath();

		if (path.length() == 0) {
			return result;
		}
				
		final SVNRepository repository = session.getRepository();
		
		try {
			repository.setLocation(this.url.getSvnUrl(), false);
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		}

		final Iterable parents = PathUtils.segmentsFrom(path, 1, false);
		
		for (Iterator it = parents.iterator(); it.hasNext();) {
			final String parent = (String) it.next();
			
			if (pathExists(repository, parent, -1)) {
				result.add(parent);
			}
		}

		
		if (pathExists(repository, path, -1)) {
			result.add(path);
		}
		
		return result;
	}

	/**
	 * Opens the root, then each ancestor of oldPath, opening it if it exists and adding it
	 * otherwise. For a plain commit the target is opened at baseRevision. For copy or delete an
	 * existing target is deleted first (refused for a copy without allowReplace), a missing one is
	 * refused for delete, and unless deleting the target is then added as a copy of newPath2.
	 */
	private void openEditTree(final SvnEditor editor, final Branch oldPath2, final Branch newPath2, final Set existingPaths, final SyncListener listener) {
		try {
			final String oldPath = oldPath2.getPath();
			final Iterable parents;

			listener.progress(getBaseRevision(session), "", true, ChangeAction.OPEN, -1);
			editor.targetRevision(-1);
			// Both calls to getBaseRevision may trigger the one-time latest-revision fetch.
			editor.openRoot(getPathRevision("", existingPaths, getBaseRevision(session)));
			
			// With the root as target there are no ancestors to open, and the root itself serves
			// as the opened target directory.
			if (oldPath.length() == 0) {
				return;
			}
			
			parents = PathUtils.segmentsFrom(oldPath, 1, false);
			
			for (Iterator it = parents.iterator(); it.hasNext();) {
				final String parent = (String) it.next();

				openOrAddDir(existingPaths, editor, parent, getPathRevision(parent, existingPaths, getBaseRevision(session)), listener);
			}

			if (!isCopy() && !deleting) {
				listener.progress(baseRevision, oldPath, true, ChangeAction.ADD, -1);
				hooks.beforeOpenDir(editor, oldPath);
				editor.openDir(oldPath, baseRevision);
				hooks.afterOpenDir(editor, oldPath);
			} else {
				if (existingPaths.contains(oldPath)) {
					// Path already exists, replace

					if (isCopy() && !allowReplace) {
						throw new FlaggedException("Cannot create '" + copyFromPath.getPath() + "': it already exists in the repository");
					}

					listener.progress(getRevisionForPath(oldPath), oldPath, true, ChangeAction.DELETE, -1);

					hooks.beforeDeleteEntry(editor, oldPath);
					editor.deleteEntry(oldPath, ignoreRevisions ? -1 : getRevisionForPath(oldPath));
					hooks.afterDeleteEntry(editor, oldPath);
					
				} else {
					if (deleting) {
						throw new FlaggedException("Cannot delete '" + targetPath.getPath() + "': it doesn't exist in the repository");
					}
				}
				
				if (!deleting) {
					listener.progress(getRevisionFor(oldPath, session), oldPath, true, ChangeAction.ADD, -1);

					hooks.beforeAddDir(editor, oldPath);
					// With no copy source, no revision is sent (-1); otherwise
					// getEffectiveRevision is used, which already yields baseRevision when
					// targetRevision is -1. Example: targetRevision -1 and baseRevision 42 gives
					// 42.
					editor.addDir(oldPath, newPath2 == null ? null : newPath2.getPath(), newPath2 == null ? -1 : getEffectiveRevision() != -1 ? getEffectiveRevision() : baseRevision);
					hooks.afterAddDir(editor, oldPath);
				}
			}
		} catch (final IOException e) {
			throw GitKitException2.wrap(e);
		} catch (final SVNException e) {
			// Maps checksum mismatches to ChecksumException and four not-found, not-directory,
			// out-of-date and conflict codes to a FlaggedException with true; commitDiff maps the
			// same codes with false.
			final SVNErrorCode errCode = e.getErrorMessage().getErrorCode();

			if (errCode == SVNErrorCode.CHECKSUM_MISMATCH) {
				throw new ChecksumException(e);
			} else if (errCode == SVNErrorCode.FS_NOT_DIRECTORY) {
				throw new FlaggedException(e, true);
			} else if (errCode == SVNErrorCode.FS_NOT_FOUND) {
				throw new FlaggedException(e, true);
			} else if (errCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
				throw new FlaggedException(e, true);
			} else if (errCode == SVNErrorCode.FS_CONFLICT) {
				throw new FlaggedException(e, true);
			}

			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * Revision sent when opening a directory. Returns baseRevision when a delete target, copy path
	 * or extra path lies one level below path, and -1 when an existing path does. Example:
	 * deleting "a/b/c" and opening "a/b" (2 segments, target 3) gives baseRevision.
	 */
	private long getPathRevision(final String path, final Set existingPaths, final long baseRevision) {
		if (ignoreRevisions) {
			return -1;
		}
		
		final int depth = PathUtils.countSegments(path);

		if (deleting && PathUtils.isAncestorPath(targetPath.getPath(), path, true) && PathUtils.countSegments(targetPath.getPath()) == depth + 1) {
			return baseRevision;
		}

		if (isCopy() && PathUtils.isAncestorPath(copyFromPath.getPath(), path, true) && PathUtils.countSegments(copyFromPath.getPath()) == depth + 1) {
			return baseRevision;
		}
		
		if (extraPaths != null) {
			for (Iterator it = extraPaths.iterator(); it.hasNext();) {
				final String extraPath = (String) it.next();

				if (PathUtils.isAncestorPath(extraPath, path, true) && PathUtils.countSegments(extraPath) == depth + 1) {
					return baseRevision;
				}
			}
		}

		for (Iterator it = existingPaths.iterator(); it.hasNext();) {
			final String cachedPath = (String) it.next();

			if (PathUtils.isAncestorPath(cachedPath, path, true) && PathUtils.countSegments(cachedPath) == depth + 1) {
				return -1;
			}
		}
		
		return baseRevision;
	}

	/**
	 * Takes the larger of the latest revision and the per-path revision; the latest is fetched
	 * here, without storing it, when defaultRevision is still -1. Example: defaultRevision 50 and
	 * cache a=40 gives 50 for "a".
	 */
	private long getRevisionForPath(final String path) {
		return Math.max(defaultRevision == -1 ? session.getLatestRevision() : defaultRevision, getRevisionFor(path, session));
	}


	/**
	 * Wraps the SVNKit editor from the inside out: raw, logging, metadata dispatch, then
	 * optionally path filtering (useCache) and added ancestors (skip-check), then the deferred
	 * editor, and outermost the ordered deletes when extra paths are set. Callers drive the
	 * outermost editor.
	 */
	private SvnEditor buildEditorChain(final ISVNEditor rawEditor, final Set cachedPaths, final Set existingPaths, final boolean _skipCheck) {
		SvnEditor svnEditor = new RawEditor(rawEditor);

		svnEditor = new LoggingEditor(svnEditor, Log.getLogger());

		svnEditor = buildDispatchChain(svnEditor, _skipCheck, cachedPaths, existingPaths);
		
		if (getUseCache()) {
			svnEditor = new PathFilterEditor(svnEditor, baseRevision, existingPaths, session, url, _skipCheck);
		}
		
		if (_skipCheck) {
			svnEditor = addExtraPaths(svnEditor, cachedPaths);
		}
		
		final DeferredEditor deferredEditor = new DeferredEditor(svnEditor, false);
		deferredEditor.setNodeState(new GitSvnSettings(dirProps, fileProps, textDelta, true, binaryDelta));

		deferredEditor.setNodeLookup(session.getConfig().getBranchSpec());

		svnEditor = deferredEditor;

		if (extraPaths != null) {
			svnEditor = addDeletes(svnEditor, extraPaths);
		}
		return svnEditor;
	}

	/**
	 * Configures the metadata editor with the copy path or target prefixed by relativePath, then
	 * records created paths (missing ancestors of relativePath, missing parents of the copy path
	 * plus the copy path itself) and deleted paths (extra paths, and the target when deleting),
	 * all joined with relativePath.
	 */
	private MetadataEditor buildDispatchChain(final SvnEditor svnEditor, boolean _skipCheck, final Set cachedPaths, final Set existingPaths) {
		final MetadataEditor metaEditor = new MetadataEditor(svnEditor);

		metaEditor.setSkipCheck(_skipCheck);
		metaEditor.setRelativePath(getRelativePath());
		
		String copyCheckPath = copyFromPath != null ? copyFromPath.getPath() : targetPath.getPath();
		
		if (getRelativePath() != null) {
			copyCheckPath = PathUtils.join(getRelativePath(), copyCheckPath);
		}

		metaEditor.setTargetPath(copyCheckPath);
		
		final String joinedRelativePath = getRelativePath() == null ? "" : getRelativePath();

		if (cachedPaths != null) {
			final Iterable parents = PathUtils.segmentsFrom(joinedRelativePath, 1, true);

			for (Iterator it = parents.iterator(); it.hasNext();) {
				final String parent = (String) it.next();

				if (!cachedPaths.contains(parent)) {
					// In skip-check mode the ancestor is recorded as is; otherwise it is joined
					// with relativePath.
					metaEditor.addCreatedPath(_skipCheck ? parent : PathUtils.join(joinedRelativePath, parent));
				}
			}
		}

		if (copyFromPath != null) {
			final Iterator it = PathUtils.segmentsFrom(copyFromPath.getPath(), 1, false).iterator();

			while (it.hasNext()) {
				final String parent = (String) it.next();

				if (existingPaths != null && existingPaths.contains(parent)) {
					// Skip paths that already exist
					continue;
				}
				metaEditor.addCreatedPath(PathUtils.join(joinedRelativePath, parent));
			}
			metaEditor.addCreatedPath(PathUtils.join(joinedRelativePath, copyFromPath.getPath()));
		}

		final List deletes = new ArrayList();

		if (extraPaths != null) {
			deletes.addAll(extraPaths);
		}
		if (deleting) {
			deletes.add(targetPath.getPath());
		}

		for (Iterator it = deletes.iterator(); it.hasNext(); ) {
			final String path = (String) it.next();
			metaEditor.addDeletedPath(PathUtils.join(joinedRelativePath, path));
		}
		
		return metaEditor;
	}

	/**
	 * Queues an 'A' change with no copy source and -1 revisions for each ancestor of relativePath
	 * that is missing from the existing-parent set.
	 */
	private SvnEditor addExtraPaths(final SvnEditor svnEditor, final Set cachedPaths) {
		final AddedPathsEditor outEditor = new AddedPathsEditor(svnEditor, getRelativePath());
		
		// Add non existing paths
		if (cachedPaths != null) {
			for (Iterator it = PathUtils.segmentsFrom(getRelativePath(), 1, true).iterator(); it.hasNext();) {
				final String addPath = (String) it.next();
			
				if (!cachedPaths.contains(addPath)) {
					outEditor.addChange(new FileChange(addPath, -1, null, -1, 'A', false));
				}
			}
		}

		return outEditor;
	}

	/**
	 * Queues a 'D' entry for each extra path at getRevisionForPath, which may query the latest
	 * revision once per path while defaultRevision is still -1.
	 */
	private SvnEditor addDeletes(SvnEditor svnEditor, final Set deletes) {
		final OrderedEditor outEditor = new OrderedEditor(svnEditor);

		for (Iterator it = deletes.iterator(); it.hasNext();) {
			final String path = (String) it.next();
			final long rev = getRevisionForPath(path);

			outEditor.addPendingEntry(new NotifyingEntry(this, path, rev, 'D', false, rev));
		}

		return outEditor;
	}

	/**
	 * Compares the trees for renames and adds, collects changed paths, wraps both trees in
	 * property handler chains, and walks them into a GitUpdateEditor that drives the editor chain.
	 * Then it either aborts an empty commit or closes the directories and the edit.
	 */
	private SVNCommitInfo commitDiff(final CommitId oldTree, final CommitId newTree, final SyncListener listener, final String oldPath, final String newPath, final SvnEditor svnEditor, final boolean hasChanges) {
		GitUpdateEditor updateEditor = null;

		try {
			final NodeEntry oldEntry = toNodeEntry(oldTree);
			final NodeEntry newEntry = toNodeEntry(newTree);
			final RenameTracker compared = compareTrees(oldEntry, newEntry);

			final HashMap renames = compared.getRenames();
			final HashMap renamedFrom = compared.getRenamedFrom();
			final SortedSet sortedAdds = compared.getAddedPaths();
			// A copy taken before detectRenames adds directory pairs, so removeMatched treats only
			// these paths as renamed.
			final HashSet renamedPaths = new HashSet(renamedFrom.keySet());
			
			// Directory-level rename detection needs both flags.
			if (detectMoves && detectRenames) {
				detectRenames(renames, renamedFrom, oldTree, newTree);
			}

			final TreeWalker walker = new RenameAwareTreeWalk(renames);

			walker.prepare();

			// The compareTrees walk has already run over these entries; they are reset before
			// being wrapped and walked again.
			oldEntry.reset();
			newEntry.reset();
			
			// Added paths are checked under the copy target when one is given, and under the old
			// path otherwise.
			final Collection newPaths = collectNewPaths(newPath == null ? oldPath : newPath, sortedAdds);
			
			
			final List revisionChanges = new ArrayList();
			final List pathChanges = new ArrayList();
			final List propertyChanges = new ArrayList();
			final List deleteChanges = new ArrayList();

			final Set configPaths = new HashSet();
			
			// Walks its own fresh tree entries; the rename keys are then added to the delete list.
			collectChanges(oldTree, newTree, renames, revisionChanges, pathChanges, propertyChanges, deleteChanges);
			configPaths.addAll(pathChanges);
			configPaths.addAll(renames.keySet());
			
			// Admin dirs, ignored paths and module paths are looked up from the ref store by the
			// session id.
			final DispatchState initialState = DispatchState.create(context.getRefStore().getAdminDirs(session.getId().toString()), context.getRefStore().getIgnoredPaths(session.getId().toString()), context.getRefStore().getSvnModulePaths(session.getId().toString()));

			// Both trees are filtered with the same new paths, config paths and initial state, but
			// each gets its own handler chain.
			final NodeEntry filteredOldTree = wrapWithFilter(oldEntry, newPaths, configPaths, initialState);
			final NodeEntry filteredNewTree = wrapWithFilter(newEntry, newPaths, configPaths, initialState);
			
			walker.addTree(filteredOldTree);
			walker.addTree(filteredNewTree);

			// Only paths in the collected change lists are visited, and directories are included.
			walker.setFilter(combineChanges(revisionChanges, pathChanges, propertyChanges, deleteChanges));
			walker.setIncludeDirectories(true);

			// Drops renames where either end is excluded by the active filters, judged against the
			// copy path or the target.
			removeMatched(renames, buildFilters(initialState), renamedPaths, copyFromPath != null ? copyFromPath : targetPath);
			
			updateEditor = new GitUpdateEditor(context, session, svnEditor, oldPath, newPath, baseRevision, targetRevision, renames, initialState, copyFromPath != null ? copyFromPath : targetPath, revisionFilter, 
							pathChanges, revisionChanges,
							propertyChanges, 
							configPaths, sortedAdds, filteredOldTree, filteredNewTree, listener);

			walker.setVisitor(updateEditor);
			walker.run();

			// Changes reported by the listener or found by the walk both count.
			final boolean _hasChanges = hasChanges || updateEditor.hasChanges();

			try {
				// Cancellation is checked after the walk and before anything is closed, so a
				// cancelled run aborts the server transaction.
				listener.checkCancelled();
			} catch (CancelledException e) {
				svnEditor.abortEdit();

				throw e;
			}
			
			// An empty commit is skipped only when nothing changed, ignoreEmpty is set, it is not
			// a copy and no extra paths are deleted; the edit is aborted, null is returned and
			// commitInfo is left unchanged.
			if (!_hasChanges && ignoreEmpty && !isCopy() && (extraPaths == null || extraPaths.size() <= 0)) {
				svnEditor.abortEdit();
				return null;
			} else {
				if (!deleting) {
					// Example: oldPath "a/b" closes two directories, and the following call closes
					// the root.
					for (String path = oldPath; path.length() > 0; path = PathUtils.getParent(path)) {
						svnEditor.closeDir();
					}
				}

				svnEditor.closeDir();

				final SVNCommitInfo info = svnEditor.closeEdit();

				setCommitInfo(info);

				Log.getLogger().info("Committed revision " + getCommitRevision());
				
				listener.progress(getCommitRevision(), "", true, ChangeAction.COMMITTED, -1);

				return info;
			}
		} catch (final IOException e) {
			throw GitKitException2.wrap(e);
		} catch (final SVNException e) {
			// Same error mapping as openEditTree, but the FlaggedExceptions carry false, so the
			// copy retry loop in commitAttempt may retry them.
			final SVNErrorCode errCode = e.getErrorMessage().getErrorCode();

			if (errCode == SVNErrorCode.CHECKSUM_MISMATCH) {
				throw new ChecksumException(e);
			} else if (errCode == SVNErrorCode.FS_NOT_DIRECTORY) {
				throw new FlaggedException(e, false);
			} else if (errCode == SVNErrorCode.FS_NOT_FOUND) {
				throw new FlaggedException(e, false);
			} else if (errCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
				throw new FlaggedException(e, false);
			} else if (errCode == SVNErrorCode.FS_CONFLICT) {
				throw new FlaggedException(e, false);
			}

			throw GitKitException2.wrap(e);
		} finally {
			// The update editor's session is closed whether the commit succeeded, was skipped or
			// failed.
			if (updateEditor != null) {
				updateEditor.closeSession();
			}
		}
	}

	/**
	 * The initial state is always included; the other filters follow the feature flags, and the
	 * content filter is added when either delta flag is set.
	 */
	private DispatchState buildFilters(final DispatchState initialState) {
		final CompositePathFilter filters = new CompositePathFilter();

		filters.add(initialState);

		if (fileProps) {
			filters.add(DispatchState.FILE_PROPERTIES);
		}
		if (dirProps) {
			filters.add(DispatchState.DIR_PROPERTIES);
		}
		if (textDelta || binaryDelta) {
			filters.add(DispatchState.CONTENT);
		}
		if (binaryDelta) {
			filters.add(DispatchState.BINARY);
		}

		return filters;
	}

	private void removeMatched(final Map renames, final DispatchState filters, final Set renamedPaths, final Branch root) {
		// Removal goes through the iterator so that the map can be changed while it is being
		// iterated.
		for (Iterator it = renames.entrySet().iterator(); it.hasNext();) {
			final Map.Entry en = (Map.Entry) it.next();

			final String pathNew = (String) en.getKey();
			final String pathOld = (String) en.getValue();
			boolean renamed = renamedPaths.contains(pathNew);

			if (isFiltered(filters, root, pathNew, renamed)) {
				it.remove();
				continue;
			}
			// The old end is checked only when the rename has one.
			if (pathOld != null && isFiltered(filters, root, pathOld, renamed)) {
				it.remove();
				continue;
			}
		}
	}

	/**
	 * Each ancestor is tested with excludesParent without the renamed flag; the path itself is
	 * then tested with excludesPath using that flag.
	 */
	private boolean isFiltered(final DispatchState filters, final Branch aRoot, final String path, boolean renamed) {
		for (Iterator it = PathUtils.segmentsFrom(path, 1, false).iterator(); it.hasNext();) {
			final String parent = (String) it.next();

			if (filters.excludesParent(aRoot, parent, false)) {
				return true;
			}
		}
		if (filters.excludesPath(aRoot, path, renamed)) {
			return true;
		}

		return false;
	}

	/**
	 * AttributesCollector fills the path, revision and property lists from a walk over all entries
	 * of both trees.
	 */
	private void collectChanges(final CommitId oldTree, final CommitId newTree, final HashMap renames, final List revisionChanges, final List pathChanges, final List propertyChanges, final List deletes) {
		final TreeWalker mapper = new TreeWalker();

		mapper.addTree(toNodeEntry(oldTree));
		mapper.addTree(toNodeEntry(newTree));
		mapper.setFilter(ChangeFilter.ALL);

		mapper.setVisitor(new AttributesCollector(this, pathChanges, revisionChanges, propertyChanges));
		mapper.walk();

		deletes.addAll(renames.keySet());
	}

	/**
	 * Path changes, revision changes and deletes form one path list; property changes are kept
	 * apart.
	 */
	private ChangeFilter combineChanges(final List revisionChanges, final List pathChanges, final List propertyChanges, final List deletes) {
		final List paths = new ArrayList();
		
		paths.addAll(pathChanges);
		paths.addAll(revisionChanges);
		paths.addAll(deletes);
		
		final List properties = new ArrayList();
		
		properties.addAll(propertyChanges);

		return new CombinedChangeFilter(paths, properties);
	}

	/**
	 * Uses its own repository session, which the finally block closes even on the early return.
	 * Adds are processed in reverse sorted order; an add is skipped if it is related by
	 * isAncestorPath to a path already kept, and otherwise kept only if it exists under
	 * startupPath at the effective revision. Example: startupPath "trunk" and add "lib" probes
	 * "trunk/lib".
	 */
	private Collection collectNewPaths(final String startupPath, final SortedSet oldAdds) {
		final SVNRepository repository = session.createRepository();

		try {
			if (targetPath == null) {
				return Collections.emptySet();
			}
			
			final Collection paths;
			final List reversedAdds = new ArrayList(oldAdds);

			Collections.reverse(reversedAdds);

			final Iterator it = reversedAdds.iterator();
			final Set outPaths = new HashSet();

			while (it.hasNext()) {
				final String changePath = (String) it.next();
				boolean skip = false;

				for (Iterator it2 = outPaths.iterator(); it2.hasNext();) {
					final String outPath = (String) it2.next();

					if (PathUtils.isAncestorPath(changePath, outPath, false)) {
						skip = true;
						break;
					}
				}
				
				if (!skip) {
					if (pathExists(repository, PathUtils.join(startupPath, changePath), getEffectiveRevision())) {
						outPaths.add(changePath);
					}
				}
			}
			
			paths = outPaths;
			return paths;
		} finally {
			repository.closeSession();
		}
	}

	/**
	 * For each path in sorted order, any of its segmentsFrom ancestors already in the result is
	 * removed before the path is added, so the result keeps the deepest paths.
	 */
	private SortedSet pruneNested(final SortedSet sortedDeletes) {
		final SortedSet result = new TreeSet();

		for (Iterator path = sortedDeletes.iterator(); path.hasNext(); ) {
			final String curPath = (String) path.next();

			final Iterable ancestors = PathUtils.segmentsFrom(curPath, 0, false);

			for (Iterator ancestor = ancestors.iterator(); ancestor.hasNext();) {
				final String ancPath = (String) ancestor.next();

				if (result.contains(ancPath)) {
					result.remove(ancPath);
				}
			}
			result.add(curPath);
		}
		
		return result;
	}

	private NodeEntry toNodeEntry(final CommitId tree) {
		// A null tree is compared as an empty tree, so a whole tree can be added or deleted.
		return tree == null ? NodeEntry.EMPTY : new TreeSource(context, tree);
	}
	
	/** Discover similar deleted and added directory pairs and mark pair as rename.
	 */
	private void detectRenames(final HashMap renames, final HashMap renamedFrom, final CommitId oldTree, final CommitId newTree) {
		// Ancestors of both ends of every already known rename; they are passed to AuthorMapper
		// with the other maps.
		final Set validPaths = new HashSet();

		for (Iterator it = renames.keySet().iterator(); it.hasNext();) {
			final String p = (String) it.next();

			final String from = (String) renames.get(p);

			for (Iterator parent = PathUtils.segmentsFrom(p, 1, false).iterator(); parent.hasNext();) {
				final String pp = (String) parent.next();

				validPaths.add(pp);
			}
			for (Iterator parent = PathUtils.segmentsFrom(from, 1, false).iterator(); parent.hasNext();) {
				final String pp = (String) parent.next();

				validPaths.add(pp);
			}
		}

		final Map newStates = new HashMap();

		final Map oldStates = new HashMap();
		
		final Map added2deleted = new HashMap();

		final Map directoryPairs = new HashMap();
		
		final Map similar2counts = new HashMap();

		final TreeWalker mapper = new TreeWalker();

		mapper.addTree(toNodeEntry(oldTree));
		mapper.addTree(toNodeEntry(newTree));

		mapper.setFilter(ChangeFilter.DIFFERENT);
		mapper.setIncludeDirectories(false);

		mapper.setVisitor(new AuthorMapper(this, validPaths, newStates, oldStates, renames, added2deleted, directoryPairs, similar2counts));
		// Walks only the differing files of both trees, filling the states, directory pairs and
		// common counts that the queue below consumes.
		mapper.walk();

		final SortedPairQueue mappedQueue = new SortedPairQueue(directoryPairs);

		while (!mappedQueue.isEmpty()) {
			final SortedPair pair = mappedQueue.poll();
			final String old = pair.first;
			final String newPath = pair.second;

			// Pairs that involve the root are never turned into renames.
			if (old.length() == 0 || newPath.length() == 0) {
				continue;
			}
			if (old.equals(newPath)) {
				continue;
			}

			final CommitId oldState = (CommitId) oldStates.get(old);
			final CommitId realState = (CommitId) newStates.get(newPath);

			final int commonCount = getCount(old, similar2counts);

			Log.assertNotNull(oldState);
			Log.assertNotNull(realState);
			
			// A pair is renamed when the common count reaches 0.7 of the file count of both trees.
			// A match enqueues the parent pair and adds one to the old parent's count, so parents
			// are weighed by how many child pairs matched.
			if (isRename(old, newPath, oldState, realState, commonCount)) {
				renames.put(old, newPath);
				renamedFrom.put(old, oldState);

				final String oldParent = PathUtils.getParent(old);
				final String newParent = PathUtils.getParent(newPath);

				if (oldParent.length() > 0 && newParent.length() > 0) {
					mappedQueue.add(oldParent, newParent);

					incrementCount(oldParent, similar2counts);
				}
			}
		}
	}

	void incrementCount(String old, Map similar2counts) {
		// A directory with no entry yet starts at 0.
		int commonCount = getCount(old, similar2counts);

		commonCount += 1;

		similar2counts.put(old, Integer.valueOf(commonCount));
	}

	private boolean isRename(final String old, final String newPath, final CommitId oldBlob, final CommitId realBlob, final int commonCount) {
		return meetsThreshold(realBlob, commonCount, SIMILARITY_THRESHOLD) && meetsThreshold(oldBlob, commonCount, SIMILARITY_THRESHOLD);
	}

	/**
	 * Reads the whole tree recursively on every call. Example: 10 files and a common count of 7
	 * gives 7 >= 7.0, which is true; a count of 6 fails.
	 */
	private boolean meetsThreshold(final CommitId treeId, final int commonCount, final double threshold) {
		final TreeDirectory tree = new TreeDirectory();

		tree.readTreeRecursive(context, treeId, false);

		return commonCount >= tree.size() * threshold;
	}

	Integer getCount(final String old, final Map similar2counts) {
		final Integer commonCount = (Integer) similar2counts.get(old);

		// Missing entries count as 0; callers auto-unbox the result.
		return commonCount == null ? Integer.valueOf(0) : commonCount;
	}

	private RenameTracker compareTrees(final NodeEntry oldTree, final NodeEntry newTree) {
		final TreeWalker mapper = new TreeWalker();

		mapper.addTree(oldTree);
		mapper.addTree(newTree);

		mapper.setFilter(ChangeFilter.DIFFERENT);

		final RenameTracker tracker = new RenameTracker(context);

		// The tracker scans only differing entries; rename detection on the tracker runs only when
		// detectMoves is set.
		tracker.scan(mapper);

		if (detectMoves) {
			tracker.detectRenames();
		}
		return tracker;
	}

	private NodeEntry wrapWithFilter(final NodeEntry baseState, final Collection newPaths, final Set configPaths, DispatchState rootState) {
		// Each call builds a new PropertiesManager, so the old and new trees do not share handler
		// state.
		final PropertiesManager branchState = buildFilterChain(newPaths, configPaths, rootState);

		return new FileNode(baseState, branchState, "", true);
	}

	PropertiesManager buildFilterChain(final Collection addPaths, final Set configPaths, DispatchState initialState) {
		// Handlers are added in this order: tree, executable bit (if enabled), symlink, ignore,
		// externals, EOL, then SVN attributes, which is given the handlers registered before it.
		final PropertiesManager branchState = new PropertiesManager(context, session, addPaths, targetPath, getEffectiveRevision());

		branchState.addHandler(new TreeHandler());
		
		if (ExecutableSupport.isEnabled(context)) {
			branchState.addHandler(new ExecutableBitHandler());			
		}
		
		branchState.addHandler(new SymlinkHandler(context, session, -1, targetPath, -1));

		if (fileProps) {
			branchState.addHandler(new IgnoreHandler(context, targetPath, initialState));
		}
		if (dirProps) {	
			branchState.addHandler(new ExternalsHandler(context, session, targetPath));
		}
		if (textDelta) {
			EolHandler handler = new EolHandler(context, branchState.getSvnAttributesTree(), targetPath, initialState);
			
			handler.setConfigPaths(configPaths);
			branchState.addHandler(handler);
		}
		if (binaryDelta) {
			branchState.addHandler(new SvnAttributesHandler(context, branchState.getSvnAttributesTree(), branchState.getHandlers(), targetPath, initialState));
		}
		
		branchState.setPropertiesFactory(new IteratorSupplier(this, addPaths, configPaths, initialState));
		return branchState;
	}


	private long getEffectiveRevision() {
		// Example: targetRevision -1 with baseRevision 42 gives 42; targetRevision 45 gives 45.
		return targetRevision == -1 ? baseRevision : targetRevision;
	}
	
	private boolean isCopy() {
		return copyFromPath != null;
	}

	private void openOrAddDir(final Set existingPaths, final SvnEditor editor, final String parent, final long parentRevision, final SyncListener listener) throws SVNException, IOException {
		// Existing directories are opened at parentRevision; missing ones are added with no copy
		// source.
		if (existingPaths.contains(parent)) {
			listener.progress(parentRevision, parent, true, ChangeAction.OPEN, -1);
			editor.openDir(parent, parentRevision);
		} else {
			listener.progress(parentRevision, parent, true, ChangeAction.ADD, -1);
			editor.addDir(parent, null, -1);
		}
	}

	/**
	 * A null info means the path is absent at rev (-1 is HEAD). An authentication failure gets its
	 * own message naming the path; other SVN errors are wrapped.
	 */
	private boolean pathExists(final SVNRepository repo, final String path, final long rev) {
		try {
			return repo.info(path, rev) != null;
		} catch (final SVNAuthenticationException e) {
			throw new GitKitException2("Authentication failed for path '" + path + "'", e);
		} catch (final SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}
	
	/**
	 * Does nothing without a new revision. svn:author is set only if it differs from the committed
	 * author and the mode is AFTER_TRANSACTION or WITHIN_AND_AFTER_TRANSACTION; svn:date is set
	 * only in AFTER_TRANSACTION mode. The two attempts are independent, and each failure is only
	 * logged.
	 */
	private void setRevisionProps(final SVNRepository repository,final SVNCommitInfo info) {
		final long cr = getCommitRevision();

		if (cr == -1 || info == null) {
			return;
		}
		
		applyConflictPolicy(repository, true);
		
		try {
			// Fix/create pre-revprop-change hook to enable (all) revision properties modification
			
			final String author = getAuthor();
			if (author != null && !author.equals(info.getAuthor())) {
				if (getAuthMode() == ProcessingMode.AFTER_TRANSACTION || getAuthMode() == ProcessingMode.WITHIN_AND_AFTER_TRANSACTION) {
					repository.setRevisionPropertyValue(cr, "svn:author", SVNPropertyValue.create(author));
				}
			}
		} catch (final SVNException e) {
			Log.getLogger().info("Unable to set svn:author property for revision " + cr + ", fix/create " + "pre-revprop-change" + " hook to enable revision properties modification");
		}
		
		// Runs even when setting the author failed.
		try {
			final Date expectedDate = getDate();
			
			if (expectedDate != null && !expectedDate.equals(info.getDate()) && getDateMode() == TransactionPhase.AFTER_TRANSACTION) {
				repository.setRevisionPropertyValue(cr, "svn:date", SVNPropertyValue.create(SVNDate.formatDate(expectedDate)));
			}
		} catch (final SVNException e) {
			Log.getLogger().info("Unable to set svn:date property for revision " + cr + ", fix/create " + "pre-revprop-change" + " hook to enable revision properties modification");
		}
	}
}
