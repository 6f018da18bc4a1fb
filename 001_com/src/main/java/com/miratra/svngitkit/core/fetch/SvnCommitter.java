/*
 * Turns the difference between two Git trees into one Subversion commit through an SVNKit commit
 * editor. finishImpl opens a session per attempt and calls performCommit, which chooses between a
 * plain commit, a replacement copied from the target, or a deletion. commitChanges probes which
 * paths exist, builds a chain of DeltaEditor wrappers around the commit editor, and runEdit opens
 * directories down to the branch path. For ordinary commits applyDelta diffs the trees, matches
 * renamed directories, walks both trees through property handlers into GitToSvnEditor, then closes
 * the directories and the edit. Setters configure the run before finishImpl reads them, and
 * relativePath, baseRevisionCache and commitInfo are shared across these steps and across retries.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.error.ChecksumException;
import com.miratra.svngitkit.core.error.FlaggedException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.NetworkException;
import com.miratra.svngitkit.core.internal.CancellationChecker;
import com.miratra.svngitkit.core.internal.GitToSvnEditor;
import com.miratra.svngitkit.core.internal.ChangedPath;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.MergeInfo;
import com.miratra.svngitkit.core.internal.RepositoryInfo;
import com.miratra.svngitkit.core.internal.SubmoduleConfig;
import com.miratra.svngitkit.core.internal.autoprops.PropertyProvider;
import com.miratra.svngitkit.core.internal.eol.EolPropertyHandler;
import com.miratra.svngitkit.core.internal.eol.ExecutableHandler;
import com.miratra.svngitkit.core.internal.eol.FilterAttributeHandler;
import com.miratra.svngitkit.core.internal.eol.GitlinkPropertyHandler;
import com.miratra.svngitkit.core.internal.eol.ExternalsProperty;
import com.miratra.svngitkit.core.internal.eol.IgnoreProperty;
import com.miratra.svngitkit.core.internal.eol.PropertyCollector;
import com.miratra.svngitkit.core.internal.eol.SymlinkHandler;
import com.miratra.svngitkit.core.internal.filter.CachingEditor;
import com.miratra.svngitkit.core.internal.filter.CompositePathFilter;
import com.miratra.svngitkit.core.internal.filter.RepositoryAwareEditor;
import com.miratra.svngitkit.core.internal.filter.DelegatingEditor;
import com.miratra.svngitkit.core.internal.filter.DeltaEditor;
import com.miratra.svngitkit.core.internal.filter.PrefixedEditor;
import com.miratra.svngitkit.core.internal.filter.DeferredEditor;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.filter.PathFilterEditor;
import com.miratra.svngitkit.core.internal.filter.TracingEditor;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;
import com.miratra.svngitkit.core.internal.properties.PrefixedTreeEditor;
import com.miratra.svngitkit.core.internal.properties.PropertiesManager;
import com.miratra.svngitkit.core.internal.properties.Provider;
import com.miratra.svngitkit.core.internal.properties.TreeNodeEditor;
import com.miratra.svngitkit.core.internal.properties.TreeWalker;
import com.miratra.svngitkit.core.internal.properties.WorkItem;
import com.miratra.svngitkit.core.internal.properties.rename.RenameAwareTreeWalk;
import com.miratra.svngitkit.core.internal.properties.rename.RenameTracker;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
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

/**
 * Overrides the beginImpl, finishImpl and init hooks of BaseEditor; the context field used
 * throughout is inherited from it.
 */
public class SvnCommitter extends BaseEditor {
	/**
	 * Total number of attempts performCommit makes for a replacement when retryOnConflict is set;
	 * the FlaggedException of the tenth attempt is rethrown.
	 */
	private static final int RETRY_LIMIT = 10;
	/**
	 * Fraction of a directory's entries that must be matched renames before matchRenamedPaths
	 * treats the whole directory as renamed; with 20 entries at least 14 are needed.
	 */
	private static final double SIMILARITY_THRESHOLD = 0.7;

	/**
	 * Git trees diffed by applyDelta; either may be null, in which case createTreeInput
	 * substitutes WorkItem.NO_OP.
	 */
	private final CommitId oldTree;
	private final CommitId newTree;

	/**
	 * Revision the target directory is opened at and, while pinnedRevision is -1, the revision
	 * getEffectiveRevision uses for copy sources and existence checks.
	 */
	private final long baseRevision;
	/**
	 * Branch path below svnUrl that receives the commit; an empty pattern means svnUrl itself,
	 * which may not be deleted or overwritten.
	 */
	private final BranchBinding targetPath;

	private FetchState fetchState;
	private String commitMessage;
	private boolean skipEmptyCommit;
	private BranchBinding replacedPath;
	private boolean fullReplace;
	private boolean allowOverwrite;
	private SVNCommitInfo commitInfo;
	private RepositoryLocation svnUrl;
	private boolean translateIgnores;
	private boolean translateExternals;
	private boolean translateEols;
	private boolean translateOtherProperties;
	private boolean detectRenames;
	private boolean detectCopies;
	/**
	 * -1 means no pin, so getEffectiveRevision falls back to baseRevision.
	 */
	private long pinnedRevision;
	private boolean deletion;
	private boolean forceFresh;
	private MergeInfo postCommitHandler;
	/**
	 * Paths deleted on top of the tree changes by the CachingEditor from createDeletionFilter; an
	 * empty string among them is refused as the project root.
	 */
	private Set<String> excludedPaths;
	private boolean retryOnConflict;
	private RetryPolicy retryPolicy;
	/**
	 * Known revision per path; resolveRevision falls back to the head revision for missing or -1
	 * entries, and getBaseRevision takes the largest value.
	 */
	private Map<String, Long> revisionsByPath;
	/**
	 * When set, directories are opened and deleted with revision -1 instead of looked-up
	 * revisions.
	 */
	private boolean skipRevisionLookup;
	/**
	 * Callbacks fired around directory opens, adds and deletes and around queued exclusions;
	 * shouldProcess can veto the final closeEdit.
	 */
	RefChangeListener editHooks;
	private PropertyProvider listener;
	/**
	 * Path of svnUrl relative to a root location, set only by computeRelativePath in fresh mode
	 * and null otherwise, which createPathFilter treats as no prefix.
	 */
	private String relativePath;
	/**
	 * Head revision fetched once on demand; -1 means not yet fetched.
	 */
	private long baseRevisionCache;
	private CommitMode commitMode;
	private boolean useCopyFrom;
	/**
	 * Decides how the author reaches the server: as login name, as an svn:author transaction
	 * property, or as a revision property set after the commit.
	 */
	private ExecutionTiming authType;
	/**
	 * Decides whether svn:date goes into the transaction or is set on the revision afterwards.
	 */
	private TransactionTiming revPropMode;
	private String author;
	private SVNProperties revisionProperties;
	private Date date;

	/**
	 * super(context) must run first because loadSettings reads the inherited context; setContext
	 * also copies the initial svnUrl from fetchState, which setSvnUrl can replace later.
	 */
	public SvnCommitter(GitSvnRepository context, FetchState fetchState, CommitId baseTree, CommitId head, BranchBinding targetPath, long baseRevision) {
		super(context);
		setContext(fetchState);
		this.targetPath = targetPath;
		this.oldTree = baseTree;
		this.newTree = head;
		this.baseRevision = baseRevision;
		this.forceFresh = false;
		this.commitMode = CommitMode.DEFAULT;
		this.detectCopies = true;
		loadSettings();
		this.commitInfo = null;
		this.editHooks = RefChangeListener.NOOP;
		this.authType = ExecutionTiming.FSFS_BASIC_AUTH_MANAGER;
		this.revPropMode = TransactionTiming.FSFS_WITHIN_TRANSACTION;
		this.baseRevisionCache = -1;
		this.skipRevisionLookup = false;
		this.revisionsByPath = new HashMap<String, Long>();
		this.useCopyFrom = false;
	}

	@Override
	public void finishImpl(@NotNull CommitOption commitOption) {
		// CommitBuilders.prepare runs once before any attempt, and the project-root check fails
		// before a session is opened.
		CommitBuilders.prepare(fetchState);
		verifyProjectRoot();

		// Without a retry policy NO_RETRY is used; the loop makes attempts while the policy
		// reports attempts left, so if it reports none at the start no commit is tried and nothing
		// is thrown.
		RetryPolicy rp = getRetryPolicy();
		if (rp == null) {
			rp = RetryPolicy.NO_RETRY;
		}

		NetworkException lastFailure = null;
		SVNCommitInfo info = null;

		while (rp.hasAttemptsLeft()) {
			// forceFresh is reread on each attempt; performCommit may still treat the repository
			// as not fresh when the svnUrl path already exists.
			final boolean freshRepo = getForceFresh();

			SVNRepository repo = openRepository(freshRepo, commitOption);
			try {
				info = performCommit(commitOption, repo, info, freshRepo);

				// Revision properties that belong after the transaction are written only once the
				// commit succeeded, on the same session.
				updateRevisionProps(repo, info);
				lastFailure = null;
				break;
			}
			catch (final NetworkException e) {
				// Only NetworkException is retried: the failure is counted and the ref mapper
				// reset before the next attempt, while any other exception leaves the loop at
				// once.
				lastFailure = e;
				rp.recordFailure();
				context.getRefMapper().reset();
				if (rp.hasAttemptsLeft()) {
					Log.getLogger().warn("Temporary network problems, retrying", e);
				}
			}
		}

		// Only the failure of the last attempt is thrown; earlier ones were logged as warnings.
		if (lastFailure != null) {
			throw lastFailure;
		}
	}

	private void verifyProjectRoot() {
		if (isProjectRootAffected()) {
			throw new GitKitException2("Unable to translate deletion or replacement of project root to SVN");
		}
	}

	/**
	 * True when the branch path is empty and is to be deleted or overwritten, or when any excluded
	 * path is empty; for example targetPath "" with deletion set, or excludedPaths {""}.
	 */
	private boolean isProjectRootAffected() {
		if (isEmptyPath(targetPath) && (deletion || allowOverwrite)) {
			return true;
		}
		if (excludedPaths != null) {
			for (final String path : excludedPaths) {
				if (path.length() == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null binding counts as non-empty.
	 */
	private static boolean isEmptyPath(@Nullable BranchBinding entry) {
		return entry != null && entry.getSvnPattern().length() == 0;
	}

	private SVNCommitInfo performCommit(@NotNull CommitOption commitOption, @NotNull SVNRepository repo, @Nullable SVNCommitInfo tempInfo, boolean freshRepo) {
		SVNCommitInfo info = tempInfo;

		// In fresh mode the session is first pointed at svnUrl: if that path exists at HEAD the
		// commit proceeds as a normal one, otherwise the session moves to the repository root and
		// relativePath is computed so missing parents can be added.
		if (freshRepo) {
			setRepositoryLocation(repo, false);
			if (pathExists(repo, "", -1)) {
				freshRepo = false;
			}
			else {
				setRepositoryLocation(repo, true);
			}
		}

		// Without a replacement, src is targetPath and there is no copy source; the existence
		// check is skipped in fresh mode because svnUrl may not exist yet.
		if (!hasReplacedPath()) {
			if (!freshRepo) {
				verifyPathExists(fetchState, targetPath);
			}

			info = commitChanges(repo, targetPath, null, oldTree, newTree, commitOption, freshRepo);
		}
		else {
			// Replacements may be retried on FlaggedException up to RETRY_LIMIT times in total.
			// Fatal conflicts and the conflict from the last attempt propagate. Each retry
			// rebuilds the whole edit from scratch.
			if (retryOnConflict) {
				int attemptsLeft = RETRY_LIMIT;
				boolean retry;
				do {
					retry = false;
					try {
						attemptsLeft--;
						// src is replacedPath, the directory being created, and dst is targetPath,
						// which openEditTree passes as the copy source.
						info = commitChanges(repo, replacedPath, targetPath, oldTree, newTree, commitOption, freshRepo);
					}
					catch (final FlaggedException e) {
						if (attemptsLeft == 0) {
							throw e;
						}
						// Flagged errors raised while opening the tree in openEditTree carry true
						// and end the loop; those raised in applyDelta carry false and lead to a
						// rebuilt edit.
						if (e.isFlag()) {
							throw e;
						}
						retry = true;
					}
				} while (retryOnConflict && retry);
			}
			else {
				info = commitChanges(repo, replacedPath, targetPath, oldTree, newTree, commitOption, freshRepo);
			}
		}

		return info;
	}

	@NotNull
	private SVNRepository openRepository(boolean freshRepo, @NotNull CommitOption commitOption) {
		// Each attempt gets a new session from fetchState for svnUrl, with a canceller built from
		// commitOption.
		SVNRepository repo = fetchState.openRepository(svnUrl, true);
		setRepositoryLocation(repo, freshRepo);
		repo.setCanceller(new CancellationChecker(commitOption));
		return repo;
	}

	/**
	 * Fresh mode points the session at the repository root and recomputes relativePath from it;
	 * otherwise the session points at svnUrl. SVNException is rethrown wrapped.
	 */
	private void setRepositoryLocation(SVNRepository repo, boolean fresh) {
		try {
			if (fresh) {
				SVNURL uRL = getRepositoryRootUrl(repo);
				computeRelativePath(RepositoryLocation.fromUrl(uRL));
				repo.setLocation(uRL, false);
			}
			else {
				repo.setLocation(svnUrl.toUrl(), false);
			}
		}
		catch (final SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private SVNURL getRepositoryRootUrl(SVNRepository repo) throws SVNException {
		// getRepositoryRoot(false) may return null when the root has not been fetched yet; the
		// second call with true forces a connection to obtain it.
		SVNURL repositoryRoot = repo.getRepositoryRoot(false);
		if (repositoryRoot == null) {
			repositoryRoot = repo.getRepositoryRoot(true);
		}
		return repositoryRoot;
	}

	/**
	 * Only the FSFS_BASIC_AUTH_MANAGER mode replaces the session's authentication manager, using
	 * the author as user name with an empty password; with no author the session keeps its
	 * manager.
	 */
	private void configureAuth(@NotNull SVNRepository repo) {
		final String author = getAuthor();
		if (author == null) {
			return;
		}

		if (getAuthType() == ExecutionTiming.FSFS_BASIC_AUTH_MANAGER) {
			repo.setAuthenticationManager(new BasicAuthenticationManager(author, ""));
		}
	}

	@Override
	protected void beginImpl() {
		// Records the inputs; tree ids are skipped for full replacements and deletions, which
		// never diff trees, and Log.check receives the condition that fullReplace and deletion are
		// not both set.
		Log.record(commitMessage);
		Log.record(fetchState);
		if (!fullReplace && !deletion) {
			Log.record(oldTree);
			Log.record(newTree);
		}
		Log.record(targetPath);
		Log.record(svnUrl);
		if (fullReplace) {
			Log.record(replacedPath);
		}
		Log.check(!fullReplace || !deletion);
	}

	public void setSkipEmptyCommit(boolean skipEmptyCommit) {
		this.skipEmptyCommit = skipEmptyCommit;
	}

	public void setSvnUrl(@NotNull RepositoryLocation svnUrl) {
		this.svnUrl = svnUrl;
	}

	public void setReplacedPath(BranchBinding replacedPath) {
		this.replacedPath = replacedPath;
	}

	public void setCommitMessage(String commitMessage) {
		this.commitMessage = commitMessage;
	}

	public void setRetryOnConflict(boolean retryOnConflict) {
		this.retryOnConflict = retryOnConflict;
	}

	public void setFullReplace(boolean fullReplace) {
		this.fullReplace = fullReplace;
	}

	public void setAllowOverwrite(boolean allowOverwrite) {
		this.allowOverwrite = allowOverwrite;
	}

	public SVNCommitInfo getCommitInfo() {
		return commitInfo;
	}

	/**
	 * -1 while commitInfo is null, for instance before finishing or when every edit was aborted as
	 * empty.
	 */
	public long getNewRevision() {
		return getCommitInfo() == null ? -1 : getCommitInfo().getNewRevision();
	}

	public void setDetectRenames(boolean detectRenames) {
		this.detectRenames = detectRenames;
	}

	public void setDetectCopies(boolean detectCopies) {
		this.detectCopies = detectCopies;
	}

	public void setPinnedRevision(long pinnedRevision) {
		this.pinnedRevision = pinnedRevision;
	}

	public void setPostCommitHandler(MergeInfo handler) {
		this.postCommitHandler = handler;
	}

	public void setListener(PropertyProvider listener) {
		this.listener = listener;
	}

	public void setDeletion(boolean deletion) {
		this.deletion = deletion;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setExcludedPaths(Set<String> excludedPaths) {
		this.excludedPaths = excludedPaths;
	}

	public String getAuthor() {
		return author;
	}

	public Date getDate() {
		return date;
	}

	public void setForceFresh(boolean forceFresh) {
		this.forceFresh = forceFresh;
	}

	public boolean getForceFresh() {
		return forceFresh;
	}

	public boolean getUseCopyFrom() {
		return useCopyFrom;
	}

	public void setUseCopyFrom(boolean useCopyFrom) {
		this.useCopyFrom = useCopyFrom;
	}

	public CommitMode getCommitMode() {
		return commitMode;
	}

	public void setCommitMode(CommitMode commitMode) {
		this.commitMode = commitMode;
	}

	public void setEditHooks(@NotNull RefChangeListener editHooks) {
		this.editHooks = editHooks;
	}

	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	public void setRetryPolicy(RetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
	}

	public void setSkipRevisionLookup(boolean skipRevisionLookup) {
		this.skipRevisionLookup = skipRevisionLookup;
	}

	public void setRevisionsByPath(Map<String, Long> revisionsByPath) {
		this.revisionsByPath = revisionsByPath;
	}

	public void setAuthType(ExecutionTiming authType) {
		this.authType = authType;
	}

	public void setRevPropMode(TransactionTiming revPropMode) {
		this.revPropMode = revPropMode;
	}

	private ExecutionTiming getAuthType() {
		return authType;
	}

	private TransactionTiming getRevPropMode() {
		return revPropMode;
	}

	public void setRevisionProperties(SVNProperties revisionProperties) {
		this.revisionProperties = revisionProperties;
	}

	/**
	 * relativePath becomes the part of svnUrl below the given root location.
	 */
	private void computeRelativePath(@NotNull RepositoryLocation repoRoot) {
		relativePath = PathUtils.relativePath(repoRoot, svnUrl);
	}

	@Nullable
	private String getRelativePath() {
		return relativePath;
	}

	public void setCommitInfo(SVNCommitInfo commitInfo) {
		this.commitInfo = commitInfo;
	}

	private void setContext(FetchState fetchState) {
		this.fetchState = fetchState;
		setSvnUrl(fetchState.getSvnUrl());
	}

	/**
	 * Each translate* field holds the matching process* flag of the repository settings
	 * (externals, ignores, eols and other properties).
	 */
	private void loadSettings() {
		final GitConfigFile settings = context.getMetadata();
		// The settings are loaded before the flags are read, once per committer at construction.
		settings.load();
		translateExternals = settings.isProcessExternals();
		translateIgnores = settings.isProcessIgnores();
		translateEols = settings.isProcessEols();
		translateOtherProperties = settings.isProcessOtherProperties();
	}

	@Override
	protected void init() {
		setCommitMessage("");
		// Empty commits are skipped by default: applyDelta aborts the edit and returns null when
		// nothing changed.
		setSkipEmptyCommit(true);
		setReplacedPath(null);
		setRetryOnConflict(false);
		setFullReplace(false);
		setAllowOverwrite(false);
		setDetectRenames(true);
		// -1 makes getEffectiveRevision fall back to baseRevision.
		setPinnedRevision(-1);
		setListener(PropertyProvider.PASSTHROUGH);
		setDeletion(false);
		setRevisionProperties(null);
	}

	private void verifyPathExists(FetchState fetchState, @NotNull BranchBinding svnTargetPath) {
		String target = svnTargetPath.getSvnPattern();
		// The path is resolved under svnUrl and checked at HEAD (-1); a missing branch gets a
		// different message for deletions.
		RepositoryLocation absolutePath = svnUrl.resolve(target, false);
		if (!fetchState.exists(absolutePath, -1, true)) {
			if (!hasReplacedPath()) {
				if (!deletion) {
					throw new FlaggedException("Cannot commit: SVN URL " + absolutePath + " does not exist in the repository in r" + baseRevision);
				}
				else {
					throw new FlaggedException("Cannot delete '" + target + "': it doesn't exist in the repository");
				}
			}
		}
	}

	private SVNCommitInfo commitChanges(SVNRepository repo, BranchBinding src, BranchBinding dst, CommitId oldTree, CommitId newTree, CommitOption commitOption,
										boolean freshRepo) {
		try {
			// For a deletion the src path must still exist at HEAD in the fetch state's remote
			// session, or verifyNotAlreadyDeleted throws.
			if (deletion) {
				verifyNotAlreadyDeleted(src);
			}

			Set<String> repositoryPaths = null;
			if (freshRepo) {
				repositoryPaths = collectExistingParents(fetchState, freshRepo);
			}

			// In fresh mode the existing children below src are probed only when svnUrl's own
			// relative path exists; otherwise nothing under it can exist and commitAdditions stays
			// empty. Outside fresh mode they are always probed.
			boolean ownsEditPath = freshRepo && repositoryPaths != null
					? repositoryPaths.contains(getRelativePath())
					: true;

			Set<String> commitAdditions = ownsEditPath
					? collectExistingChildren(fetchState, src, baseRevision)
					: Collections.<String> emptySet();

			// Finds the deepest member of repositoryPaths by pairwise PathUtils.isAncestorPath
			// tests starting from the root "", and computes relativePath against the repository
			// root plus that path.
			if (freshRepo && repositoryPaths != null) {
				String deepestPath = "";
				for (String path : repositoryPaths) {
					if (PathUtils.isAncestorPath(path, deepestPath, false)) {
						deepestPath = path;
					}
				}
				SVNURL uRL = getRepositoryRootUrl(repo);
				computeRelativePath(RepositoryLocation.fromUrl(uRL.appendPath(deepestPath, false)));
			}
			else {
				repo.setLocation(svnUrl.toUrl(), false);
			}
			// In fresh mode this recomputes relativePath against the repository root; otherwise it
			// points the session at svnUrl.
			setRepositoryLocation(repo, freshRepo);

			// The commit mode is applied for writing before the commit editor is requested;
			// updateRevisionProps applies it again in read-only form.
			prepareRepository(repo, false);

			ISVNEditor editor = createCommitEditor(repo);
			return runEdit(editor, src, dst, oldTree, newTree, commitOption, commitAdditions, repositoryPaths, freshRepo);
		}
		catch (final SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private void prepareRepository(@NotNull SVNRepository repo, boolean readOnly) {
		getCommitMode().apply(repo, readOnly);
	}

	@NotNull
	private ISVNEditor createCommitEditor(@NotNull SVNRepository repo) throws SVNException {
		configureAuth(repo);
		// No lock tokens are passed and locks are not kept; the revision properties decide whether
		// svn:date and svn:author travel with the transaction.
		return repo.getCommitEditor(commitMessage, null, false, buildRevisionProperties(), null);
	}

	@Nullable
	private SVNProperties buildRevisionProperties() {
		// Starts empty, so an empty set is returned when no property applies; revisionProperties
		// are added last and replace same-named date or author values.
		final SVNProperties properties = new SVNProperties();

		if (getDate() != null && getRevPropMode() == TransactionTiming.FSFS_WITHIN_TRANSACTION) {
			properties.put("svn:date", SVNDate.formatDate(getDate()));
		}
		if (getAuthor() != null && getAuthType() == ExecutionTiming.WITHIN_AND_AFTER_TRANSACTION) {
			properties.put("svn:author", getAuthor());
		}
		if (revisionProperties != null) {
			properties.putAll(revisionProperties);
		}

		return properties;
	}

	private void verifyNotAlreadyDeleted(BranchBinding targetFilePath) throws SVNException {
		SVNRepository repository = fetchState.getRemoteRepository();
		// info returns null for a path missing at HEAD, which ends the deletion with a
		// FlaggedException.
		if (repository.info(targetFilePath.getSvnPattern(), -1) == null) {
			throw new FlaggedException("The directory " + targetPath.getSvnPattern() + " is already deleted");
		}
	}

	private SVNCommitInfo runEdit(ISVNEditor editor, BranchBinding src, BranchBinding dst, CommitId oldTree, CommitId newTree, CommitOption commitOption,
								  Set<String> commitAdditions, Set<String> repositoryPaths, boolean freshRepo) {
		// The chain is built before the try so a failure while opening the tree can still abort
		// the edit.
		DeltaEditor deltaEditor = buildEditorChain(editor, commitAdditions, repositoryPaths, freshRepo);
		boolean changed = false;

		try {
			// The tree is opened along src below svnUrl: what exists there is commitAdditions (src and
			// its existing ancestors); repositoryPaths holds the ancestors of svnUrl itself (fresh mode).
			openEditTree(deltaEditor, src, dst, commitAdditions, commitOption);

			// A full replacement or deletion needs no tree diff. The directories opened in
			// openEditTree are closed: the target itself unless deleting, then one per segment.
			// For example, replacing "a/b/c" closes four.
			if (fullReplace || deletion) {
				String fullPath = src.getSvnPattern();
				if (!deletion) {
					deltaEditor.closeDir();
				}
				while (fullPath.length() > 0) {
					deltaEditor.closeDir();
					fullPath = PathUtils.getParent(fullPath);
				}
				// The edit is closed at once, so the commit holds only the directory operations
				// made in openEditTree.
				SVNCommitInfo info = deltaEditor.closeEdit();
				setCommitInfo(info);
				return info;
			}
			else {
				try {
					// A post-commit handler may add its own changes to the edit; its presence
					// alone marks the commit as changed, so skipEmptyCommit will not drop it.
					changed = notifyPostCommit(deltaEditor);
				}
				catch (final SVNException e) {
					throw GitKitException2.wrap(e);
				}
				catch (final IOException e) {
					throw GitKitException2.wrap(e);
				}

				return applyDelta(oldTree, newTree, commitOption, src.getSvnPattern(), dst == null ? null : dst.getSvnPattern(), deltaEditor, changed);
			}
		}
		catch (final Throwable th) {
			// Any failure, including checked exceptions thrown undeclared by the editors, aborts
			// the transaction before being rethrown wrapped; a failing abort is only logged so the
			// original error is the one thrown.
			if (deltaEditor != null) {
				try {
					deltaEditor.abortEdit();
				}
				catch (final Exception e2) {
					// The editors throw SVNException and IOException undeclared (@SneakyThrows).
					Log.getLogger().warn(e2.getMessage(), e2);
				}
			}
			throw GitKitException2.wrap(th);
		}
	}

	private boolean notifyPostCommit(DeltaEditor editor) throws SVNException, IOException {
		// Returns true whenever a handler is set, whether or not it changed anything.
		if (postCommitHandler == null) {
			return false;
		}
		postCommitHandler.handle(editor);
		return true;
	}

	private long getBaseRevision(FetchState fetchState) {
		// Takes the largest non-null revision in revisionsByPath, e.g. {a=5, b=9} gives 9. With an
		// empty map or only null or -1 values rev stays -1, and the head revision is fetched once
		// and cached.
		long rev = -1;
		for (final Map.Entry<String, Long> e : revisionsByPath.entrySet()) {
			Long pathRevision = e.getValue();
			if (pathRevision != null) {
				rev = Math.max(rev, pathRevision);
			}
		}
		if (rev != -1) {
			return rev;
		}
		if (baseRevisionCache == -1) {
			baseRevisionCache = fetchState.getHeadRevision();
		}
		return baseRevisionCache;
	}

	private long resolveRevision(String path, FetchState fetchState) {
		// A per-path revision wins; null or -1 falls back to the cached head revision, fetching it
		// on first use.
		Long rev = revisionsByPath.get(path);
		if (rev == null || rev == -1) {
			if (baseRevisionCache == -1) {
				baseRevisionCache = fetchState.getHeadRevision();
			}
			return baseRevisionCache;
		}
		else {
			return rev;
		}
	}

	@NotNull
	private Set<String> collectExistingParents(FetchState fetchState, boolean freshRepo) {
		Set<String> repositoryPaths = new HashSet<String>();
		// Uses the fetch state's remote session; in fresh mode setRepositoryLocation also
		// recomputes relativePath before it is read below.
		SVNRepository repo = fetchState.getRemoteRepository();
		setRepositoryLocation(repo, freshRepo);

		String requestedPath = Log.record(getRelativePath());
		repositoryPaths.add("");
		Iterable<String> pathSegments = PathUtils.segmentsFrom(requestedPath, 1, true);

		List<String> temp = new ArrayList<String>();
		for (final String item : pathSegments) {
			temp.add(item);
		}

		// once the deepest existing segment is found, all shallower ones are taken as existing
		Collections.reverse(temp);
		// The root "" is always present. If relativePath's segments are x, x/y and x/y/z and x/y
		// is the deepest existing one, x/y/z and x/y are queried and the result is "", x/y and x;
		// x is taken without a query because found is already set.
		boolean found = false;
		for (String segment : temp) {
			if (found || pathExists(repo, segment, -1)) {
				repositoryPaths.add(segment);
				found = true;
			}
		}
		return repositoryPaths;
	}

	private Set<String> collectExistingChildren(FetchState fetchState, @NotNull BranchBinding targetFilePath, long baseRevision2) {
		Set<String> items = new HashSet<String>();
		String svnPattern = targetFilePath.getSvnPattern();
		// An empty pattern means svnUrl itself, so there are no children to probe.
		if (svnPattern.length() == 0) {
			return items;
		}
		SVNRepository repo = fetchState.getRemoteRepository();
		try {
			repo.setLocation(svnUrl.toUrl(), false);
		}
		catch (final SVNException e) {
			throw GitKitException2.wrap(e);
		}
		// Each segment PathUtils yields for the pattern, then the full pattern, is checked at HEAD
		// below svnUrl; only existing ones are kept.
		for (java.lang.String item : PathUtils.segmentsFrom(svnPattern, 1, false)) {
			if (pathExists(repo, item, -1)) {
				items.add(item);
			}
		}
		if (pathExists(repo, svnPattern, -1)) {
			items.add(svnPattern);
		}
		return items;
	}

	private void openEditTree(DeltaEditor editor, BranchBinding src, BranchBinding dst, Set<String> repositoryPaths, CommitOption commitOption) {
		try {
			String srcPath = src.getSvnPattern();
			commitOption.report(getBaseRevision(fetchState), "", true, NotificationMessage.openDirectory, -1);
			editor.targetRevision(-1);
			// The root is opened at the revision from resolveRevisionForPath, which gives -1 when
			// lookups are skipped or a direct child of the root is known to exist.
			editor.openRoot(resolveRevisionForPath("", repositoryPaths, getBaseRevision(fetchState)));
			if (srcPath.length() == 0) {
				return;
			}
			// Each ancestor segment of src is opened if commitAdditions says it exists, else added
			// as a new directory.
			for (final java.lang.String segment : PathUtils.segmentsFrom(srcPath, 1, false)) {
				openOrAddDir(repositoryPaths, editor, segment, resolveRevisionForPath(segment, repositoryPaths, getBaseRevision(fetchState)), commitOption);
			}
			// Plain commit: the existing target is opened at baseRevision between the onRefDeleted
			// and onTagCreated hooks.
			if (!hasReplacedPath() && !deletion) {
				commitOption.report(baseRevision, srcPath, true, NotificationMessage.addDirectory, -1);
				editHooks.onRefDeleted(editor, srcPath);
				editor.openDir(srcPath, baseRevision);
				editHooks.onTagCreated(editor, srcPath);
			}
			else {
				// Replacement or deletion: an existing target is deleted first, which for a
				// replacement needs allowOverwrite; a missing one is an error only for a deletion.
				if (repositoryPaths.contains(srcPath)) {
					if (!hasReplacedPath() || allowOverwrite) {
						commitOption.report(getBaseRevisionFor(srcPath), srcPath, true, NotificationMessage.deleteDirectory, -1);
						editHooks.onTagUpdated(editor, srcPath);
						// The delete uses the larger of the head revision and the path's own known
						// revision, or -1 when skipRevisionLookup is set; e.g. head 120 and a
						// known 100 give 120.
						editor.deleteEntry(srcPath, skipRevisionLookup ? -1 : getBaseRevisionFor(srcPath));
						editHooks.onTagDeleted(editor, srcPath);
					}
					else {
						throw new FlaggedException("Cannot create '" + replacedPath.getSvnPattern() + "': it already exists in the repository");
					}
				}
				else if (deletion) {
					throw new FlaggedException("Cannot delete '" + targetPath.getSvnPattern() + "': it doesn't exist in the repository");
				}
				if (!deletion) {
					commitOption.report(resolveRevision(srcPath, fetchState), srcPath, true, NotificationMessage.addDirectory, -1);
					editHooks.onRefCreated(editor, srcPath);
					// A replacement ends by adding src; with a dst it is copied from dst at
					// pinnedRevision if set, else at baseRevision, and without dst it is a plain
					// add with copy revision -1. Deletions skip this step.
					editor.addDir(srcPath, dst == null ? null : dst.getSvnPattern(), dst == null ? -1 : getEffectiveRevision() != -1 ? getEffectiveRevision() : baseRevision);
					editHooks.onRefUpdated(editor, srcPath);
				}
			}
		}
		catch (final IOException e) {
			throw GitKitException2.wrap(e);
		}
		catch (final SVNException e) {
			// Errors raised while opening the tree map to FlaggedException with flag true, which
			// stops the replacement retry loop in performCommit; checksum mismatches get their own
			// type.
			SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
			if (errorCode == SVNErrorCode.CHECKSUM_MISMATCH) {
				throw new ChecksumException(e);
			}
			else if (errorCode == SVNErrorCode.FS_NOT_DIRECTORY) {
				throw new FlaggedException(e, true);
			}
			else if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
				throw new FlaggedException(e, true);
			}
			else if (errorCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
				throw new FlaggedException(e, true);
			}
			else if (errorCode == SVNErrorCode.FS_CONFLICT) {
				throw new FlaggedException(e, true);
			}
			else {
				throw GitKitException2.wrap(e);
			}
		}
	}

	private long resolveRevisionForPath(final String path, Set<String> repositoryPaths, long result) {
		// Gives the revision to open path with: result when path is one segment above the deleted
		// target, the replaced path or an excluded path; otherwise -1 when it is one segment above
		// a path in repositoryPaths; otherwise result. For deleting a/b, path a gets result
		// because a/b has 2 = 1 + 1 segments.
		if (skipRevisionLookup) {
			return -1;
		}
		final int nesting = PathUtils.countSegments(path);
		if (deletion && PathUtils.isAncestorPath(targetPath.getSvnPattern(), path, true) && PathUtils.countSegments(targetPath.getSvnPattern()) == nesting + 1) {
			return result;
		}
		else if (hasReplacedPath() && PathUtils.isAncestorPath(replacedPath.getSvnPattern(), path, true) && PathUtils.countSegments(replacedPath
			.getSvnPattern()) == nesting + 1) {
			return result;
		}
		else if (excludedPaths != null) {
			for (final String excluded : excludedPaths) {
				if (PathUtils.isAncestorPath(excluded, path, true) && PathUtils.countSegments(excluded) == nesting + 1) {
					return result;
				}
			}
		}
		for (final String existing : repositoryPaths) {
			if (PathUtils.isAncestorPath(existing, path, true) && PathUtils.countSegments(existing) == nesting + 1) {
				return -1;
			}
		}
		return result;
	}

	private long getBaseRevisionFor(String srcPath) {
		// Never older than the head revision: the result is the larger of head and the path's
		// known revision, and the first operand fetches head without caching it when the cache is
		// empty.
		return Math.max(baseRevisionCache == -1 ? fetchState.getHeadRevision() : baseRevisionCache, resolveRevision(srcPath, fetchState));
	}

	private DeltaEditor buildEditorChain(ISVNEditor editor, Set<String> commitAdditions, Set<String> repositoryPaths, boolean filterPaths) {
		// Wrappers are stacked inside-out, so calls pass the outermost first: exclusion
		// CachingEditor, DeferredEditor with translation settings and branch info, PrefixedEditor
		// in fresh mode, RepositoryAwareEditor when useCopyFrom is set, the path filter, tracing,
		// then the SVNKit commit editor.
		DeltaEditor deltaEditor = new DelegatingEditor(editor);
		deltaEditor = new TracingEditor(deltaEditor, Log.getLogger());
		deltaEditor = createPathFilter(deltaEditor, filterPaths, repositoryPaths, commitAdditions);
		if (getUseCopyFrom()) {
			deltaEditor = new RepositoryAwareEditor(deltaEditor, baseRevision, commitAdditions, fetchState, svnUrl, filterPaths);
		}
		// filterPaths is the fresh-repository flag; only then does the session sit at the
		// repository root, so missing parents up to svnUrl are added by the PrefixedEditor.
		if (filterPaths) {
			deltaEditor = createPropertyFilter(deltaEditor, repositoryPaths);
		}
		DeferredEditor filteringEditor = new DeferredEditor(deltaEditor, false);
		filteringEditor.setNodeInfo(new GitSvnSettings(translateExternals, translateIgnores,
			translateEols,
			true,
			translateOtherProperties));
		filteringEditor.setNodeLookup(fetchState.getConfig().getBranchInfo());
		deltaEditor = filteringEditor;
		if (excludedPaths != null) {
			deltaEditor = createDeletionFilter(deltaEditor, excludedPaths);
		}
		return deltaEditor;
	}

	@NotNull
	private PathFilterEditor createPathFilter(@NotNull DeltaEditor editor, boolean filterPaths, Set<String> repositoryPaths, Set<String> commitAdditions) {
		// In fresh mode the missing base-path segments are registered as they are; otherwise they
		// are joined under basePath.
		boolean rawPaths = filterPaths;
		PathFilterEditor pathFilterEditor = new PathFilterEditor(editor);
		pathFilterEditor.setRawPaths(rawPaths);
		pathFilterEditor.setBasePath(getRelativePath());
		// The filter prefix is the replaced path when there is one, else the target, joined under
		// relativePath when that is set; e.g. relativePath a/b and target trunk give a/b/trunk.
		String filterPrefix = replacedPath != null ? replacedPath.getSvnPattern() : targetPath.getSvnPattern();
		pathFilterEditor.setFilterPrefix(getRelativePath() == null ? filterPrefix : PathUtils.join(getRelativePath(), filterPrefix));
		final String basePath = getRelativePath() == null ? "" : getRelativePath();

		// Segments of basePath absent from repositoryPaths are included, since the edit creates
		// them.
		if (repositoryPaths != null) {
			for (final String segment : PathUtils.segmentsFrom(basePath, 1, true)) {
				if (!repositoryPaths.contains(segment)) {
					pathFilterEditor.includePath(rawPaths ? segment : PathUtils.join(basePath, segment));
				}
			}
		}
		// For a replacement, its ancestors not found by collectExistingChildren and the replaced
		// path itself are included too.
		if (replacedPath != null) {
			for (final String segment : PathUtils.segmentsFrom(replacedPath.getSvnPattern(), 1, false)) {
				if (commitAdditions != null && commitAdditions.contains(segment)) {
					continue;
				}
				pathFilterEditor.includePath(PathUtils.join(basePath, segment));
			}
			pathFilterEditor.includePath(PathUtils.join(basePath, replacedPath.getSvnPattern()));
		}
		List<String> directories = new ArrayList<String>();
		if (excludedPaths != null) {
			directories.addAll(excludedPaths);
		}
		if (deletion) {
			directories.add(targetPath.getSvnPattern());
		}
		// Excluded paths and a deleted target are registered as directory paths under basePath.
		for (final String excluded : directories) {
			pathFilterEditor.includeDirPath(PathUtils.join(basePath, excluded));
		}
		return pathFilterEditor;
	}

	@NotNull
	private DeltaEditor createPropertyFilter(@NotNull DeltaEditor editor, Set<String> repositoryPaths) {
		// Queues an 'A' change for each segment of relativePath missing from repositoryPaths, so
		// absent parent directories are added on the way to svnUrl.
		PrefixedEditor filter = new PrefixedEditor(editor, getRelativePath());
		if (repositoryPaths != null) {
			for (final String segment : PathUtils.segmentsFrom(getRelativePath(), 1, true)) {
				if (!repositoryPaths.contains(segment)) {
					filter.addChange(new ChangedPath(segment, -1, null, -1, 'A', false));
				}
			}
		}
		return filter;
	}

	@NotNull
	private DeltaEditor createDeletionFilter(@NotNull DeltaEditor deltaEditor, @NotNull Set<String> excludedPaths) {
		final CachingEditor cachingEditor = new CachingEditor(deltaEditor);
		for (final String excludedPath : excludedPaths) {
			// The revision is computed once here; the overridden visit ignores the revision it is
			// passed and uses this one, wrapping the delete in the onNoteAdded and onNoteRemoved
			// hooks.
			final long revision = getBaseRevisionFor(excludedPath);
			cachingEditor.addChange(new ChangedPath(excludedPath, revision, 'D', false) {
				@Override
				public void visit(DeltaEditor editor, long rev) {
					editHooks.onNoteAdded(editor, getPath());
					super.visit(editor, revision);
					editHooks.onNoteRemoved(editor, getPath());
				}
			});
		}
		return cachingEditor;
	}

	private SVNCommitInfo applyDelta(CommitId oldTree, CommitId newTree, CommitOption commitOption, String targetPath, String relativePath, 
			DeltaEditor deltaEditor,
			boolean manualChanges) {
		GitToSvnEditor applier = null;

		try {
			// figure out changes
			final WorkItem baseIterator = createTreeInput(oldTree);
			// Both inputs are reused: after the diff they are rewound with begin for the second
			// walk.
			final WorkItem headIterator = createTreeInput(newTree);
			// baseBlobs maps a path in the new tree to its path in the old tree, svnBlobs maps
			// such a new path to an id, and changedPaths holds the added paths.
			final RenameTracker comparison = computeDiff(baseIterator, headIterator);
			final HashMap<String, String> baseBlobs = comparison.getRenamedPaths();
			final HashMap<String, CommitId> svnBlobs = comparison.getRenamedIds();
			final SortedSet<String> changedPaths = comparison.getAddedPaths();
			// Copied before matchRenamedPaths adds directory entries, so filterEntries marks only
			// the diff's own renames as added.
			final Set<String> skipDeletion = new HashSet<String>(svnBlobs.keySet());

			// match potentially renamed files
			if (detectCopies && detectRenames) {
				// Directory matching needs both flags; without it only the file-level renames from
				// computeDiff are used.
				matchRenamedPaths(baseBlobs, svnBlobs, oldTree, newTree);
			}

			// walk again
			final TreeWalker walker = new RenameAwareTreeWalk(baseBlobs);
			walker.reset();
			baseIterator.begin();
			headIterator.begin();

			// Existing paths are looked up under the copy source when there is one, else under the
			// target, at the effective revision, and handed to the property handlers.
			final Collection<String> commitAdditions = findExistingChildren(relativePath == null ? targetPath : relativePath, changedPaths);
			List<String> gitAttributes = new ArrayList<String>();
			List<String> svnAttributes = new ArrayList<String>();
			List<String> gitSvnModules = new ArrayList<String>();
			List<String> gitIgnores = new ArrayList<String>();
			Set<String> importantPaths = new HashSet<String>();

			// scan for special files
			collectSpecialFiles(oldTree, newTree, baseBlobs, gitAttributes, svnAttributes, gitSvnModules, gitIgnores);

			// Directories with attribute files and renamed paths count as important; the EOL
			// handler takes them as its ignore patterns.
			importantPaths.addAll(gitAttributes);
			importantPaths.addAll(baseBlobs.keySet());

			PathFilter pathFilter;
			// create filters for current source
			pathFilter = PathFilter.create(context.getMetadata().getSkipPaths(fetchState.getLocation()), context.getMetadata().getIncludePaths(fetchState
				.getLocation()), context.getMetadata().getExcludePaths(fetchState.getLocation()));
			final WorkItem wrappedBaseIterator = wrapWithFilters(baseIterator, commitAdditions, importantPaths, pathFilter);
			final WorkItem wrappedHeadIterator = wrapWithFilters(headIterator, commitAdditions, importantPaths, pathFilter);
			walker.addItem(wrappedBaseIterator);
			walker.addItem(wrappedHeadIterator);
			walker.setMode(buildRuleSet(gitAttributes, svnAttributes, gitSvnModules, gitIgnores));
			walker.setNeedsCheckpoint(true);

			// Renames whose new or old path is filtered, including by the special-file filters the
			// settings enable, are dropped before GitToSvnEditor receives the map.
			filterEntries(baseBlobs, buildTranslationFlags(pathFilter), skipDeletion, this.replacedPath != null ? this.replacedPath : this.targetPath);

			// apply changes
			applier = new GitToSvnEditor(context, fetchState, deltaEditor, targetPath, relativePath, baseRevision, pinnedRevision, baseBlobs, pathFilter,
				this.replacedPath != null ? this.replacedPath : this.targetPath, this.listener, gitAttributes, gitIgnores, gitSvnModules, importantPaths,
				changedPaths, wrappedBaseIterator, wrappedHeadIterator, commitOption);
			walker.setStrategy(applier);
			// The walk hands each difference to applier, which then reports through isChanged
			// whether anything changed.
			walker.walk();
			final boolean anyChanges = manualChanges || applier.isChanged();
			try {
				// Cancellation is checked after the walk and aborts the transaction before
				// propagating.
				commitOption.checkCancelled();
			}
			catch (final CancelledException e) {
				deltaEditor.abortEdit();
				throw e;
			}

			// A replacement or a queued exclusion counts as a change even when the tree walk found
			// none.
			final boolean hasDeletions = hasReplacedPath() || excludedPaths != null && excludedPaths.size() > 0;

			// Example: with no post-commit handler, no changes from the walk, no replacement and
			// no exclusions, skipEmptyCommit makes this return null without committing, and
			// commitInfo keeps its previous value.
			if (!anyChanges && !hasDeletions && skipEmptyCommit) {
				deltaEditor.abortEdit();
				// empty commit
				return null;
			}

			// Closes one directory per segment of targetPath and then the root; e.g. trunk/x
			// closes trunk/x, trunk and the root.
			String fullPath = targetPath;
			if (!this.deletion) {
				while (fullPath.length() > 0) {
					deltaEditor.closeDir();
					fullPath = PathUtils.getParent(fullPath);
				}
			}
			deltaEditor.closeDir();

			// The hooks can still veto the commit; the edit is then aborted and null returned.
			if (!editHooks.shouldProcess(deltaEditor)) {
				deltaEditor.abortEdit();
				return null;
			}

			SVNCommitInfo result = deltaEditor.closeEdit();
			setCommitInfo(result);
			Log.getLogger().info("Committed revision " + getNewRevision());
			commitOption.report(getNewRevision(), "", true, NotificationMessage.revisionCommitted, -1);
			return result;
		}
		catch (final Exception thrown) {
			// The editors throw SVNException and IOException undeclared (@SneakyThrows).
			if (thrown instanceof RuntimeException) {
				// Runtime exceptions, including FlaggedException and ChecksumException raised
				// inside, pass unchanged.
				throw (RuntimeException) thrown;
			}
			if (!(thrown instanceof SVNException)) {
				throw GitKitException2.wrap(thrown);
			}
			final SVNException e = (SVNException) thrown;
			SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
			// SVN errors here map to FlaggedException with flag false, which the replacement retry
			// loop treats as retryable.
			if (errorCode == SVNErrorCode.CHECKSUM_MISMATCH) {
				throw new ChecksumException(e);
			}
			else if (errorCode == SVNErrorCode.FS_NOT_DIRECTORY) {
				throw new FlaggedException(e, false);
			}
			else if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
				throw new FlaggedException(e, false);
			}
			else if (errorCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
				throw new FlaggedException(e, false);
			}
			else if (errorCode == SVNErrorCode.FS_CONFLICT) {
				throw new FlaggedException(e, false);
			}
			else {
				throw GitKitException2.wrap(e);
			}
		}
		finally {
			// The applier is closed on every path, including the empty-commit and veto returns.
			if (applier != null) {
				applier.close();
			}
		}
	}

	@NotNull
	private PathFilter buildTranslationFlags(@NotNull PathFilter pathFilter) {
		// Starts from the configured path filter and adds special-file filters for enabled
		// translations: EOL or other-property translation adds the attributes filter,
		// other-property translation also the gitsvnattributes one.
		final CompositePathFilter filter = new CompositePathFilter();
		filter.add(pathFilter);
		if (translateIgnores) {
			filter.add(PathFilter.gitIgnoreFilter);
		}
		if (translateExternals) {
			filter.add(PathFilter.gitSvnModulesFilter);
		}
		if (translateEols || translateOtherProperties) {
			filter.add(PathFilter.gitAttributesFilter);
		}
		if (translateOtherProperties) {
			filter.add(PathFilter.gitSvnAttributesFilter);
		}
		return filter;
	}

	/**
	 * Removes an entry if its key, or its non-null old-path value, is ignored; both checks pass
	 * whether the key is among addedPaths.
	 */
	private void filterEntries(@NotNull Map<String, String> modifiedEntries, @NotNull PathFilter pathFilter, @NotNull Set<String> addedPaths, BranchBinding targetPath) {
		final Iterator<Map.Entry<String, String>> iterator = modifiedEntries.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<String, String> entry = iterator.next();
			final String key = entry.getKey();
			final String value = entry.getValue();

			final boolean justAdded = addedPaths.contains(key);
			final boolean ignored = isIgnored(pathFilter, targetPath, key, justAdded);
			if (ignored) {
				iterator.remove();
			}
			else if (value != null) {
				final boolean valueChanged = isIgnored(pathFilter, targetPath, value, justAdded);
				if (valueChanged) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * A match on any ancestor via matchesAncestors ignores the path before the path itself is
	 * tested with matchesPath.
	 */
	private boolean isIgnored(@NotNull PathFilter pathFilter, BranchBinding targetPath, String path, boolean isAdded) {
		// check first ancestors
		for (final String ancestor : PathUtils.segmentsFrom(path, 1, false)) {
			if (pathFilter.matchesAncestors(targetPath, ancestor, false)) {
				return true;
			}
		}
		if (pathFilter.matchesPath(targetPath, path, isAdded)) {
			return true;
		}
		return false;
	}

	private void collectSpecialFiles(CommitId oldTree, CommitId newTree, final HashMap<String, String> baseBlobs, final List<String> gitAttributes, final List<String> svnAttributes,
									 final List<String> gitSvnModules, final List<String> gitIgnores) {
		final TreeWalker walker = new TreeWalker();
		walker.addItem(createTreeInput(oldTree));
		walker.addItem(createTreeInput(newTree));
		walker.setMode(ChangeFilter.ALL);
		walker.setStrategy(new DiffListener() {
			@Override
			public void enter(FileChange change) {
				final TreeNode left = change.getSide(0);
				final TreeNode right = change.getSide(1);
				// The name comes from whichever side is present, so added and deleted special
				// files are both found.
				String name = left.isAbsent() ? right.getName() : left.getName();

				if (".gitattributes".equals(name)
						|| ".gitsvnattributes".equals(name)) {
					// The recorded value is the directory holding the file, e.g. src for
					// src/.gitattributes.
					gitAttributes.add(PathUtils.getParent(change.getPath()));
				}
				else if (".gitignore".equals(name)) {
					gitIgnores.add(PathUtils.getParent(change.getPath()));
				}
				else if (".gitsvnextmodules".equals(change.getPath())) {
					// This branch compares the full path, so only a .gitsvnextmodules at the top
					// of the tree is read; modules from both old and new contents are recorded by
					// their parent directory.
					CommitId leftId = left.getCommitId();
					if (leftId != null) {
						SubmoduleConfig leftModules = new SubmoduleConfig();
						leftModules.loadBytes(context.readFileAt(leftId), context.getCommitHandlerOrNull());
						for (RepositoryInfo module : leftModules) {
							String path = module.getPath();
							gitSvnModules.add(PathUtils.getParent(path));
						}
					}

					CommitId rightId = right.getCommitId();
					if (rightId != null) {
						SubmoduleConfig rightModules = new SubmoduleConfig();
						rightModules.loadBytes(context.readFileAt(rightId), context.getCommitHandlerOrNull());
						for (RepositoryInfo module : rightModules) {
							String path = module.getPath();
							gitSvnModules.add(PathUtils.getParent(path));
						}
					}
				}
			}

			@Override
			public void leave(FileChange change) {
			}
		});
		walker.walk();
		// Renamed paths are also monitored for properties.
		svnAttributes.addAll(baseBlobs.keySet());
	}

	private ChangeFilter buildRuleSet(final List<String> gitAttributes, final List<String> svnAttributes, final List<String> gitSvnModules, final List<String> gitIgnores) {
		// Directories holding attribute or ignore files and renamed paths are monitored for
		// property changes; external-module parents go to the unmonitored list.
		ArrayList<String> propertyMonitoredPaths = new ArrayList<String>();
		propertyMonitoredPaths.addAll(gitAttributes);
		propertyMonitoredPaths.addAll(gitIgnores);
		propertyMonitoredPaths.addAll(svnAttributes);
		List<String> propertyUnmonitoredPaths = new ArrayList<String>();
		propertyUnmonitoredPaths.addAll(gitSvnModules);
		return new ChangeFilter2(propertyMonitoredPaths, propertyUnmonitoredPaths);
	}

	private Collection<String> findExistingChildren(String root,@NotNull final SortedSet<String> paths) {
		// The shared session is closed in finally, also when targetPath is null and an empty set
		// returns.
		final SVNRepository repo = fetchState.getSharedRepository();
		try {
			if (targetPath == null) {
				return Collections.emptySet();
			}

			// Paths are visited in reverse sorted order, so a/b comes before a, and a path related
			// by PathUtils.isAncestorPath to one already found is skipped without a server query.
			List<String> sorted = new ArrayList<String>(paths);
			Collections.reverse(sorted);
			Set<String> ignored = new HashSet<String>();
			for (final String path : sorted) {
				boolean ignore = false;
				for (String ignoredPath : ignored) {
					if (PathUtils.isAncestorPath(path, ignoredPath, false)) {
						ignore = true;
						break;
					}
				}
				if (ignore) {
					continue;
				}
				final String existingPath = PathUtils.join(root, path);
				if (pathExists(repo, existingPath, getEffectiveRevision())) {
					ignored.add(path);
				}
			}
			return ignored;
		}
		finally {
			repo.closeSession();
		}
	}

	private SortedSet<String> pruneNestedPaths(SortedSet<String> paths) {
		SortedSet<String> result = new TreeSet<String>();
		for (final String path : paths) {
			for (String parent : PathUtils.segmentsFrom(path, 0, false)) {
				if (result.contains(parent)) {
					result.remove(parent);
				}
			}
			result.add(path);
		}
		return result;
	}

	private WorkItem createTreeInput(CommitId tree) {
		// A null tree is replaced by WorkItem.NO_OP instead of a TreeNodeEditor.
		return tree == null
				? WorkItem.NO_OP
				: new TreeNodeEditor(context, tree);
	}

	private void matchRenamedPaths(final HashMap<String, String> renamedPaths, final HashMap<String, CommitId> svnBlobs, CommitId oldTree, CommitId newTree) {
		// Every directory segment on either side of a known file rename is tracked so the walk
		// records its tree ids in both trees.
		final Set<String> trackedOids = new HashSet<String>();
		for (final String newFile : renamedPaths.keySet()) {
			final String oldFile = renamedPaths.get(newFile);
			for (final java.lang.String segment : PathUtils.segmentsFrom(newFile, 1, false)) {
				trackedOids.add(segment);
			}
			for (final java.lang.String segment : PathUtils.segmentsFrom(oldFile, 1, false)) {
				trackedOids.add(segment);
			}
		}

		final Map<String, CommitId> leftTrackedOids = new HashMap<String, CommitId>();
		final Map<String, CommitId> rightTrackedOids = new HashMap<String, CommitId>();

		// rhsPathCounts counts, per new-tree directory, how many of its renamed files came from
		// each old-tree directory; swapPairs and swapWeight keep the best old directory and its
		// count.
		final HashMap<String, HashMap<String, Integer>> rhsPathCounts = new HashMap<String, HashMap<String, Integer>>();
		final HashMap<String, String> swapPairs = new HashMap<String, String>();
		final HashMap<String, Integer> swapWeight = new HashMap<String, Integer>();
		final TreeWalker walker = new TreeWalker();
		walker.addItem(createTreeInput(oldTree));
		walker.addItem(createTreeInput(newTree));
		walker.setMode(ChangeFilter.ATTRIBUTES);
		walker.setNeedsCheckpoint(false);
		walker.setStrategy(new DiffListener() {
			private final Map<String, Integer> aggregatePathCounts = new HashMap<String, Integer>();

			@Override
			public void enter(FileChange change) {
				final String path = change.getPath();

				if (trackedOids.contains(path)) {
					if (!change.getSide(0).isAbsent()) {
						leftTrackedOids.put(path, change.getSide(0).getCommitId());
					}
					if (!change.getSide(1).isAbsent()) {
						rightTrackedOids.put(path, change.getSide(1).getCommitId());
					}
				}

				final String parentPath = PathUtils.getParent(path);

				if (parentPath.length() == 0) {
					return;
				}

				// Top-level entries are skipped because their parent is the root, which is never
				// matched.
				incrementCount(parentPath, aggregatePathCounts);

				if (renamedPaths.containsKey(path)) {
					HashMap<String, Integer> swapCounts = rhsPathCounts.get(parentPath);
					if (swapCounts == null) {
						swapCounts = new HashMap<String, Integer>();
						rhsPathCounts.put(parentPath, swapCounts);
					}
					// E.g. src/lib/A.java renamed from lib/A.java adds one to
					// rhsPathCounts[src/lib][lib].
					final String newParent = PathUtils.getParent(renamedPaths.get(path));
					if (newParent.length() > 0) {
						incrementCount(newParent, swapCounts);
					}
				}
			}

			@Override
			public void leave(FileChange change) {
				final String path = change.getPath();
				getCount(path, aggregatePathCounts);
				// On leaving a directory the old directory with the highest count wins; ties keep
				// the one seen first, since only a strictly higher count replaces it.
				final Map<String, Integer> targetCounts = rhsPathCounts.get(path);
				if (targetCounts != null) {
					String winner = null;
					int highscore = 0;
					for (final String target : targetCounts.keySet()) {
						final int targetCount = getCount(target, targetCounts);
						if (targetCount > highscore) {
							highscore = targetCount;
							winner = target;
						}
						if (target != null) {
							swapPairs.put(path, winner);
							swapWeight.put(path, highscore);
						}
					}
				}
			}
		});
		walker.walk();

		final EntryQueue descending = new EntryQueue(swapPairs);
		while (!descending.isEmpty()) {
			// Each queued pair is checked once; an accepted pair queues its parents with one more
			// weight, so directory renames can climb the tree.
			final SortableEntry entry = descending.takeFirst();

			final String leftPath = entry.key;
			final String rightPath = entry.value;
			if (leftPath.length() == 0 || rightPath.length() == 0 || leftPath.equals(rightPath)) {
				continue;
			}
			// leftId is the new directory's tree in newTree and rightId the old directory's tree
			// in oldTree, both recorded during the walk.
			final CommitId leftId = rightTrackedOids.get(leftPath);
			final CommitId rightId = leftTrackedOids.get(rightPath);
			final int stableRenames = getCount(leftPath, swapWeight);

			Log.record(leftId);
			Log.record(rightId);
			// Example: lib with 10 entries renamed to src/lib with 7 renamed files gives weight 7
			// ≥ 10 × 0.7 on both sides and is accepted; no parents are queued because lib's parent
			// is the empty root.
			if (isRenameCandidate(leftPath, rightPath, leftId, rightId, stableRenames)) {
				renamedPaths.put(leftPath, rightPath);
				svnBlobs.put(leftPath, leftId);

				// a matched pair makes its parent directories a candidate pair as well
				final String leftParent = PathUtils.getParent(leftPath);
				final String rightParent = PathUtils.getParent(rightPath);
				if (leftParent.length() > 0 && rightParent.length() > 0) {
					descending.addEntry(leftParent, rightParent);
					incrementCount(leftParent, swapWeight);
				}
			}
		}
	}

	private void incrementCount(String name, Map<String, Integer> counts) {
		int parentCount = getCount(name, counts);
		parentCount++;
		counts.put(name, parentCount);
	}

	private boolean isRenameCandidate(String leftPath, String rightPath, CommitId leftId, CommitId rightId, int assumedMatches) {
		// Both directories must pass the threshold against their own size.
		return isSimilarEnough(rightId, assumedMatches, SIMILARITY_THRESHOLD)
			&& isSimilarEnough(leftId, assumedMatches, SIMILARITY_THRESHOLD);
	}

	private boolean isSimilarEnough(CommitId srcTree, int assumedMatches, double minThreshold) {
		// The entries of srcTree are read recursively; their count times minThreshold is the
		// number the assumed matches must reach.
		final DirectoryEntry old = new DirectoryEntry();
		old.readTreeRecursive(context, srcTree, false);
		final double threshold = old.size() * minThreshold;
		final int actualMatches = assumedMatches;
		return actualMatches >= threshold;
	}

	private Integer getCount(String path, Map<String, Integer> counts) {
		final Integer count = counts.get(path);
		// Missing entries count as zero.
		return count == null ? 0 : count;
	}

	private RenameTracker computeDiff(WorkItem baseIterator, WorkItem headIterator) {
		final TreeWalker walker = new TreeWalker();
		walker.addItem(baseIterator);
		walker.addItem(headIterator);
		walker.setMode(ChangeFilter.ATTRIBUTES);
		final RenameTracker comparison = new RenameTracker(context);
		comparison.runRenameDetection(walker);
		// File-level rename detection always runs; computeRenames runs only with copy detection
		// enabled.
		if (detectCopies) {
			comparison.computeRenames();
		}
		return comparison;
	}

	@NotNull
	private WorkItem wrapWithFilters(@NotNull WorkItem baseIterator, Collection<String> commitAdditions, Set<String> gitModifiedPaths, @NotNull PathFilter pathFilter) {
		final PropertiesManager registry = createEditorFilters(commitAdditions, gitModifiedPaths, pathFilter);
		// Each input gets its own handler registry; the empty prefix roots it at the tree top.
		return new PrefixedTreeEditor(baseIterator, registry, "", true);
	}

	@NotNull
	private PropertiesManager createEditorFilters(final Collection<String> commitAdditions, final Set<String> gitModifiedPaths, @NotNull final PathFilter pathFilter) {
		// Handlers are added in a fixed order; PropertyCollector receives the handler list as
		// built so far.
		final PropertiesManager editorFilters = new PropertiesManager(context, fetchState, commitAdditions, this.targetPath, getEffectiveRevision());

		editorFilters.addHandler(new GitlinkPropertyHandler());

		if (CommitBuilders.isAvailable(context)) {
			editorFilters.addHandler(new ExecutableHandler());
		}

		editorFilters.addHandler(new SymlinkHandler(context, fetchState, -1, targetPath, -1));

		if (translateIgnores) {
			editorFilters.addHandler(new IgnoreProperty(context, this.targetPath, pathFilter));
		}
		if (translateExternals) {
			editorFilters.addHandler(new ExternalsProperty(context, fetchState, this.targetPath));
		}
		if (translateEols) {
			final EolPropertyHandler eolPropertyHandler = new EolPropertyHandler(context, editorFilters.getRootDirectory(), this.targetPath, pathFilter);
			eolPropertyHandler.setIgnorePatterns(gitModifiedPaths);
			editorFilters.addHandler(eolPropertyHandler);
		}
		if (translateOtherProperties) {
			editorFilters.addHandler(new PropertyCollector(context, editorFilters.getRootDirectory(), editorFilters.getHandlers(), this.targetPath, pathFilter));
		}
		if (context.getChangeListener() != null) {
			editorFilters.addHandler(new FilterAttributeHandler(context, editorFilters.getRootDirectory(), this.targetPath, pathFilter));
		}

		// The factory builds a new registry from the same arguments, so PropertiesManager can
		// obtain further instances on demand.
		editorFilters.setPropertiesFactory(new Provider() {
			@Override
			public PropertiesManager provide() {
				return createEditorFilters(commitAdditions, gitModifiedPaths, pathFilter);
			}
		});

		return editorFilters;
	}

	private long getEffectiveRevision() {
		return pinnedRevision == -1 ? baseRevision : pinnedRevision;
	}

	private boolean hasReplacedPath() {
		return replacedPath != null;
	}

	private void openOrAddDir(Set<String> repositoryPaths, DeltaEditor editor, String dstPath, long effectiveRevision, CommitOption commitOption) throws SVNException, IOException {
		// Directories known to exist are opened at the given revision; others are added without a
		// copy source.
		if (repositoryPaths.contains(dstPath)) {
			commitOption.report(effectiveRevision, dstPath, true, NotificationMessage.openDirectory, -1);
			editor.openDir(dstPath, effectiveRevision);
		}
		else {
			commitOption.report(effectiveRevision, dstPath, true, NotificationMessage.addDirectory, -1);
			editor.addDir(dstPath, null, -1);
		}
	}

	private boolean pathExists(@NotNull SVNRepository repo, String path, long rev) {
		try {
			// A null info means the path is absent at rev, with -1 meaning HEAD; authentication
			// failures get a message naming the path.
			return repo.info(path, rev) != null;
		}
		catch (final SVNAuthenticationException e) {
			throw new GitKitException2("Authentication failed for path '" + path + "'", e);
		}
		catch (final SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}

	private void updateRevisionProps(@NotNull SVNRepository repo, SVNCommitInfo info) {
		final long newRev = getNewRevision();
		// Nothing is done when no revision was committed, e.g. after a skipped empty commit.
		if (newRev == -1 || info == null) {
			return;
		}

		prepareRepository(repo, true);

		try {
			final String author = getAuthor();
			// svn:author is written after the commit only when it differs from the recorded author
			// and the mode is AFTER_TRANSACTION or WITHIN_AND_AFTER_TRANSACTION.
			if (author != null && !author.equals(info.getAuthor()) && (getAuthType() == ExecutionTiming.AFTER_TRANSACTION || getAuthType() == ExecutionTiming.WITHIN_AND_AFTER_TRANSACTION)) {
				repo.setRevisionPropertyValue(newRev, "svn:author", SVNPropertyValue.create(author));
			}
		}
		catch (final SVNException e) {
			// Failure is logged, not thrown, because the commit itself already succeeded;
			// Subversion servers reject revision property changes without a pre-revprop-change
			// hook.
			Log.getLogger().info("Unable to set svn:author property for revision " + newRev + ", fix/create " + "pre-revprop-change" + " hook to enable revision properties modification");
		}

		try {
			final Date date = getDate();
			// svn:date is rewritten only in AFTER_TRANSACTION mode, and only when it differs from
			// the date reported for the commit.
			if (date != null && !date.equals(info.getDate()) && getRevPropMode() == TransactionTiming.AFTER_TRANSACTION) {
				repo.setRevisionPropertyValue(newRev, "svn:date", SVNPropertyValue.create(SVNDate.formatDate(date)));
			}
		}
		catch (final SVNException e) {
			Log.getLogger().info("Unable to set svn:date property for revision " + newRev + ", fix/create " + "pre-revprop-change" + " hook to enable revision properties modification");
		}
	}
}
