/*
 * Ties a bare Git repository to one SVN location and runs the sync steps between them. sync()
 * first reads how Git refs differ from the SVN mapping (getRefChange) and how far SVN is ahead
 * (getRevisionRange). It then fetches, pushes, or does both with bounded retry rounds. After every
 * fetch, listUnsyncedRefs backs up Git commits that SVN lacks into unsynced refs and a notes ref,
 * then moves the other mapped refs to the SVN state. The other methods create and configure the
 * repository, install and remove hooks, and delete SVN state.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.chook.SyncDirection;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.internal.storage.file.LockFile;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.MirrorType;
import org.tmatesoft.translator.config.RecoveryMode;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.SafeMode;
import org.tmatesoft.translator.hooks.GitLayoutChange;
import org.tmatesoft.translator.command.ExtendedListener;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.rollback.CleanupAction;
import org.tmatesoft.translator.rollback.DeleteFileAction;
import org.tmatesoft.translator.rollback.FinishAction;
import org.tmatesoft.translator.rollback.PrepareAction;
import org.tmatesoft.translator.rollback.RenameAction;
import org.tmatesoft.translator.rollback.Rollback;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.graph.SkippedAncestorTracker;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.NonFastForwardException;
import org.tmatesoft.translator.graph.PushMode;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.graph.PushProcessor;
import org.tmatesoft.translator.graph.PushResult;
import org.tmatesoft.translator.graph.CommitBuildTask;
import org.tmatesoft.translator.graph.PushedCommitResolver;
import org.tmatesoft.translator.graph.CommitFilter;
import org.tmatesoft.translator.graph.RefSnapshotBuilder;
import org.tmatesoft.translator.graph.ReferenceDiff;
import org.tmatesoft.translator.graph.GraphFactory;
import org.tmatesoft.translator.graph.ReferenceModification;
import org.tmatesoft.translator.graph.DisallowedRefUpdateException;
import org.tmatesoft.translator.graph.RefUpdateKind;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.subgit.EventRecorder;
import org.tmatesoft.translator.subgit.RepositorySync;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.ErrorReport;
import org.tmatesoft.translator.util.FileException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.RefClashException;
import org.tmatesoft.translator.util.RevisionRange;
import org.tmatesoft.translator.util.RevisionRanges;
import org.tmatesoft.translator.util.TranslatorException;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.fetch.RepositorySession;
import com.miratra.svngitkit.core.fetch.DiffEditor;
import com.miratra.svngitkit.core.fetch.GitSvnSettings;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RevisionStore;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefUpdate2;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.RevisionFinder;
import com.miratra.svngitkit.core.fetch.RepositoryFetcher;
import com.miratra.svngitkit.core.model.MappingRecord;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.AuthenticationException;
import com.miratra.svngitkit.core.error.FlaggedException;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.ConfigFile;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.Scope;
import com.miratra.svngitkit.core.internal.CancellationChecker;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.SvnUrlMapping;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.filter.EntryFilter;
import com.miratra.svngitkit.core.internal.filter.RepositoryListener;
import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.fetch.RetryPolicy;

/**
 * Binds one Git repository to its SVN location options and drives the translation in both
 * directions: fetching SVN revisions into Git, pushing Git refs to SVN, restoring refs, and
 * installing and removing hooks. Nearly every operation opens its own RepositorySession and closes it
 * in a finally block, so no session outlives a single public call.
 */
public class SyncLocation {
	/**
	 * Bounds both the push-and-refetch loop in sync() and the ref restore rounds in
	 * listUnsyncedRefs(); buildRefUpdateError also quotes it in its message.
	 */
	public static final int MAX_SYNC_ATTEMPTS = 4;

	/**
	 * Age in milliseconds (60 * 1000, one minute) after which a ref .lock file counts as stale in
	 * isStaleLock; younger locks are never removed.
	 */
	public static final int STALE_LOCK_TIMEOUT_MS = 60 * 1000;

	/**
	 * Log entries requested from SVN per round trip when scanning revisions for layout changes.
	 */
	private static final int LOG_BATCH_SIZE = 100;

	/**
	 * Notes ref in which writeBackup, applyBackup and findRefGroup keep the records of unsynced
	 * ref groups, opened each time through RefStorage.
	 */
	public static final Ref2 UNSYNCED_REF = Ref2.fromName("refs/notes/subgit/unsynced");

	/**
	 * Section and key of the Git config entry that initializeLayout writes: the SVN repository
	 * path relative to the Git dir, or '.'.
	 */
	public static final String TRANSLATOR_SECTION = "translator";

	public static final String PATH_KEY = "path";

	/**
	 * Reflog messages chosen by updateOrDeleteRef: the deletion text when the target is null, the
	 * update text otherwise.
	 */
	private static final String UPDATED_REF_MESSAGE = "Reference was updated to reflect SVN state";

	private static final String DELETED_REF_MESSAGE = "Reference was deleted to reflect SVN state";

	/**
	 * Name and email of the PersonIdent that createBackup and applyBackup stamp on backup records
	 * and reflog entries.
	 */
	public static final String AUTHOR_NAME = Version.getInstance().getReadableName();

	public static final String SUPPORT_EMAIL = "support@sync.example";

	/**
	 * Path filter runFetch uses unless the location asks for empty commits, in which case
	 * EntryFilter.ACCEPT_ALL is used instead.
	 */
	public static final EntryFilter DEFAULT_CONTENT_FILTER = EntryFilter.NOT_BOTH_FLAGS;

	/**
	 * Repository context this location belongs to; supplies settings, platform utilities, the SVN
	 * directory, UUID and auth provider.
	 */
	private final AbstractRepository context;

	/**
	 * Repository-wide configuration: all locations, mirror type, SVN URL, git path and hook
	 * settings.
	 */
	private final RepositoryConfig layout;

	/**
	 * Options of the one location bound to this Git repository, chosen from layout's locations.
	 */
	private final LocationOptions svnLocation;

	/**
	 * Finds the Git dir and hook files; every Git path in this class is derived from it.
	 */
	private final GitRepoLayout locator;

	/**
	 * True when two locations share a normalized translation root; it switches findLatestRevision
	 * to the per-revision scan. Computed once in each constructor.
	 */
	private final boolean nestedLayout;
	/**
	 * When set through setEngine, this replaces the location's own identity engine in
	 * getAuthEngine and doPushToSvn.
	 */
	private IdentityResolver syncEngine;
	/**
	 * Told the fetch progress (minimal, current and head revision); null when nobody listens.
	 */
	private com.miratra.svngitkit.core.fetch.ProgressListener progressListener;

	/**
	 * Builds a location from a Git layout alone; the private constructor finds the SVN repository
	 * and the matching location options.
	 */
	public static SyncLocation open(GitRepoLayout layout, PlatformSupport pathSupport) throws TranslatorException {
		return new SyncLocation(layout, pathSupport);
	}

	/**
	 * Builds a location from configuration that is already loaded. The Git layout is discovered
	 * from the location's Git root.
	 */
	public SyncLocation(AbstractRepository context, RepositoryConfig layout, LocationOptions svnLocation) {
		this.context = context;
		this.layout = layout;
		this.svnLocation = svnLocation;
		this.locator = GitRepoLayout.discover(svnLocation.gitRepositoryRoot());
		this.nestedLayout = hasOverlappingRoots(layout);
	}

	/**
	 * Opens the SVN repository through RepositoryOpener on the Git dir. If that throws, it uses
	 * the locator stored in the Git repository. It then picks the location whose Git root is this
	 * Git dir.
	 */
	private SyncLocation(GitRepoLayout layout, PlatformSupport pathSupport) throws TranslatorException {
		locator = layout;

		RepositoryLocation remoteConfig;
		AbstractRepository context;
		try {
			remoteConfig = RepositoryOpener.open(locator.getGitDir());
			context = remoteConfig.open(pathSupport);
		} catch (TranslatorException e) {
			remoteConfig = getSvnRepository();
			context = remoteConfig.open(pathSupport);
		}
		this.context = context;
		this.layout = context.getConfigModel();

		LocationOptions location = null;
		// Both sides are canonicalized so relative paths and symlinks still match; if
		// canonicalization fails, getCanonicalFile falls back to the absolute path.
		File gitRepoRoot = getCanonicalFile(getGitDir());
		// The loop does not stop at a match, so when several candidates match, the last one in
		// iteration order is kept.
		for (LocationOptions candidate : (Set<LocationOptions>) this.layout.getLocations()) {
			if (gitRepoRoot.equals(getCanonicalFile(candidate.gitRepositoryRoot()))) {
				location = candidate;
			}
		}

		// A Git dir that no configured location names is reported as a configuration error with
		// both paths.
		if (location == null) {
			throw new FileException(gitRepoRoot, "Invalid git repository configuration: svn repository at '%s' is not linked to git repository at '%s'", remoteConfig.getDirectory(), getGitDir());
		}
		this.svnLocation = location;
		this.nestedLayout = hasOverlappingRoots(this.layout);
	}

	public IdentityResolver getEngine() {
		return syncEngine;
	}

	public void setEngine(IdentityResolver engine) {
		syncEngine = engine;
	}

	public AbstractRepository getContext() {
		return context;
	}

	public GitRepoLayout getLocator() {
		return locator;
	}

	public RepositoryLocation getRemoteConfig() {
		return context.getSettings();
	}

	public PlatformSupport getPaths() {
		return context.getUtil();
	}

	public LocationOptions getSvnLocation() {
		return svnLocation;
	}

	public RepositoryConfig getLayout() {
		return layout;
	}

	private boolean isNestedLayout() {
		return nestedLayout;
	}

	public File getGitDir() {
		return locator.getGitDir();
	}

	public boolean gitDirExists() {
		return getGitDir().isDirectory();
	}

	/**
	 * Creates the Git dir and registers its deletion on the rollback, so a later failed step in
	 * the same setup removes it.
	 */
	public void createGitDir(Rollback rollback) {
		com.miratra.svngitkit.core.internal.FileUtil.ensureDirectory(getGitDir());
		rollback.push(new DeleteFileAction(getGitDir()));
	}

	/**
	 * Moves the Git dir aside through FileUtil and returns the backup handle the caller can
	 * restore from.
	 */
	public FileBackup getGitStatus() {
		return FileUtil.moveToBackup(getGitDir());
	}

	/**
	 * Checks the location options before translation starts. A negative latestRevision skips the
	 * minimal-revision check.
	 */
	public void validateConfig(long latestRevision, boolean verifyLayout) throws TranslatorException {
		// Without layout verification, bindings whose SVN path is '' or '.' are collected. Such
		// bindings are refused when the replacement or deletion filter is not REJECT_ALL, or when
		// non-fast-forward updates are ignored. Example: path '' with an ACCEPT_ALL deletion
		// filter throws a ConfigurationException that lists the binding.
		if (!verifyLayout) {
			List<BranchBinding> mappings = new ArrayList<>();
			for (BranchBinding mapping : (List<BranchBinding>) svnLocation.getLayoutModel().getLayoutPaths()) {
				if ("".equals(mapping.getPath()) || ".".equals(mapping.getPath())) {
					mappings.add(mapping);
				}
			}

			if ((getSvnLocation().getReplacementFilter() != CommitFilter.REJECT_ALL || getSvnLocation().getDeletionFilter() != CommitFilter.REJECT_ALL || getSvnLocation().isIgnoreNonFastForward())
					&& !mappings.isEmpty()) {
				StringBuilder msg = new StringBuilder();
				msg.append("Repository layout has an option with empty SVN part:\n\n");
				for (BranchBinding mapping : mappings) {
					msg.append("  ").append(mapping).append("\n");
				}
				msg.append("\n");
				msg.append("These options are not allowed in local mirror mode; please use remote mirror mode instead.");
				throw ConfigurationException.create(msg.toString());
			}
		}

		// The name 'none', in any case, turns path encoding off. Any other name must be a charset
		// the JVM knows; unsupported and illegal names get separate messages pointing at the
		// config file.
		String encoding = svnLocation.getPathEncodingName();
		if (!"none".equalsIgnoreCase(encoding)) {
			try {
				Charset.forName(encoding);
			} catch (UnsupportedCharsetException e) {
				throw ContextException.wrap(e, "Unsupported path encoding '%s', check '%s' file.", encoding, getRemoteConfig().getConfigPath());
			} catch (IllegalCharsetNameException e) {
				throw ContextException.wrap(e, "Illegal path encoding '%s', check '%s' file.", encoding, getRemoteConfig().getConfigPath());
			}
		}

		// Example: latest revision 120 with minimal revision 150 fails, and minimal revision 100
		// passes. A latestRevision of -1 always passes.
		if (latestRevision >= 0 && svnLocation.getMinimalRevision() > latestRevision) {
			throw new ConfigurationException(context.getDirectory(), "Minimal revision specified in '%s' can't be larger than the latest SVN revision (%s).", getRemoteConfig().getConfigPath(),
					latestRevision);
		}
	}

	/**
	 * Validates a set of incoming ref changes before they are accepted: first clashes between new
	 * refs and existing ones, then the deletion, replacement and non-fast-forward policies. Any
	 * failure is rethrown as a TranslatorException.
	 */
	public void checkRefs(final List layout) throws TranslatorException {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			// With a null provider, configureAuthentication only applies the connection pool
			// settings; the checks themselves read the local Git repository.
			configureAuthentication(session, null);
			final GitSvnRepository repo = session.getRepository();
			// The clash check gets no snapshot here, so checkAddedRefs takes a fresh one for these
			// changes.
			checkAddedRefs(repo, layout, null);
			checkRefUpdates(repo, layout);
		} catch (Throwable e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Throws RefClashException when a ref created by the changes sits at an ancestor or descendant
	 * path of an existing ref. Null or empty change lists, and lists with no creations, return
	 * without reading the repository.
	 */
	private void checkAddedRefs(GitSvnRepository repo, List layout, RefSnapshot currentSnapshot) throws TranslatorException {
		if (layout == null || layout.isEmpty()) {
			return;
		}

		final List<Ref2> addedRefs = collectRefs(layout);
		if (addedRefs.isEmpty()) {
			Log.get().info("Checking ref deltas, no added refs detected");
			return;
		}

		// doPushToSvn passes the snapshot it already took so both use the same view; other callers
		// get a new snapshot here.
		if (currentSnapshot == null) {
			currentSnapshot = RefSnapshot.snapshot(repo, layout);
		}

		// Insertion order follows the added refs, so the error lists clashes in the order the refs
		// were pushed.
		Map<Ref2, Ref2> clashingRefs = new LinkedHashMap<>(addedRefs.size());
		for (Ref2 addedRef : addedRefs) {
			Ref2 clash = findClashingRef(addedRef, currentSnapshot);
			if (clash != null) {
				clashingRefs.put(addedRef, clash);
			}
		}

		if (!clashingRefs.isEmpty()) {
			throw buildClashError(clashingRefs);
		}
		Log.get().info("Checking ref deltas, no clashing refs detected");
	}

	/**
	 * Returns the first existing ref, other than the added ref itself, nested with it by path in
	 * either direction. Example: adding refs/heads/a/b while refs/heads/a exists returns
	 * refs/heads/a, because one loose ref path cannot be both a file and a directory.
	 */
	private Ref2 findClashingRef(Ref2 added, RefSnapshot currentSnapshot) {
		for (Ref2 current : (Set<Ref2>) currentSnapshot.getRefNames()) {
			if (!(added.equals(current))) {
				if (PathUtils.isAncestorPath(current.getName(), added.getName(), true) || PathUtils.isAncestorPath(added.getName(), current.getName(), true)) {
					return current;
				}
			}
		}
		return null;
	}

	/**
	 * Uses singular 'ref' for exactly one clash and 'refs' otherwise, then adds one indented line
	 * per added ref naming the ref it clashes with.
	 */
	private RefClashException buildClashError(Map<Ref2, Ref2> clashingRefs) {
		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("Unable to create the following ");
		if (clashingRefs.size() == 1) {
			errorMessage.append("ref:\n");
		} else {
			errorMessage.append("refs:\n");
		}
		for (Map.Entry<Ref2, Ref2> entry : clashingRefs.entrySet()) {
			Ref2 addedRef = entry.getKey();
			Ref2 clashingRef = entry.getValue();
			errorMessage.append("  ")
					.append(addedRef.getName())
					.append(": clashes with ")
					.append(clashingRef.getName())
					.append("\n");
		}
		return new RefClashException(errorMessage.toString());
	}

	/**
	 * Keeps only the refs of changes that create a ref; updates and deletions of existing refs are
	 * not clash candidates.
	 */
	private List collectRefs(List changes) {
		List refs = new ArrayList<>(changes.size());
		for (GitLayoutChange layoutChange : (List<GitLayoutChange>) changes) {
			if (layoutChange.isCreate()) {
				refs.add(layoutChange.getRef());
			}
		}
		return refs;
	}

	/**
	 * Enforces the deletion, replacement and non-fast-forward policies on pushed changes. It
	 * compares Git refs mapped to SVN keys (source) with the refs the SVN mapping holds (target).
	 * It returns at once when all three policies allow everything.
	 */
	private void checkRefUpdates(GitSvnRepository repo, List refs) throws RejectedUpdatesReport {
		if (getSvnLocation().getDeletionFilter() == CommitFilter.ACCEPT_ALL && getSvnLocation().getReplacementFilter() == CommitFilter.ACCEPT_ALL && getSvnLocation().isIgnoreNonFastForward()) {
			return;
		}

		RefSnapshot source = snapshotRefs(repo, refs);

		RefMapper mapper = new RefMapper(getSvnLocation().getLayoutModel());
		PushedCommitResolver resolver = new PushedCommitResolver(repo, getSvnLocation().getLayoutModel());

		org.tmatesoft.translator.graph.RefSnapshot sourceRefs = buildMapping(repo, source);
		org.tmatesoft.translator.graph.RefSnapshot targetRefs = mapper.createGraph(repo);

		// Deletions are keys present in the SVN target but missing from the Git source; only those
		// the deletion filter rejects abort the push.
		if (getSvnLocation().getDeletionFilter() != CommitFilter.ACCEPT_ALL) {
			Set<RefKey> deletions = filterForbidden(ReferenceDiff.compare(targetRefs, sourceRefs).getDeleted(), getSvnLocation().getDeletionFilter());
			if (!deletions.isEmpty()) {
				throw new DisallowedRefUpdateException(RefUpdateKind.DELETION, getSvnLocation().getLayoutModel(), deletions);
			}
			Log.get().info("No branch/tag deletions were detected.");
		}

		PushProcessor pusher = new PushProcessor(repo, resolver, Collections.emptyList(), sourceRefs, targetRefs);
		// Past the deletion check, a push plan is needed only if replacements are filtered or
		// non-fast-forward updates are rejected.
		if (getSvnLocation().getReplacementFilter() == CommitFilter.ACCEPT_ALL && getSvnLocation().isIgnoreNonFastForward()) {
			return;
		}

		PushResult update;
		try {
			PushMode fastForwardChecker;
			if (getSvnLocation().isIgnoreNonFastForward()) {
				fastForwardChecker = PushMode.IGNORE_NON_FAST_FORWARD_UPDATES;
			} else {
				fastForwardChecker = PushMode.REJECT_NON_FAST_FORWARD_UPDATES;
			}
			// The push runs with CommitOption.NOOP and is used only for its plan and for
			// NonFastForwardException, which becomes a RejectedUpdatesReport.
			update = pusher.push(CommitOption.NOOP, fastForwardChecker);
			Log.get().info("Non-fast-forward were not detected.");
		} catch (NonFastForwardException e) {
			throw new RejectedUpdatesReport(getSvnLocation().getLayoutModel(), e);
		}

		TranslationPlan plan = update.getPlan();
		if (getSvnLocation().getReplacementFilter() != CommitFilter.ACCEPT_ALL) {
			// Replacements are the refs the plan would push; those the replacement filter rejects
			// abort the check with a DisallowedRefUpdateException.
			Set<RefKey> replacements = filterForbidden(plan.getRefsToPush(), getSvnLocation().getReplacementFilter());
			if (!replacements.isEmpty()) {
				throw new DisallowedRefUpdateException(RefUpdateKind.REPLACEMENT, getSvnLocation().getLayoutModel(), replacements);
			}
			Log.get().info("No branch/tag replacements were detected.");
		}
	}

	/**
	 * Returns the detected keys the rule rejects, in detection order. An empty input or an
	 * ACCEPT_ALL rule returns an empty set without consulting the rule.
	 */
	private Set filterForbidden(Set detected, CommitFilter rule) {
		if (detected.isEmpty() || rule == CommitFilter.ACCEPT_ALL) {
			return Collections.emptySet();
		}

		Set forbidden = new LinkedHashSet();
		for (RefKey entry : (Set<RefKey>) detected) {
			if (!rule.accepts(entry)) {
				forbidden.add(entry);
			}
		}
		return forbidden;
	}

	/**
	 * Runs one sync round. needGitSync means Git refs differ from the SVN mapping, and
	 * forwardChanges means SVN has unfetched revisions. Both true: fail per recovery mode, or
	 * fetch, push unsynced refs and refetch in rounds, then push the rest. Only one true: push, or
	 * fetch. Neither: record an empty SVN-to-Git phase with the current unsynced groups.
	 */
	public void sync(RecoveryMode recoveryMode,
					 boolean asyncCommits,
					 boolean fetchOnly,
					 long overrideRevision,
					 SvnAuthProvider svnAuth,
					 SyncListener listener,
					 RepositoryCleaner cleaner) throws TranslatorException {
		MirrorType mirrorSettings = getLayout().getMirrorType();
		SafeMode mode = getLayout().getSafeMode();

		Log.get().log("Sync started for git location '%s', mirror mode: %s, recovery mode: %s, fail-safe mode: %s", svnLocation.getLocationId(), mirrorSettings, recoveryMode, mode);

		// Null listener and cleaner are swapped for no-op defaults, so nothing below checks for
		// null.
		if (listener == null) {
			listener = SyncListener.NULL_LISTENER;
		}
		if (cleaner == null) {
			cleaner = RepositoryCleaner.DEFAULT;
		}

		RefChange refChange = getRefChange();
		boolean needGitSync = refChange.isChanged();

		FetchProgress fetchProgress = getRevisionRange(svnAuth);
		boolean forwardChanges = fetchProgress.hasUnfetched();

		if (needGitSync) {
			if (fetchOnly) {
				throw ContextException.create("There're new Git commits, not present in SVN repository, can't import.\nIf you want continuous synchronization between SVN and Git repositories, use \"subgit install\" command instead.");
			}

			// When both sides moved, fetchBack may mark revisions this repository pushed earlier
			// as fetched. If it does, progress is rebuilt with both ends at fetchProgress.last and
			// forwardChanges is recomputed from it.
			if (forwardChanges && fetchBack(fetchProgress.last, svnAuth, EditorSink.DEFAULT, cleaner)) {
				fetchProgress = new FetchProgress(fetchProgress.last, fetchProgress.last, Collections.emptyList());
				forwardChanges = fetchProgress.hasUnfetched();
			}
		}

		// Layout changes met while scanning SVN are passed to the layout update listener together
		// with the SVN repository path.
		List refs = fetchProgress.getRefs();
		if (!refs.isEmpty()) {
			String repositoryPath = getRemoteConfig().getDirectory().getPath();
			getLayout().getLayoutUpdateListener().svnLayoutUpdated(repositoryPath, refs);
		}

		EventRecorder recorder = new EventRecorder(listener);

		if (needGitSync && forwardChanges) {
			// FAIL_HARD always refuses to sync diverged sides, and CHECK_FAIL_SAFE_MODE refuses
			// only in GIT_SAFE mode. Every other combination goes on to automatic recovery.
			if (recoveryMode == RecoveryMode.FAIL_HARD) {
				throw buildOutOfSyncError(fetchProgress, refChange);
			} else if (recoveryMode == RecoveryMode.CHECK_FAIL_SAFE_MODE && mode == SafeMode.GIT_SAFE) {
				throw buildOutOfSyncError(fetchProgress, refChange);
			}

			// Each fetch returns the refs whose Git commits were backed up as unsynced. Each round
			// pushes them, re-reads the SVN range and fetches again. The loop ends when a fetch
			// returns none or after MAX_SYNC_ATTEMPTS rounds; with refs left after every fetch,
			// pushRefs runs four times.
			List updatedRefs = fetchRevisions(Collections.emptyList(), asyncCommits, fetchProgress, overrideRevision, svnAuth, recorder, cleaner);
			int attemptsLeft = MAX_SYNC_ATTEMPTS;
			while (attemptsLeft > 0 && !updatedRefs.isEmpty()) {
				pushRefs(updatedRefs, svnAuth, recorder, cleaner);

				fetchProgress = getRevisionRange(svnAuth);
				updatedRefs = fetchRevisions(updatedRefs, asyncCommits, fetchProgress, overrideRevision, svnAuth, recorder, cleaner);

				attemptsLeft--;
			}

			// Whatever Git changes remain after the rounds are pushed with normal phase events; a
			// failure here is reported and rethrown.
			pushGitChanges(svnAuth, recorder, cleaner);
		} else if (needGitSync) {
			pushGitChanges(svnAuth, recorder, cleaner);
		} else if (forwardChanges) {
			fetchRevisions(Collections.emptyList(), asyncCommits, fetchProgress, overrideRevision, svnAuth, recorder, cleaner);
		} else {
			// Even with nothing to do, an SVN-to-Git phase is recorded so listeners still receive
			// the unsynced groups found by getRefChange.
			recorder.begin(SyncDirection.SVN_TO_GIT);
			recorder.registerConflicts(refChange.getChanges());
			recorder.finish(SyncDirection.SVN_TO_GIT);

			Log.get().info("Everything is up-to-date.");
		}

		// complete() is reached only when no branch above threw.
		recorder.complete();
		Log.get().log("Sync complete for git location %s.", getSvnLocation().getLocationId());
	}

	/**
	 * Wraps fetch() in listener phase events. Any failure is reported through failPhase and then
	 * rethrown as a TranslatorException.
	 */
	private List fetchRevisions(List refs, boolean async, FetchProgress fetchProgress, long overrideRevision, SvnAuthProvider svnAuth, EventRecorder listener, RepositoryCleaner cleaner) throws TranslatorException {
		Log.get().info("There are unfetched revisions in Subversion repository.");

		// A non-empty refs list marks a refetch after an automatic push. It is reported as an
		// unsynced phase for those refs rather than a plain phase.
		if (!refs.isEmpty()) {
			listener.beginUnsynced(SyncDirection.SVN_TO_GIT, refs);
		} else {
			listener.begin(SyncDirection.SVN_TO_GIT);
		}
		listener.onRange(fetchProgress.fetched, fetchProgress.last);

		// The commit mapping note store is read in its own short session before fetching and is
		// passed into the fetch context when one is built.
		RevisionNoteStore svnStorage = openStorage(svnAuth);
		RefSyncContext fetchContext;
		// A fetch context, which limits refs and sets the glue-fetch flag, is built only in
		// mirror mode or for async commits. Otherwise fetch() runs with default settings.
		if (getLayout().getMirrorType().isRemote() || async) {
			fetchContext = RepositorySync.newFetchContext(svnStorage, createFetchRefFilter(async), svnLocation.isUseGlueFetch());
		} else {
			fetchContext = null;
		}

		try {
			// overrideRevision becomes fetch()'s latest fully synced revision, which runFetch sets
			// as the export editor's target revision.
			List newRefs = fetch(overrideRevision, svnAuth, listener, cleaner, fetchContext);
			if (!refs.isEmpty()) {
				listener.finishUnsynced(SyncDirection.SVN_TO_GIT, refs);
			} else {
				listener.finish(SyncDirection.SVN_TO_GIT);
			}
			return newRefs;
		} catch (Throwable e) {
			listener.fail(SyncDirection.SVN_TO_GIT, e);

			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * Pushes unsynced refs to SVN during automatic recovery. A failure is not rethrown. For each
	 * distinct ref name, the matching unsynced group is looked up and its notes updated, and the
	 * error message is stored on it with setRefId.
	 */
	private void pushRefs(List refs, SvnAuthProvider svnAuth, EventRecorder listener, RepositoryCleaner cleaner) throws TranslatorException {
		if (refs.isEmpty()) {
			return;
		}

		Log.get().log("Trying to automatically sync %s", refs);
		long start = System.currentTimeMillis();

		com.miratra.svngitkit.core.fetch.RepositoryLocation url = getLayout().getUrl();
		try {
			listener.beginUnsynced(SyncDirection.GIT_TO_SVN, refs);
			pushToSvn(svnAuth, listener, cleaner, RepositorySync.createSyncOptions(url, null, true));

			// Elapsed wall-clock milliseconds, used only in the log line.
			long timeTook = System.currentTimeMillis() - start;
			Log.get().log("Location '%s' %s, automatic sync took %s ms.", getGitDir(), refs, timeTook);

			listener.finishUnsynced(SyncDirection.GIT_TO_SVN, refs);
		} catch (Throwable e) {
			// A set, so a name shared by several unsynced commits is handled once.
			Set refGroups = new HashSet();
			for (UnsyncedCommit commit : (List<UnsyncedCommit>) refs) {
				String refName = commit.getName();
				refGroups.add(refName);
			}

			for (String refName : (Set<String>) refGroups) {
				// Passing true makes findRefGroup sync the group's records into the notes ref
				// before returning it.
				SyncConflict conflict = findRefGroup(refName, true);
				if (conflict != null) {
					Log.get().log(e, "Failed to automatically sync %s", conflict);

					conflict.setRefId(e.getMessage());
					applyBackup(conflict);
				}
			}
		}
	}

	/**
	 * Pushes all pending Git changes inside a GIT_TO_SVN phase. In remote mirror mode it passes
	 * sync options for the configured URL. Otherwise options are null, which means doPushToSvn has
	 * no ref change list and no pending marks, so fetch-back prevention does nothing.
	 */
	private void pushGitChanges(SvnAuthProvider svnAuth, EventRecorder recorder, RepositoryCleaner cleaner) throws TranslatorException {
		Log.get().info(getSvnLocation().getLocationId() + ": There are unpushed commits or new references.");
		TranslationOptions direction;
		if (getLayout().getMirrorType().isRemote()) {
			direction = RepositorySync.createSyncOptions(getLayout().getUrl(), null, false);
		} else {
			direction = null;
		}

		recorder.begin(SyncDirection.GIT_TO_SVN);
		try {
			pushToSvn(svnAuth, recorder, cleaner, direction);

			recorder.finish(SyncDirection.GIT_TO_SVN);
		} catch (Throwable e) {
			recorder.fail(SyncDirection.GIT_TO_SVN, e);

			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * Builds the error shown when both sides changed and recovery is refused. It reports the SVN
	 * lag, each modified Git ref in EntryComparator order, and the recover command to run.
	 */
	private TranslatorException buildOutOfSyncError(FetchProgress progress, RefChange refChange) {
		String targetName;
		// The SVN side is named by its URL when one is configured, and otherwise by the local SVN
		// repository path.
		if (getLayout().getUrl() != null) {
			targetName = getLayout().getUrl().toString();
		} else {
			targetName = context.getDirectory().getAbsolutePath();
		}

		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("Subversion and Git repositories are out of sync and can not be synchronized:\n");
		// getLag() picks the plural: a lag of 1 reads 'unsynced revision', any other value
		// 'unsynced revisions'.
		errorMessage.append("Subversion repository '").append(targetName).append("' has ")
				.append(progress.getLag())
				.append(progress.getLag() == 1 ? " unsynced revision" : " unsynced revisions")
				.append(';')
				.append('\n');
		errorMessage.append("Git repository '").append(getGitDir()).append("' has ");
		ReferenceDiff refMod = refChange.createMapping();

		int modifications = refMod.getModifications().size();
		errorMessage.append(modifications)
				.append(modifications == 1 ? " unsynced ref" : " unsynced refs")
				.append(':')
				.append('\n');

		// The modifications map is keyed by RefKey; its keys are copied into a list so they can be
		// sorted for stable output.
		List<RefKey> orderedRefs = new ArrayList<>(refMod.getModifications().keySet());
		Collections.sort(orderedRefs, new EntryComparator(this));
		for (RefKey ref : orderedRefs) {
			ReferenceModification modification = (ReferenceModification) refMod.getModifications().get(ref);
			if (ref.isBranch()) {
				errorMessage.append("  branch '").append(ref.getShortName()).append("' ");
			} else if (ref.isTag()) {
				errorMessage.append("  tag '").append(ref.getShortName()).append("' ");
			} else {
				errorMessage.append("  ").append(ref).append(" ");
			}
			CommitId oldCommit = modification.getOldCommit();
			CommitId newCommit = modification.getNewCommit();

			// Commits are shown as 7-character prefixes. A modification with neither an old nor a
			// new commit gets only its ref name on the line.
			if (oldCommit != null && newCommit != null) {
				errorMessage.append("updated from ").append(oldCommit.toString().substring(0, 7)).append(" to ").append(newCommit.toString().substring(0, 7));
			} else if (oldCommit != null && newCommit == null) {
				errorMessage.append("removed from ").append(oldCommit.toString().substring(0, 7));
			} else if (oldCommit == null && newCommit != null) {
				errorMessage.append("set to ").append(newCommit.toString().substring(0, 7));
			}
			errorMessage.append('\n');
		}
		errorMessage.append('\n');
		errorMessage.append("To attempt automated recover from the out of sync state, run the following command:\n");
		errorMessage.append("\n");
		errorMessage.append("  subgit install --recover ");
		// The recover command names the Git dir in remote mirror mode and the SVN target
		// otherwise.
		if (getLayout().getMirrorType().isRemote()) {
			errorMessage.append(getGitDir());
		} else {
			errorMessage.append(targetName);
		}
		errorMessage.append("\n");
		errorMessage.append("\n");
		errorMessage.append("In case there are conflicts that prevent automated recovery,\n");
		errorMessage.append("instructions will be provided on how to resolve conflicts manually.");
		return TranslatorException.create(errorMessage.toString());
	}

	/**
	 * Reads the commit mapping records stored in the repository; if there are any, sorts them and
	 * lets preventFetchBack mark them as fetched. Returns true only when that marking happened,
	 * which needs the last safe revision to equal latestFetchedRevision.
	 */
	public boolean fetchBack(long latestFetchedRevision, SvnAuthProvider svnAuth, EditorSink logCallback, RepositoryCleaner cleaner) throws TranslatorException {
		RepositorySession svnSession = openSession(logCallback, svnAuth != null ? svnAuth.getTunnelProvider() : null);
		configureAuthentication(svnSession, svnAuth);
		try {
			RevisionNoteStore layout = org.tmatesoft.translator.chook.CommitMapping.fromRevision(svnSession.getRepository());
			// NO_NOTES means there are no mapping records, which gives an empty list and a false
			// result.
			List pendingRefs = layout == RevisionNoteStore.NO_NOTES ? Collections.emptyList() : sortRefs(((org.tmatesoft.translator.chook.CommitMapping) layout).getRecords());
			if (pendingRefs.size() > 0) {
				return preventFetchBack(svnSession.getRepository(), pendingRefs, latestFetchedRevision, svnAuth, cleaner);
			}
			return false;
		} finally {
			svnSession.close();
		}
	}

	/**
	 * Sorts a copy with RevisionComparator2, so the caller's list keeps its order.
	 */
	private List sortRefs(List changedRefs) {
		List allRefs = new ArrayList(changedRefs);
		Collections.sort(allRefs, new RevisionComparator2(this));
		return allRefs;
	}

	/**
	 * Opens a short session only to read the commit mapping note store; the store is returned
	 * after that session has been closed.
	 */
	private RevisionNoteStore openStorage(SvnAuthProvider auth) throws TranslatorException {
		ISVNTunnelProvider tunnelProvider = auth != null ? auth.getTunnelProvider() : null;
		RepositorySession session = openSession(EditorSink.DEFAULT, tunnelProvider);

		if (auth != null) {
			configureAuthentication(session, auth);
		}
		try {
			return org.tmatesoft.translator.chook.CommitMapping.fromRevision(session.getRepository());
		} finally {
			session.close();
		}
	}

	/**
	 * Compares the Git refs (source) with the refs that the SVN mapping expects (target). Only
	 * GitKitException2 is wrapped here; other failures propagate unchanged.
	 */
	public RefChange getRefChange() throws TranslatorException {
		RepositoryLayout layoutModel = getSvnLocation().getLayoutModel();
		GraphFactory refMapping = new RefMapper(layoutModel);
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			GitSvnRepository repo = session.getRepository();
			RefSnapshot refs = snapshotRefs(repo, null);
			org.tmatesoft.translator.graph.RefSnapshot sourceRefs = buildMapping(repo, refs);
			// Unsynced ref groups found in the same snapshot travel with the change, so sync can
			// register them as conflicts.
			List refList = groupRefs(refs);
			org.tmatesoft.translator.graph.RefSnapshot mappedRefs = refMapping.createGraph(repo);
			return new RefChange(mappedRefs, sourceRefs, refList);
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e, "Failed to detect uncommitted modifications at " + getGitDir());
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Builds a FetchProgress from two values: the revision findLatestRevision gets from SVN, and
	 * the latest fetched revision recorded in Git. Layout changes met during the scan are
	 * collected into refs.
	 */
	public FetchProgress getRevisionRange(SvnAuthProvider auth) throws TranslatorException {
		List refs = new ArrayList();
		RepositorySession session = null;
		try {
			ISVNTunnelProvider tunnelProvider = auth != null ? auth.getTunnelProvider() : null;
			session = openSession(EditorSink.DEFAULT, tunnelProvider);
			configureAuthentication(session, auth);
			FetchState svnRemote = getSvnRemote(session);

			Log.get().log("Checking remote '%s'.", svnRemote.getUrl());

			long latestSvnRevision = svnRemote.getLatestFetchedRevision();
			long latestFetched = findLatestRevision(session.getRepository(), svnRemote, latestSvnRevision, refs);
			FetchProgress progress = new FetchProgress(latestFetched, latestSvnRevision, refs);
			Log.get().log("Revisions: %s", progress);
			return progress;
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Looks up the SVN remote in the Git repository's remote config. A repository without one
	 * cannot be synced, hence the unrecoverable error.
	 */
	FetchState getSvnRemote(RepositorySession session) throws TranslatorException {
		RemoteInfo remoteConfig = session.getRepository().getRemoteConfig().findRemote(Location.SVN);
		if (remoteConfig == null) {
			throw TranslatorException.create("Unrecoverable error: git repository '%s' has no subversion remote configuration.", getGitDir());
		}
		return session.getRepository().getRemote(remoteConfig);
	}

	/**
	 * Runs the same unsynced-ref backup and ref restore that ends every fetch, without fetching
	 * anything.
	 */
	public List getUnsyncedRefs(SvnAuthProvider auth, EditorSink events) throws TranslatorException {
		RepositorySession session = null;
		try {
			ISVNTunnelProvider tunnelProvider = auth != null ? auth.getTunnelProvider() : null;
			session = openSession(events, tunnelProvider);
			configureAuthentication(session, auth);
			return listUnsyncedRefs(session.getRepository(), events);
		} catch (Throwable e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Describes every Git ref that the full layout mapping covers as a creation from the zero
	 * commit to its current commit.
	 */
	public List listRemoteRefs() throws TranslatorException {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			return collectMappedRefs(session.getRepository(), getSvnLocation().getLayoutModel().getFullMapping());
		} catch (Throwable e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Fetches SVN revisions into Git. gcRequested and revisionMapped are one-element arrays so the
	 * ProgressCallback built in runFetch can set them. The unsynced-ref scan runs in a finally
	 * block, so refs are backed up and restored even when the fetch fails. If the scan itself
	 * throws, its exception replaces the fetch error.
	 */
	public List fetch(long latestFullSyncedRevision,
					  SvnAuthProvider auth,
					  EditorSink events,
					  RepositoryCleaner cleaner,
					  RefSyncContext ctx) throws TranslatorException {
		boolean gcRequested[] = {false};
		boolean revisionMapped[] = {false};
		List unsyncedRefs = Collections.emptyList();
		RepositorySession session = null;
		try {
			ISVNTunnelProvider tunnelProvider = auth != null ? auth.getTunnelProvider() : null;
			session = openSession(events, tunnelProvider);
			// The window cache config is installed only after the session opens, and the outer
			// finally resets it whatever happens.
			applyWindowCache();
			configureAuthentication(session, auth);

			try {
				runFetch(session, latestFullSyncedRevision, cleaner, ctx, gcRequested, revisionMapped);
			} catch (Throwable e) {
				Log.get().log(e);
				throw TranslatorException.wrap(e);
			} finally {
				unsyncedRefs = listUnsyncedRefs(session.getRepository(), events);
			}
		} catch (Throwable e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}

			resetWindowCache();
		}

		// Git gc runs after the session is closed, and only when the progress callback asked for
		// it during the fetch.
		if (gcRequested[0]) {
			runGitGc();
		}

		return unsyncedRefs;
	}

	/**
	 * Rolls the recorded SVN fetch state back to latestFetchedRevision. In mirror mode, each
	 * tracked ref moves to its commit at that revision; refs whose SVN path was absent then go to
	 * RefUpdate2.setRef with no target, as do their remote counterparts. collectRefs also rewinds
	 * the note-based commit mapping.
	 */
	public void resetToRevision(long latestFetchedRevision,
			final SvnAuthProvider auth,
			boolean collectRefs,
			boolean mirror) throws TranslatorException {
		RepositorySession session = null;
		try {
			ISVNTunnelProvider tunnelProvider = auth != null ? auth.getTunnelProvider() : null;
			session = openSession(EditorSink.DEFAULT, tunnelProvider);
			configureAuthentication(session, auth);

			final GitSvnRepository git = session.getRepository();
			RemoteInfo ref = git.getRemoteConfig().getRemote(Location.SVN);

			FetchState svnRemote = git.getRemote(ref);
			// Directory refs are computed from the fetch state before the new fetched revision is
			// stored, so they reflect latestFetchedRevision.
			Set directoryRefs = EditorFactory.collectDirectoryRefs(svnRemote, latestFetchedRevision, svnRemote.getConfig().getBranchInfo());
			svnRemote.storeFetchedRevision(latestFetchedRevision);

			if (mirror) {
				BranchInfo refMap = ref.getBranchInfo();
				Set afterFetch = new HashSet();
				for (Ref2 gitRef : git.listTrackedRefs()) {
					BranchBinding svnPath = refMap.findMatching(gitRef);
					if (svnPath == null) {
						continue;
					}

					if (!directoryRefs.contains(svnPath)) {
						RefUpdate2.setRef(git, gitRef);
						Ref2 ignoredRef = getSvnLocation().getLayoutModel().mapToRemote(gitRef);
						if (ignoredRef != null) {
							RefUpdate2.setRef(git, ignoredRef);
						}
						continue;
					}

					CommitId fetchRev = svnRemote.getCommitRange(gitRef).getHashAt(latestFetchedRevision);
					// The assert states that a path present at that revision has a commit there;
					// it is evaluated only with assertions enabled.
					assert fetchRev != null;
					RefUpdate2.setRefKeepLog(git, gitRef, fetchRev, true);

					Ref2 ignoredRef = getSvnLocation().getLayoutModel().mapToRemote(gitRef);
					if (ignoredRef != null) {
						RefUpdate2.setRefKeepLog(git, ignoredRef, fetchRev, true);
						afterFetch.add(ignoredRef);
					}
				}

				// Second pass: any mapped ref not recorded in afterFetch during the first pass is
				// passed to setRef with no target.
				for (Ref2 unsynced : git.listRefs()) {
					if (!getSvnLocation().getLayoutModel().isMapped(unsynced)) {
						continue;
					}

					if (!afterFetch.contains(unsynced)) {
						RefUpdate2.setRef(git, unsynced);
					}
				}
			}

			// Only a NoteMetadataStorage handler, the type openSession installs, can be rewound;
			// any other handler is left alone.
			if (collectRefs) {
				RevisionStore sink = git.getCommitHandler();
				if (sink instanceof NoteMetadataStorage) {
					((NoteMetadataStorage) sink).resetToRevision(latestFetchedRevision);
				}
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Returns the SVN revision findLatestRevision reports. Normal layout: the revision from svn
	 * info on the remote root at HEAD, or 0 with no entry. Nested layout: the head revision if it
	 * equals the recorded value, the info revision if the recorded value is at or below the
	 * Git-mapped one, else a RevisionFinder scan.
	 */
	private long findLatestRevision(GitSvnRepository repo, FetchState svnRemote, long latestSvnRevision, List changedRefs) throws TranslatorException {
		SVNRepository svnRepo = null;
		try {
			if (isNestedLayout()) {
				// A negative recorded revision means nothing fetched yet; clamping it to 0 keeps
				// the comparisons below consistent. Example: -1 becomes 0.
				if (latestSvnRevision <= 0) {
					latestSvnRevision = 0;
				}

				long headRevision = svnRemote.getHeadRevision();
				if (headRevision == latestSvnRevision) {
					return headRevision;
				}

				long fetchedRevision = EditorFactory.getLatestRevision(repo, svnRemote);
				if (fetchedRevision <= 0) {
					fetchedRevision = 0;
				}

				svnRepo = svnRemote.openRepository();
				SVNDirEntry baseRevEntry = svnRepo.info("", -1);
				if (baseRevEntry == null) {
					return 0;
				}

				if (latestSvnRevision <= fetchedRevision) {
					return baseRevEntry.getRevision();
				}
				// The scan runs from latestSvnRevision + 1 up to headRevision, requesting
				// LOG_BATCH_SIZE log entries per round trip. EntryCollector adds the layout
				// changes it meets to changedRefs.
				return RevisionFinder.findMatchingRevision(
						repo.getRefMapper(),
						svnRemote.getUrl(),
						latestSvnRevision,
						latestSvnRevision + 1,
						headRevision,
						svnRemote.resolveUrl(true, true),
						fetchedRevision,
						headRevision,
						svnRemote.getConfig().getBranchInfo(),
						new EntryCollector(this, changedRefs),
						LOG_BATCH_SIZE);
			}

			svnRepo = svnRemote.openRepository();
			SVNDirEntry baseRevEntry = svnRepo.info("", -1);
			if (baseRevEntry == null) {
				return 0;
			}
			return baseRevEntry.getRevision();
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} catch (SVNException e) {
			throw TranslatorException.wrap(e);
		} finally {
			// The SVN session is closed whichever branch opened it; it stays null when the head
			// revision matched early and nothing was opened.
			if (svnRepo != null) {
				svnRepo.closeSession();
			}
		}
	}

	/**
	 * Detects whether two locations translate the same SVN root. Roots are normalized by dropping
	 * one leading and one trailing slash, and null and '.' both become ''. Example: '/trunk/' and
	 * 'trunk' both become 'trunk' and overlap. Zero or one location never overlaps.
	 */
	private static boolean hasOverlappingRoots(RepositoryConfig layout) {
		Set<LocationOptions> locations = layout.getLocations();
		if (locations.size() <= 1) {
			return false;
		}

		Set<String> roots = new HashSet<String>();
		for (LocationOptions info : locations) {
			String root = info.getTranslationRoot();
			if (root == null) {
				root = "";
			}
			if (root.startsWith("/")) {
				root = root.substring("/".length());
			}
			if (root.endsWith("/")) {
				root = root.substring(0, root.length() - 1);
			}
			if (".".equals(root)) {
				root = "";
			}
			if (roots.contains(root)) {
				return true;
			}
			roots.add(root);
		}
		return false;
	}

	private SVNDirEntry findEntry(SVNRepository repo, String path) throws SVNException {
		int depth = PathUtils.countSegments(path);

		for (int i = 0; i <= depth; i++) {
			SVNDirEntry info = repo.info(path, -1);
			if (info != null) {
				return info;
			}
			path = PathUtils.getParent(path);
			if ("".equals(path)) {
				return repo.info("", -1);
			}
		}
		return null;
	}

	/**
	 * Prefers the engine set through setEngine over the location's own. A configured time zone
	 * wraps it in TimeZoneIdentFactory; with no time zone or no engine, the engine is returned as
	 * is, possibly null.
	 */
	private IdentityResolver getAuthEngine() {
		String timeZone = svnLocation.getTimeZone();
		IdentityResolver engine = getEngine() == null ? svnLocation.getIdentityEngine() : getEngine();

		if (engine != null && timeZone != null) {
			return new TimeZoneIdentFactory(engine, timeZone);
		}

		return engine;
	}

	/**
	 * Configures the SVN export editor from the location options and the optional fetch context,
	 * then calls finish() with a FinishCallback bound to the cleaner. Every option is applied
	 * before that final call.
	 */
	private void runFetch(RepositorySession nativeSession,
						  long latestFullSyncedRevision,
						  RepositoryCleaner cleaner,
						  RefSyncContext ctx,
						  boolean[] gcRequested,
						  boolean[] revisionMapped) {
		RepositoryFetcher loader = nativeSession.createExportEditor(Location.SVN);

		// The context's ref filter exists only for async commits (see createFetchRefFilter) and is
		// handed to setLineEndings.
		if (ctx != null && ctx.getRefFilter() != null) {
			loader.setLineEndings(ctx.getRefFilter());
		}
		loader.setDeleted(false);

		// Without a context, glue fetch is off.
		loader.setGlueFeature(ctx != null ? ctx.isUseGlueFetch() : false);

		loader.setLocalBranchToCheckout((Ref2) null);
		loader.setBranchBindingToCheckout((BranchBinding) null);
		// The target revision is the latest fully synced revision given to fetch(), which sync()
		// supplies as overrideRevision.
		loader.setTargetRevision(latestFullSyncedRevision);

		loader.setIdentityResolver(getAuthEngine());

		loader.setBranchFilter(svnLocation.getLayoutModel().createAtticRefFactory());

		loader.setPathFilter(svnLocation.isFetchEmptyCommits() ? EntryFilter.ACCEPT_ALL : DEFAULT_CONTENT_FILTER);

		// With no context a single attempt is made.
		loader.setRetryPolicy(RetryPolicy.withAttempts(ctx == null ? 1 : ctx.getRetryAttempts()));

		loader.setNested(true);

		// ProgressCallback writes into the arrays owned by fetch(); that is how the gc request and
		// the mapping flag reach the caller.
		loader.setRevisionFilter(new ProgressCallback(this, gcRequested, revisionMapped));
		if (progressListener != null) {
			loader.setRevisionListener(progressListener);
		}

		loader.setSkipUuidCheck(false);

		// The minimal revision that saveConfig stored in the Git metadata is passed on as the
		// fetch's target minimal revision.
		loader.setTargetMinimalRevision(nativeSession.getRepository().getMetadata().getMinimalRevision(Location.SVN));
		loader.setGitSvnCompatibleParentSearching(true);

		// The gc runner's threshold comes from the location's gc threshold option; it is attached
		// as the path tracker.
		org.tmatesoft.translator.chook.GcRunner gcListener = new org.tmatesoft.translator.chook.GcRunner(org.tmatesoft.translator.chook.GcCommand.FULL_GC, new org.tmatesoft.translator.chook.ThresholdGcPolicy(svnLocation.getGcThreshold()));
		loader.setPathTracker(gcListener);

		if (ctx != null) {
			loader.setIgnoreRules(ctx.getNoteStore());
		}

		CommitMessageTemplate commitMessageTemplate = svnLocation.getCommitMessageTemplate();
		// A configured commit message template is applied through CommitTemplateExpander; without
		// one, the editor keeps its default messages.
		if (commitMessageTemplate != null) {
			loader.setFetchOptions(new CommitTemplateExpander(this, commitMessageTemplate));
		}

		loader.finish(createHandler(cleaner));
	}

	private CommitOption createHandler(RepositoryCleaner cleaner) {
		return new FinishCallback(this, cleaner);
	}

	/**
	 * After a fetch, compares Git refs with the SVN mapping, backs up commits SVN lacks, and
	 * restores the other mapped refs to their SVN state. Restores can fail on locks, so up to
	 * MAX_SYNC_ATTEMPTS rounds run, each on a fresh snapshot. Returns every unsynced commit backed
	 * up in any round.
	 */
	private List listUnsyncedRefs(GitSvnRepository repo, EditorSink events)
			throws TranslatorException {
		// Grows across rounds in insertion order, so a commit backed up in an early round still
		// shapes the restore in later rounds.
		Set updatedRefsEver = new LinkedHashSet();
		RefMapper refMapping = new RefMapper(getSvnLocation().getLayoutModel());
		PushedCommitResolver commitLocator = new PushedCommitResolver(repo, getSvnLocation().getLayoutModel());

		RefSnapshot initialGitRefs = snapshotRefs(repo, Collections.emptyList());
		List branches = groupRefs(initialGitRefs);
		// Sinks that track unsynced refs receive the groups as found before this method changes
		// any ref.
		if (events instanceof UnsyncedRefHandler) {
			((UnsyncedRefHandler) events).registerConflicts(branches);
		}

		Map ambiguousRefs = Collections.emptyMap();
		RefSnapshot currentSyncState = initialGitRefs;
		for (int k = 0; k < MAX_SYNC_ATTEMPTS; k++) {
			org.tmatesoft.translator.graph.RefSnapshot gitMapping = buildMapping(repo, currentSyncState);
			// DETECT_NON_FAST_FORWARD_UPDATES is used so non-fast-forward refs come back in
			// getRejectedNodes() for the reset decision below.
			PushResult result = new PushProcessor(repo,
					commitLocator,
					Collections.emptyList(),
					gitMapping,
					refMapping.createGraph(repo)
			).push(CommitOption.NOOP, PushMode.DETECT_NON_FAST_FORWARD_UPDATES);
			TranslationPlan plan = result.getPlan();

			Set nonFastForwardRefNames = extractRefNames(result.getRejectedNodes());
			Set replacedRefNames = collectPlanRefs(plan);
			SyncConflict conflict;
			// A conflict exists only when the plan updates something. Its commits are backed up
			// into stored refs before any restore, so they stay reachable after the original refs
			// move.
			if (!plan.getUpdatedNodes().isEmpty()) {
				conflict = SyncConflict.create(plan, branches);
			} else {
				conflict = null;
			}

			if (conflict != null) {
				createBackup(conflict);
				updatedRefsEver.addAll(conflict.getRefs());
			}

			// Refs in the set passed here are left untouched. filterResetRefs leaves out
			// non-fast-forward and replaced refs so those are restored. An empty result means
			// every restore succeeded and ends the loop.
			ambiguousRefs = restoreRefs(repo, currentSyncState, filterResetRefs(updatedRefsEver, nonFastForwardRefNames, replacedRefNames), events);
			if (ambiguousRefs.isEmpty()) {
				break;
			}

			// From the middle of the attempts on, stale lock files may be removed before giving up
			if (2 * k >= MAX_SYNC_ATTEMPTS) {
				// With MAX_SYNC_ATTEMPTS of 4, 2 * k reaches 4 at k = 2. Rounds 0 and 1 simply
				// retry; rounds 2 and 3 may clear stale locks and throw if any ref still fails.
				if (getSvnLocation().isCleanStaleRefLocks()) {
					ambiguousRefs = filterUnlocked(repo, ambiguousRefs);
				}

				if (!ambiguousRefs.isEmpty()) {
					throw buildRefUpdateError(ambiguousRefs);
				}
			}

			// The next round works from a fresh snapshot and fresh groups, since this round's
			// restores moved refs.
			currentSyncState = snapshotRefs(repo, Collections.emptyList());
			branches = groupRefs(currentSyncState);
		}

		if (!ambiguousRefs.isEmpty()) {
			throw buildRefUpdateError(ambiguousRefs);
		}

		return new ArrayList(updatedRefsEver);
	}

	/**
	 * Keeps only lock failures whose lock could not be removed as stale. Refs that failed for
	 * other reasons are not kept, and unlocked refs are dropped. An empty result lets the caller
	 * go on to another round instead of throwing.
	 */
	private Map filterUnlocked(GitSvnRepository repo, Map results) {
		Map rejected = new LinkedHashMap();
		for (Map.Entry<Ref2, RefUpdateResult> entry : (Set<Map.Entry<Ref2, RefUpdateResult>>) results.entrySet()) {
			Ref2 ambiguousRefName = entry.getKey();
			RefUpdateResult refResult = entry.getValue();

			if (refResult.isLockFailure()) {
				if (unlockStaleRef(repo, ambiguousRefName)) {
					continue;
				} else {
					rejected.put(ambiguousRefName, refResult);
				}
			}
		}
		return rejected;
	}

	/**
	 * The lock is the loose ref file with '.lock' appended, under the repository directory. It is
	 * removed through JGit's LockFile.unlock only when isStaleLock agrees, and the outcome is
	 * logged.
	 */
	private boolean unlockStaleRef(GitSvnRepository repo, Ref2 ref) {
		File refFile = new File(repo.getRepository().getDirectory(), ref.getName());
		File lockFile = new File(refFile.getParentFile(), refFile.getName() + ".lock");
		if (isStaleLock(lockFile)) {
			boolean unlocked = LockFile.unlock(refFile);
			Log.get().log("Stale ref lock file detected for ref %s; unlocked: %s", ref, unlocked);

			return unlocked;
		}
		return false;
	}

	/**
	 * File.lastModified returns 0 for a missing file, so a lock that vanished is not stale.
	 * Math.abs also measures timestamps ahead of the clock by distance. Example: a lock 90 seconds
	 * old is stale; one 30 seconds old, or 30 seconds in the future, is not.
	 */
	private boolean isStaleLock(File lockFile) {
		long lastModified = lockFile.lastModified();
		if (lastModified <= 0) {
			return false;
		}
		if (Math.abs(System.currentTimeMillis() - lastModified) < STALE_LOCK_TIMEOUT_MS) {
			return false;
		}
		return true;
	}

	/**
	 * Each ref the mapping binds becomes a creation from CommitId.zero() to its current commit;
	 * refs the mapping does not bind are skipped.
	 */
	private List collectMappedRefs(GitSvnRepository repo, BranchInfo refMapping) {
		List refChanges = new ArrayList();

		for (Ref2 gitRef : repo.listRefs()) {
			BranchBinding svnPath = refMapping.findMatching(gitRef);
			if (svnPath == null) {
				continue;
			}

			refChanges.add(new GitLayoutChange(gitRef, CommitId.zero(), repo.requireCommitId(gitRef)));
		}
		return refChanges;
	}

	/**
	 * Lists each ref still locked with its old and new ids shortened by abbreviate(5), and the
	 * lock file path to delete by hand.
	 */
	private TranslatorException buildRefUpdateError(Map ambiguousRefs) {
		StringBuilder message = new StringBuilder();
		message.append("Failed to update the following refs after ")
				.append(MAX_SYNC_ATTEMPTS)
				.append(" attempts:");
		for (RefUpdateResult rejectedRef : (Collection<RefUpdateResult>) ambiguousRefs.values()) {
			GitLayoutChange refChange = rejectedRef.getRef();
			message.append("\n");
			message.append(refChange.getRef())
					.append(" from ")
					.append(refChange.getOldId().toObjectId().abbreviate(5).name())
					.append(" to ")
					.append(refChange.getNewId().toObjectId().abbreviate(5).name())
					.append(":\n  please delete the lock file if no other processes access Git repository:\n  ")
					.append(new File(getGitDir(), refChange.getRef() + ".lock"));
		}
		return TranslatorException.create(message.toString());
	}

	/**
	 * Splits unsynced commits by original ref: non-fast-forward refs, refs whose push would
	 * replace an SVN branch, and the rest. Only the rest is returned, as refs to keep untouched;
	 * the first two groups are only logged and so get restored. A null input gives an empty set.
	 */
	private Set filterResetRefs(Set updatedRefs, Set updatedWithFastForward, Set updatedBySVN) {
		if (updatedRefs == null) {
			return Collections.emptySet();
		}

		Set toBeUpdated = new LinkedHashSet();
		Set updatedWithFastForward2 = new LinkedHashSet();
		Set updatedBySVN2 = new LinkedHashSet();
		for (UnsyncedCommit commit : (Set<UnsyncedCommit>) updatedRefs) {
			if (updatedWithFastForward.contains(commit.getOriginalRef())) {
				updatedWithFastForward2.add(commit.getOriginalRef());
			} else if (updatedBySVN.contains(commit.getOriginalRef())) {
				updatedBySVN2.add(commit.getOriginalRef());
			} else {
				toBeUpdated.add(commit.getOriginalRef());
			}
		}
		if (!updatedWithFastForward2.isEmpty()) {
			Log.get().log("Reset the following refs because they were non-fast-forward updated: %s", updatedWithFastForward2);
		}
		if (!updatedBySVN2.isEmpty()) {
			Log.get().log("Reset the following refs because they lead to branch replacements in SVN repository: %s", updatedBySVN2);
		}
		return toBeUpdated;
	}

	/**
	 * A null rejected set is reported as an internal error rather than read as 'no rejections'.
	 */
	private Set extractRefNames(Set modifiedRefs) throws TranslatorException {
		if (modifiedRefs == null) {
			throw TranslatorException.create("Internal error: failed to detect non-fast-forward updates");
		}

		Set target = new LinkedHashSet();
		for (RefKey ref : (Set<RefKey>) modifiedRefs) {
			target.add(ref.getName());
		}
		return target;
	}

	private Set collectPlanRefs(TranslationPlan plan) {
		Set refs = new LinkedHashSet();
		for (RefKey ref : (Set<RefKey>) plan.getRefsToPush()) {
			refs.add(ref.getName());
		}
		return refs;
	}

	/**
	 * For each Git ref with a remote counterpart, points that counterpart at the Git ref's commit.
	 * Mapped Git refs whose local SVN ref is missing are deleted. Refs named in ambiguous are
	 * skipped. Lock failures are returned for another round; other errors are collected and thrown
	 * together after the loop.
	 */
	private Map restoreRefs(GitSvnRepository repo,
							RefSnapshot gitRefs,
							Set ambiguous,
							EditorSink events) throws TranslatorException {
		if (ambiguous == null) {
			ambiguous = Collections.emptySet();
		}

		if (ambiguous.isEmpty()) {
			Log.get().info("Restoring refs to reflect SVN state.");
		} else {
			Log.get().log("Restoring refs to reflect SVN state; keeping following refs untouched for further sync: %s", ambiguous);
		}

		Map errors = new LinkedHashMap();
		Map results = new LinkedHashMap();

		RepositoryLayout mapping = svnLocation.getLayoutModel();
		Ref headRef = getHeadRef(repo.getRepository());
		// Sinks that listen for ref events are told of each ref that actually changed; other sinks
		// get the default listener.
		RefEventListener callback = events instanceof RefEventListener ? (RefEventListener) events : RefEventListener.DEFAULT;

		for (Ref2 gitRef : repo.listRefs()) {
			Ref2 svnRef = mapping.mapToRemote(gitRef);
			if (svnRef != null && !ambiguous.contains(svnRef)) {
				try {
					// The snapshot value is used as the expected old id, so JGit refuses the write
					// with LOCK_FAILURE if the ref moved since the snapshot.
					CommitId targetSha1 = getRefTarget(gitRefs, svnRef);
					RefUpdateResult result = updateRefToSource(repo, svnRef, gitRef, targetSha1);
					if (result.isLockFailure()) {
						results.put(result.getRef().getRef(), result);
					} else if (!result.getRef().isUnchanged()) {
						callback.accept(result.getRef());
					}
				} catch (TranslatorException e) {
					Log.get().log(e);
					errors.put(svnRef, e);
				}
			}

			if (mapping.isMapped(gitRef) && !ambiguous.contains(gitRef)) {
				Ref2 localSvnRef = mapping.mapToLocal(gitRef);
				if (localSvnRef != null && !hasRef(repo, localSvnRef)) {
					try {
						// Before the branch is deleted, the symbolic ref in HEAD's chain that
						// points at it is set to the branch's commit, so it still resolves
						// afterwards.
						resolveSymbolicRef(repo, gitRef, headRef);

						RefUpdateResult result = updateOrDeleteRef(repo, gitRef, null, getRefTarget(gitRefs, gitRef));
						if (result.isLockFailure()) {
							results.put(result.getRef().getRef(), result);
							// A ref left locked skips the event callback and is retried by the
							// caller.
							continue;
						}
						if (!result.getRef().isUnchanged()) {
							callback.accept(result.getRef());
						}
					} catch (GitKitException2 e) {
						Log.get().log(e);
						errors.put(gitRef, e);
					}
				}
			}
		}

		if (!errors.isEmpty()) {
			throw buildRestoreError(errors);
		}

		if (results.isEmpty()) {
			Log.get().info("Refs were successfully updated");
		} else {
			Log.get().log("Failed to update some refs due to lock failure: %s", results.values());
		}

		return results;
	}

	/**
	 * A ref missing from the snapshot yields the zero id. As an expected old id, that means the
	 * ref must not exist yet.
	 */
	private static CommitId getRefTarget(RefSnapshot gitRefs, Ref2 svnRef) {
		CommitId targetSha1 = gitRefs.getTarget(svnRef);
		if (targetSha1 == null) {
			return CommitId.zero();
		}
		return targetSha1;
	}

	/**
	 * Finds the unsynced group whose id equals desiredName among all refs. With addBackup, the
	 * group's records are first synced into the notes ref at UNSYNCED_REF. Returns null when no
	 * group matches.
	 */
	public SyncConflict findRefGroup(String desiredName, boolean addBackup) throws TranslatorException {
		RepositorySession session = openSession(EditorSink.DEFAULT, null);
		try {
			RefSnapshot refs = RefSnapshot.snapshot(session.getRepository(), (List) null);
			for (SyncConflict conflict : (List<SyncConflict>) groupRefs(refs)) {
				if (desiredName.equals(conflict.getId())) {
					if (addBackup) {
						RefStorage refs2 = RefStorage.open(session.getRepository(), UNSYNCED_REF);
						try {
							conflict.syncRefs(refs2);
						} finally {
							refs2.reset();
						}
					}
					return conflict;
				}
			}
			return null;
		} finally {
			session.close();
		}
	}

	/**
	 * Groups the refs under refs/subgit/unsynced/ into unsynced groups, sorted by id.
	 */
	public List listSubgitRefs() throws TranslatorException {
		RepositorySession session = openSession(EditorSink.DEFAULT, null);
		try {
			return groupRefs(RefSnapshot.snapshotWithPrefix(session.getRepository(), "refs/subgit/unsynced/", null));
		} finally {
			session.close();
		}
	}

	/**
	 * Groups refs by the name UnsyncedCommit.getLastSegment returns; refs without one are skipped.
	 * A group is created before its target is checked, so a ref with no peeled target can leave an
	 * empty group. Groups are returned sorted by ID_COMPARATOR in an unmodifiable list.
	 */
	private List groupRefs(RefSnapshot gitRefs) {
		Map refGroups = new LinkedHashMap();
		for (Ref2 ref : (Set<Ref2>) gitRefs.getRefNames()) {
			String refName = UnsyncedCommit.getLastSegment(ref);
			if (refName == null) {
				continue;
			}

			List refs = (List) refGroups.get(refName);
			if (refs == null) {
				refs = new ArrayList();
				refGroups.put(refName, refs);
			}

			CommitId refValue = gitRefs.getPeeledTarget(ref);
			if (refValue == null) {
				Log.get().log("Skipping unsynced commit: %s", ref);
				continue;
			}

			UnsyncedCommit unsynced = UnsyncedCommit.fromRef(ref, refValue);
			if (unsynced != null) {
				refs.add(unsynced);
			}
		}

		List result = new ArrayList(refGroups.size());
		for (Map.Entry<String, List> entry : (Set<Map.Entry<String, List>>) refGroups.entrySet()) {
			String name = entry.getKey();
			List entryRefs = entry.getValue();

			result.add(new SyncConflict(name, entryRefs));
		}
		Collections.sort(result, SyncConflict.ID_COMPARATOR);
		return Collections.unmodifiableList(result);
	}

	/**
	 * Writes the group to the notes ref, then points each unsynced commit's stored ref at that
	 * commit with a reflog entry. An id coming back that differs from the intended commit is
	 * logged as a possible race, not thrown.
	 */
	public SyncConflict createBackup(SyncConflict conflict) throws TranslatorException {
		// JGit's SystemReader supplies both the time and the zone offset, so one timestamp is
		// shared by the notes record and every reflog entry of this backup.
		long time = SystemReader.getInstance().getCurrentTime();
		int timeZone = SystemReader.getInstance().getTimezone(time);
		PersonIdent ident = new PersonIdent(AUTHOR_NAME, SUPPORT_EMAIL, time, timeZone);
		Log.get().log("Creating backup for %s", conflict.describeDetailed());
		writeBackup(conflict, ident);
		RepositorySession session = openSession(EditorSink.DEFAULT, null);
		try {
			for (UnsyncedCommit unsyncedCommit : (List<UnsyncedCommit>) conflict.getRefs()) {
				CommitId updatedRef = RefUpdate2.setRefWithLog(session.getRepository(),
						unsyncedCommit.getStoredRef(),
						unsyncedCommit.getCommitId(), true,
						ident, "Unsynced changes detected '" + unsyncedCommit.getStoredRef() + "'");
				if (updatedRef != null && !updatedRef.equals(unsyncedCommit.getCommitId())) {
					Log.get().log("Possible race condition: ref %s unexpectedly refers to %s", unsyncedCommit.getOriginalRef(), updatedRef);
				}
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			session.close();
		}
		return conflict;
	}

	/**
	 * Rewrites the group's records in the notes ref with a fresh ident. pushRefs calls it after
	 * storing the push error on the group.
	 */
	public SyncConflict applyBackup(SyncConflict conflict) throws TranslatorException {
		long time = SystemReader.getInstance().getCurrentTime();
		int timeZone = SystemReader.getInstance().getTimezone(time);
		PersonIdent ident = new PersonIdent(AUTHOR_NAME, SUPPORT_EMAIL, time, timeZone);
		RepositorySession session = openSession(EditorSink.DEFAULT, null);
		RefStorage refs = null;
		try {
			refs = RefStorage.open(session.getRepository(), UNSYNCED_REF);
			conflict.updateUnsynced(refs, ident);
		} finally {
			if (refs != null) {
				refs.reset();
			}
			session.close();
		}
		return conflict;
	}

	/**
	 * Uses a session of its own, closed before createBackup opens the next one, to write the
	 * group's report into the notes ref.
	 */
	private void writeBackup(SyncConflict conflict, PersonIdent ident) throws TranslatorException {
		RepositorySession session = openSession(EditorSink.DEFAULT, null);
		RefStorage refs = null;
		try {
			refs = RefStorage.open(session.getRepository(), UNSYNCED_REF);
			conflict.reportUnsynced(refs, ident);
		} finally {
			if (refs != null) {
				refs.reset();
			}
			session.close();
		}
	}

	/**
	 * Turns each unsynced commit into a change of its original ref, from the ref's current commit
	 * (or zero when the ref is gone) to the backed-up commit.
	 */
	public List listRefChanges(SyncConflict group) throws TranslatorException {
		List changes = new ArrayList();
		RepositorySession session = openSession(EditorSink.DEFAULT, null);
		try {
			for (UnsyncedCommit unsyncedCommit : (List<UnsyncedCommit>) group.getRefs()) {
				Ref2 unsyncedRef = unsyncedCommit.getOriginalRef();
				CommitId originalRef = session.getRepository().findCommitIdOrNull(unsyncedRef);
				if (originalRef == null) {
					originalRef = CommitId.zero();
				}

				changes.add(new GitLayoutChange(unsyncedRef, originalRef, unsyncedCommit.getCommitId()));
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			session.close();
		}
		return Collections.unmodifiableList(changes);
	}

	/**
	 * Points ref at source's commit. When ref already holds that commit, an unchanged result is
	 * returned with no write; otherwise expectedOld guards the update.
	 */
	private RefUpdateResult updateRefToSource(GitSvnRepository repo, Ref2 ref, Ref2 source, CommitId expectedOld) throws TranslatorException {
		try {
			CommitId target = repo.requireCommitId(source);

			CommitId refValue = repo.findCommitIdOrNull(ref);
			if (refValue != null && refValue.equals(target)) {
				return new RefUpdateResult(new GitLayoutChange(ref, refValue, target), false);
			} else {
				return updateOrDeleteRef(repo, ref, target, expectedOld);
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * A null target deletes the ref; any other target force-updates it. A non-null oldTarget makes
	 * JGit compare the current value first. LOCK_FAILURE comes back as a retryable result, and
	 * FAST_FORWARD, FORCED, NEW and NO_CHANGE count as success. Any other result becomes an
	 * IOException wrapped in GitKitException2.
	 */
	private static RefUpdateResult updateOrDeleteRef(GitSvnRepository repo, Ref2 ref, CommitId target, CommitId oldTarget) {
		try {
			RefUpdate update = repo.getRepository().updateRef(ref.getName(), true);

			ObjectId targetId = target != null ? target.toObjectId() : null;
			ObjectId oldId = oldTarget == null ? null : oldTarget.toObjectId();

			PersonIdent refLogIdent = NoteMetadataStorage.createPersonIdent();

			String refLogMessage;
			if (targetId == null) {
				refLogMessage = DELETED_REF_MESSAGE;
			} else {
				refLogMessage = UPDATED_REF_MESSAGE;
			}

			update.setRefLogIdent(refLogIdent);
			update.setRefLogMessage(refLogMessage, true);

			if (oldId != null) {
				update.setExpectedOldObjectId(oldId);
			}

			RefUpdate.Result result;
			if (targetId == null) {
				update.setForceUpdate(true);
				result = update.delete();
			} else {
				update.setNewObjectId(targetId);
				result = update.forceUpdate();
			}

			// The old id is the value JGit read during the update; a ref that did not exist
			// reports null and is recorded as the zero id.
			ObjectId oldObjectId = update.getOldObjectId();
			if (oldObjectId == null) {
				oldObjectId = ObjectId.zeroId();
			}

			GitLayoutChange change = new GitLayoutChange(ref, CommitId.of(oldObjectId),
					target == null ? CommitId.zero() : target);
			if (result == RefUpdate.Result.LOCK_FAILURE) {
				return new RefUpdateResult(change, true);
			} else if (result != RefUpdate.Result.FAST_FORWARD
					&& result != RefUpdate.Result.FORCED
					&& result != RefUpdate.Result.NEW
					&& result != RefUpdate.Result.NO_CHANGE) {
				throw new IOException("Could not update '" + ref + "' to " + target + ", reason: " + result);
			} else {
				return new RefUpdateResult(change, false);
			}
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * A single error is wrapped and rethrown as is. Several errors are listed one per line, with
	 * 'unknown reason' for a cause without a message.
	 */
	private TranslatorException buildRestoreError(Map errors) {
		if (errors.size() == 1) {
			return TranslatorException.wrap((Throwable) errors.values().iterator().next());
		}

		StringBuilder message = new StringBuilder();
		message.append("Failed to update the following refs:");
		for (Map.Entry<Ref2, Throwable> error : (Set<Map.Entry<Ref2, Throwable>>) errors.entrySet()) {
			message.append("\n\t")
					.append(error.getKey().toString())
					.append(": ");
			Throwable cause = error.getValue();
			if (cause == null || cause.getMessage() == null) {
				message.append("unknown reason");
			} else {
				message.append(cause.getMessage());
			}
		}
		return TranslatorException.create(message.toString());
	}

	/**
	 * Rejects changes computed against stale refs. Each change's old id, resolved through
	 * RefSnapshot, must equal the ref's current commit, and zero ids count as absent on both
	 * sides. Example: an old id of zero for a ref that now exists is out of date.
	 */
	public void checkRefsUpToDate(List layout) throws TranslatorException {
		List outOfDate = new ArrayList();

		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			GitSvnRepository repo = session.getRepository();
			for (GitLayoutChange layoutChange : (List<GitLayoutChange>) layout) {
				CommitId actualGitHead = repo.findCommitIdOrNull(layoutChange.getRef());
				CommitId fromCommit = layoutChange.getOldId();
				if (!CommitId.zero().equals(fromCommit)) {
					fromCommit = RefSnapshot.resolveHash(repo, fromCommit);
				}
				if (CommitId.zero().equals(actualGitHead)) {
					actualGitHead = null;
				}
				if (CommitId.zero().equals(fromCommit)) {
					fromCommit = null;
				}

				// Objects.equals treats two absent values as equal, so creating a ref that still
				// does not exist passes.
				if (!java.util.Objects.equals(fromCommit, actualGitHead)) {
					outOfDate.add(layoutChange.getRef());
				}
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
		if (outOfDate.size() > 0) {
			StringBuilder message = new StringBuilder("The following references updates will be rejected because they are out of date:").append('\n');
			for (Ref2 ref : (List<Ref2>) outOfDate) {
				message.append(ref.getName()).append('\n');
			}
			throw new ContextException("%s", message.toString());
		}
	}

	/**
	 * HEAD is read once per restore pass so resolveSymbolicRef can walk its symbolic chain for
	 * each branch.
	 */
	private Ref getHeadRef(Repository repo) {
		try {
			return repo.getRefDatabase().getRef("HEAD");
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * Only refs whose leaf lies under refs/heads/ are handled. The loop follows HEAD's symbolic
	 * targets until one names that branch, then sets that symbolic ref to the branch's commit. A
	 * chain that ends elsewhere changes nothing.
	 */
	private void resolveSymbolicRef(GitSvnRepository repo, Ref2 ref, Ref head) {
		Ref targetRef;
		try {
			targetRef = repo.getRepository().findRef(ref.getName());
		} catch (IOException e) {
			throw GitKitException2.wrap(e);
		}

		if (targetRef == null) {
			return;
		}

		String target = targetRef.getLeaf().getName();
		if (!target.startsWith("refs/heads/")) {
			return;
		}

		while (head != null && head.isSymbolic()) {
			Ref symbolic = head.getTarget();

			if (symbolic == null) {
				return;
			}
			if (!target.equals(symbolic.getName())) {
				head = symbolic;
				continue;
			}

			RefUpdate2.setRefKeepLog(repo,
					Ref2.fromName(head.getName()),
					CommitId.of(targetRef.getObjectId()), true);
			return;
		}
	}

	private boolean hasRef(GitSvnRepository repo, Ref2 ref) {
		return repo.findCommitIdOrNull(ref) != null;
	}

	/**
	 * Only ContextException is inspected, and the message must start and end exactly as tested. A
	 * second failure in the retry propagates to the caller.
	 */
	public void pushToSvn(SvnAuthProvider auth, EditorSink events, RepositoryCleaner cleaner, TranslationOptions options) throws TranslatorException {
		try {
			doPushToSvn(auth, events, cleaner, options, false);
		} catch (ContextException e) {
			// A path missing in SVN is retried once with the retry flag set
			String msg = e.getMessage();
			if (msg != null && msg.startsWith("svn: E160016: Path '") && msg.endsWith("' not present")) {
				doPushToSvn(auth, events, cleaner, options, true);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Turns Git changes into SVN commits with CommitBuildTask. It snapshots refs, rejects clashing
	 * new refs, maps refs to SVN keys and configures the task from the location options. It then
	 * runs the task and tries to mark the pushed revisions as fetched. Authentication, flagged,
	 * non-fast-forward and policy errors each become their own user-facing exception.
	 */
	private void doPushToSvn(SvnAuthProvider auth, EditorSink events, RepositoryCleaner cleaner, TranslationOptions options, boolean retry) throws TranslatorException {
		RepositorySession session = null;
		try {
			applyWindowCache();
			ReferenceSyncListener trackingSink = ReferenceSyncListener.create(events);
			session = openSession(trackingSink, auth != null ? auth.getTunnelProvider() : null);
			final GitSvnRepository repo = session.getRepository();

			CommitBuildTask worker = new CommitBuildTask(repo);

			// With options, the push is limited to their ref changes. pendingMarks collects commit
			// records only when fetch-back is enabled and stays null otherwise, so
			// preventFetchBack returns at once.
			List unsyncedRefs = options == null ? null : options.getRefChanges();
			ArrayList pendingMarks = options != null && !options.isFetchBackDisabled() ? new ArrayList() : null;
			RepositoryLayout layout = svnLocation.getLayoutModel();

			RefMapper refMapper = new RefMapper(layout);
			SkippedAncestorTracker skippedTracker = new SkippedAncestorTracker(trackingSink);

			RefSnapshot gitRefs = snapshotRefs(repo, unsyncedRefs);
			// The snapshot taken for this push is reused for the clash check, so both see the same
			// refs.
			checkAddedRefs(repo, unsyncedRefs, gitRefs);
			org.tmatesoft.translator.graph.RefSnapshot gitGraph = buildMapping(repo, gitRefs);
			List unsyncedConflicts = groupRefs(gitRefs);

			IdentityResolver engine = getEngine() == null ? svnLocation.getIdentityEngine() : getEngine();
			// allowDeletions starts from whether the layout binds the SVN root, is widened by
			// disabled fetch-back, and is forced true by a REJECT_ALL deletion filter. The value
			// is passed to setRejectNonFastForward below.
			boolean allowDeletions = options == null ? layout.hasRootBinding() : layout.hasRootBinding() || options.isFetchBackDisabled();
			if (svnLocation.getDeletionFilter() == CommitFilter.REJECT_ALL) {
				allowDeletions = true;
			}
			boolean allowBranchCreation = svnLocation.isAllowInvalidCommitters();
			boolean followFirstParent = svnLocation.isFollowFirstParent();
			CommitFilter replacementPolicy = svnLocation.getReplacementFilter();
			CommitFilter deletionPolicy = svnLocation.getDeletionFilter();
			boolean keepGitCommitTime = svnLocation.isKeepGitCommitTime();
			boolean createEmptySvnCommits = svnLocation.isCreateEmptySvnCommits();
			RevisionPropertyMapping metadataFormat = svnLocation.getMetadataFormat();
			CommitMessageTemplate messageTemplate = svnLocation.getMessageTemplate();

			worker.setIdentityResolver(engine);
			worker.setGraphFactory(refMapper);
			worker.setGraphSource(gitGraph);
			worker.setSkippedTracker(skippedTracker);
			worker.setAtticRefFactory(layout.createAtticRefFactory());
			worker.setLayout(layout);
			worker.setRejectNonFastForward(allowDeletions);
			worker.setIgnoreNonFastForward(allowBranchCreation);
			worker.setFollowFirstParent(followFirstParent);
			worker.setReplacementFilter(replacementPolicy);
			worker.setDeletionFilter(deletionPolicy);
			worker.setKeepGitCommitTime(keepGitCommitTime);
			worker.setRetryOnConflict(retry);
			worker.setCreateEmptySvnCommits(createEmptySvnCommits);
			worker.setRevisionPropertyMapping(metadataFormat);
			worker.setMessageTemplate(messageTemplate);
			worker.setTranslationOptions(options);
			worker.setAuthProvider(auth);
			worker.setPendingMarks(pendingMarks);

			// The tracking sink learns the current unsynced groups before the task runs.
			trackingSink.registerRefs(session.getRepository(), unsyncedConflicts);
			worker.finish(createCommitHandler(trackingSink, cleaner));
			// A latestRevision of -1 turns off the equality test in preventFetchBack, so whatever
			// last safe revision is found gets marked.
			preventFetchBack(session.getRepository(), pendingMarks, -1L, auth, cleaner);
		} catch (AuthenticationException e) {
			Log.get().log(e);
			throw new FormattedException(e, e.getMessage());
		} catch (FlaggedException e) {
			Log.get().log(e);
			throw new ContextException(e, e.getMessage());
		} catch (NonFastForwardException e) {
			Log.get().log(e);
			throw new RejectedUpdatesReport(svnLocation.getLayoutModel(), e);
		} catch (DisallowedRefUpdateException e) {
			Log.get().log(e);
			throw PolicyViolationErrors.toException(e);
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}

			// Runs after the session closes and puts the default window cache config back whatever
			// the push did.
			resetWindowCache();
		}
	}

	/**
	 * Records commits this repository just created in SVN as mapped and advances the fetched
	 * revision, so they are not fetched back. The last safe revision is the highest translated
	 * one, or one below the first gap revision that touches the layout. If latestRevision is not
	 * -1, marking happens only when it equals that revision.
	 */
	private boolean preventFetchBack(GitSvnRepository repo, List gitCommits, long latestRevision, SvnAuthProvider auth, RepositoryCleaner cleaner) throws TranslatorException {
		if (gitCommits == null) {
			return false;
		}

		try {
			RemoteInfo remoteConfig = repo.getRemoteConfig().findRemote(Location.SVN);

			if (remoteConfig == null) {
				return false;
			}

			FetchState svnRemote = repo.getRemote(remoteConfig);
			long latestFetched = svnRemote.getLatestFetchedRevision();
			// A negative fetched revision means nothing has been fetched yet and is treated as 0.
			if (latestFetched < 0) {
				latestFetched = 0;
			}

			Log.get().info("Checking for fetch-back phase prevention feasibility.");
			RevisionRanges translatedRevs = collectRevisions(gitCommits);
			Log.get().log("Translated revisions: %s.", translatedRevs);
			// With no translated revisions there is nothing to mark, and the result is false.
			if (translatedRevs.getRanges().size() == 0) {
				return false;
			}

			RevisionRanges gaps = translatedRevs.getGapsAfter(latestFetched);
			Log.get().log("Gaps in translated revisions: %s.", gaps);
			long firstOtherChangesRevision;
			if (gaps.isEmpty()) {
				firstOtherChangesRevision = -1;
			} else {
				firstOtherChangesRevision = findOtherChangesRevision(svnRemote, auth, gaps, cleaner);
			}

			Log.get().log("Revision of other changes is %s.", firstOtherChangesRevision);
			// Example: translated revisions 11, 12 and 15 with gap revisions 13 and 14. If r13
			// touches the layout, lastSafeRevision is 12; if no gap revision does, it is 15.
			long lastSafeRevision = firstOtherChangesRevision == -1 ? translatedRevs.getLast() : firstOtherChangesRevision - 1;
			if (latestRevision != -1 && latestRevision != lastSafeRevision) {
				return false;
			}

			markFetchedRevisions(repo, svnRemote, gitCommits, lastSafeRevision);
			return true;
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * Adds every record's revision to one RevisionRanges; gaps and the last revision are read from
	 * it.
	 */
	private RevisionRanges collectRevisions(List gitCommits) {
		RevisionRanges translatedRevs = new RevisionRanges();
		for (MappingRecord gitCommit : (List<MappingRecord>) gitCommits) {
			translatedRevs.add(gitCommit.getRevision());
		}
		return translatedRevs;
	}

	/**
	 * Reads the SVN log over each gap range and returns the first revision whose changed paths
	 * fall under a layout binding, or -1. A gap the server reports as FS_NOT_FOUND is skipped;
	 * other SVN errors abort. The canceller uses the same FinishCallback type as fetches, built
	 * from the cleaner.
	 */
	private long findOtherChangesRevision(final FetchState svnRemote, final SvnAuthProvider auth, RevisionRanges gaps, final RepositoryCleaner cleaner) throws TranslatorException {
		Log.get().info("Checking that no gaps belong to our project.");

		final BranchInfo refMap = svnRemote.getConfig().getBranchInfo();
		try {
			SVNRepository repo = svnRemote.openRepository();
			repo.setCanceller(new CancellationChecker(createHandler(cleaner)));

			if (auth != null) {
				// Credentials are refreshed and, when a manager exists, set on this SVN session
				// directly.
				auth.refresh();
				ISVNAuthenticationManager manager = auth.getAuthManager();
				if (manager != null) {
					repo.setAuthenticationManager(manager);
				}
			}

			for (RevisionRange gap : (List<RevisionRange>) gaps.getRanges()) {
				try {
					// Changed paths are requested because entryTouchesLayout reads them. Each
					// entry is checked in log order, and the first match is returned.
					Collection<SVNLogEntry> entries = repo.log(new String[]{""}, null, gap.getStart(), gap.getEnd(), true, true);
					for (SVNLogEntry entry : entries) {
						Log.get().log("Revision r%s belongs to the gap and changes the project", entry.getRevision());
						Log.get().info("checking if the changes belong to repository layout.");
						if (entryTouchesLayout(entry, svnRemote, refMap)) {
							Log.get().info("The changes belong to the repository layout.");
							return entry.getRevision();
						}
					}
				} catch (SVNException e) {
					if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
						continue;
					}
					throw e;
				}
			}
			return -1;
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} catch (SVNException e) {
			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * Canonicalizes each changed path; for paths under the remote root, it looks up a binding for
	 * the path relative to that root. Example: root project and change project/trunk/a.txt is
	 * looked up as trunk/a.txt.
	 */
	private static boolean entryTouchesLayout(SVNLogEntry entry, FetchState svnRemote, BranchInfo refMap) throws TranslatorException {
		try {
			String rootPath = svnRemote.getRelativeRootPath();
			for (Map.Entry<String, SVNLogEntryPath> change : entry.getChangedPaths().entrySet()) {
				String changedPath = change.getKey();
				changedPath = org.tmatesoft.svn.core.internal.util.SVNPathUtil.canonicalizePath(changedPath);
				if (PathUtils.isAncestorPath(changedPath, rootPath, false)) {
					String internalPath = PathUtils.relativize(rootPath, changedPath);
					if (refMap.findBinding(internalPath) != null) {
						return true;
					}
				}
			}
			return false;
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * Adds a revision mapping for each record up to lastSafeRevision, then stores lastSafeRevision
	 * as the latest fetched revision. Records with no id or a zero id are skipped. The loop stops
	 * at the first record above the limit, so it relies on records sorted by revision, as
	 * fetchBack sorts them.
	 */
	private void markFetchedRevisions(GitSvnRepository repo, FetchState svnRemote, List gitCommits, long lastSafeRevision) throws TranslatorException {
		Log.get().info("Starting fetch-back preventing procedure.");
		try {
			String uuid = svnRemote.getUuid();
			for (MappingRecord gitCommit : (List<MappingRecord>) gitCommits) {
				CommitId gitSha1 = gitCommit.getCommitId();
				if (gitSha1 == null || gitSha1.equals(CommitId.zero())) {
					continue;
				}
				// The cast relies on the NoteMetadataStorage handler that openSession installs on
				// every session.
				if (gitCommit.getRevision() <= lastSafeRevision) {
					((NoteMetadataStorage) repo.getCommitHandler()).addMapping(
							uuid,
							gitCommit.getPath(),
							gitCommit.getRevision(),
							gitSha1);
				} else {
					break;
				}
			}
			svnRemote.setLatestFetchedRevision(lastSafeRevision);

			Log.get().log("Latest fetched revision is updated to %s.", lastSafeRevision);
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		}
	}

	private CommitOption createCommitHandler(EditorSink events,
												RepositoryCleaner cleaner) {
		return new RepositoryCallback(this, events, cleaner);
	}

	/**
	 * Snapshot and mapping in one call, for recordEvent and other code in this package.
	 */
	org.tmatesoft.translator.graph.RefSnapshot getRefMapping(GitSvnRepository repo, List refs) {
		return buildMapping(repo, snapshotRefs(repo, refs));
	}

	/**
	 * Maps Git refs to SVN ref keys with their peeled commits. Ignored refs, refs the layout does
	 * not map, refs without a target and refs whose object is not a commit are left out. An object
	 * that cannot be opened is logged and skipped.
	 */
	private org.tmatesoft.translator.graph.RefSnapshot buildMapping(GitSvnRepository repo, RefSnapshot snapshot) {
		ObjectDatabase objectdb = repo.getRepository().getObjectDatabase();
		RepositoryLayout layoutModel = getSvnLocation().getLayoutModel();
		RefSnapshotBuilder mapping = new RefSnapshotBuilder();
		for (Ref2 ref : (Set<Ref2>) snapshot.getRefNames()) {
			if (RefMapper.IGNORED_REFS.contains(ref.getName())) {
				continue;
			}

			RefKey svn = layoutModel.mapRef(ref);
			if (svn == null) {
				continue;
			}

			CommitId target = snapshot.getPeeledTarget(ref);
			if (target == null) {
				continue;
			}

			// type stays -1 when the object cannot be opened, which the commit check below then
			// rejects.
			int type = -1;
			try {
				type = objectdb.open(target.toObjectId()).getType();
			} catch (IOException e) {
				Log.get().log(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", ref, svn, target);
			}

			if (type != Constants.OBJ_COMMIT) {
				continue;
			}

			mapping.add(svn, target);
		}
		return mapping.build();
	}

	/**
	 * Rethrows the checked TranslatorException as the unchecked GitKitException2, so snapshots can
	 * be taken in code that handles only library errors.
	 */
	private RefSnapshot snapshotRefs(GitSvnRepository repo, List sensitiveBranches) {
		try {
			return RefSnapshot.snapshot(repo, sensitiveBranches);
		} catch (TranslatorException e) {
			throw GitKitException2.wrap(e);
		}
	}

	/**
	 * Runs with the configured git executable, or plain 'git' resolved by the system when none is
	 * set.
	 */
	private void runGitGc() {
		GcCommand.PLAIN.run(getLayout().getGitPath() != null ? getLayout().getGitPath() : "git", getGitDir());
	}

	/**
	 * Reads the latest fetched revision recorded in the Git repository, without contacting SVN.
	 */
	public long getLatestRevision() throws TranslatorException {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			FetchState svnRemote = getSvnRemote(session);
			return svnRemote.getLatestFetchedRevision();
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * True when HookInstaller finds the Git hooks installed for this location.
	 */
	public boolean isInSync() {
		return HookInstaller.forGit(getRemoteConfig().getDirectory(), getGitDir(), getPaths().getOperatingSystem(), getLayout(), getSvnLocation()).hasGitHooks();
	}

	/**
	 * Installs the Git hooks that run the translator command from the configured command path, and
	 * registers a FinishAction on the rollback. A null rollback uses Rollback.DEFAULT.
	 */
	public void installHooks(Rollback rollback) throws TranslatorException {
		if (rollback == null) {
			rollback = Rollback.DEFAULT;
		}

		File repositoryDir = getRemoteConfig().getDirectory();
		File gitDir = getGitDir();
		HookInstaller.forGit(repositoryDir, gitDir, getPaths().getOperatingSystem(), getLayout(), getSvnLocation())
				.installGitHooks(ClassPath.resolvePath(repositoryDir, layout.getRepoDir().getCommandPath()),
				layout.getRepoDir().getArguments(),
				layout.isSharedRepository(), layout.isHooksDebug());
		rollback.push(new FinishAction(repositoryDir, gitDir, getPaths(), layout, svnLocation));

		Log.get().log("%s hooks installed.", Version.getInstance().getReadableName());
	}

	public void installTranslationHooks(Rollback rollback, ErrorReport error) throws TranslatorException {
		installHookSet(rollback, error, true);
	}

	public void installBlockingHooks(Rollback rollback, ErrorReport error) throws TranslatorException {
		installHookSet(rollback, error, false);
	}

	/**
	 * Installs hooks that only print the error description. Translation mode installs a
	 * pre-receive message and registers a CleanupAction; otherwise it installs an update message
	 * and registers a PrepareAction. The description is given a trailing newline if it lacks one.
	 */
	private void installHookSet(Rollback rollback, ErrorReport error, boolean translation) throws TranslatorException {
		if (rollback == null) {
			rollback = Rollback.DEFAULT;
		}

		File repositoryDir = getRemoteConfig().getDirectory();
		File gitDir = getGitDir();
		HookInstaller installer = HookInstaller.forGit(repositoryDir, gitDir, getPaths().getOperatingSystem(), getLayout(), getSvnLocation());
		String description = error.getDescription();
		if (!description.endsWith("\n")) {
			description += "\n";
		}
		if (translation) {
			installer.installPreReceiveMessage(description, !error.isGitEnabled(), layout.isHooksDebug());
			rollback.push(new CleanupAction(repositoryDir, gitDir, getPaths(), getLayout(), getSvnLocation()));

			Log.get().log("%s initial translation hooks installed.", Version.getInstance().getReadableName());
		} else {
			installer.installUpdateMessage(description, false, layout.isHooksDebug());
			rollback.push(new PrepareAction(repositoryDir, gitDir, getPaths(), layout, svnLocation));

			Log.get().log("%s temporary blocking hooks installed.", Version.getInstance().getReadableName());
		}
	}

	public void uninstallHooks() {
		HookInstaller.forGit(context.getDirectory(), getGitDir(), getPaths().getOperatingSystem(), getLayout(), getSvnLocation()).uninstallGitHooks();
	}

	public void uninstallTemporaryHooks() {
		HookInstaller.forGit(context.getDirectory(), getGitDir(), getPaths().getOperatingSystem(), getLayout(), getSvnLocation()).installUpdateHook();
	}

	/**
	 * Builds a JGit repository for the Git dir and checks that its object database exists. I/O
	 * errors are logged and reported as false.
	 */
	public boolean isGitRepository() {
		RepositoryBuilder builder = new RepositoryBuilder();
		builder.setGitDir(getGitDir());
		try {
			CommitBuilders.configure(builder);
			builder.setup();
			Repository repository = builder.build();
			return repository != null && repository.getObjectDatabase().exists();
		} catch (IOException e) {
			Log.get().log(e);
		}
		return false;
	}

	/**
	 * Creates the bare repository if missing and writes core.bare, core.sharedRepository and the
	 * extra settings FileUtil applies, told whether a git executable exists. Then it initializes
	 * the layout, syncs the path encoding and saves the translator config; initializeLayout needs
	 * the bare flag already saved.
	 */
	public void createRepository() throws TranslatorException {
		RepositoryBuilder builder = createBuilder(getGitDir(), false);
		try {
			Repository repository = builder.build();
			if (!repository.getObjectDatabase().exists()) {
				repository.create(true);
			}
			repository.getConfig().setBoolean("core", null, "bare", true);
			repository.getConfig().setBoolean("core", null, "sharedRepository", layout.isSharedRepository());
			FileUtil.configureRepository(repository.getConfig(), !CommitBuilders.isGitAvailable("git"));
			repository.getConfig().save();
			initializeLayout();
			syncGitConfig();
			saveConfig(true, null);
		} catch (IllegalArgumentException e) {
			throw TranslatorException.wrap(e);
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		}
	}

	public void removeGitRepository() {
		getPaths().deleteFiles(new File[]{getGitDir()});
	}

	/**
	 * Collects unwritable files under objects, refs and logs, plus the SVN state files, into
	 * resultRef. A null list is replaced by a new one, and the filled list is returned.
	 */
	public List collectRemovableFiles(List resultRef) {
		if (resultRef == null) {
			resultRef = new ArrayList();
		}

		File gitDir = getGitDir();
		File objectsDir = new File(gitDir, "objects");
		File refsLogsDir = new File(gitDir, "logs");
		File refsDir = new File(gitDir, "refs");

		FileUtil.collectUnwritable(objectsDir, 1, false, resultRef);
		FileUtil.collectUnwritable(refsDir, -1, false, resultRef);
		FileUtil.collectUnwritable(refsLogsDir, -1, true, resultRef);

		collectSvnFiles(resultRef);
		return resultRef;
	}

	/**
	 * Same for the svn directory and its refs and logs subdirectories; a null resultRef is
	 * replaced by a new list.
	 */
	public List collectSvnFiles(List resultRef) {
		if (resultRef == null) {
			resultRef = new ArrayList();
		}

		File gitDir = getGitDir();
		File refsDir = new File(gitDir, "svn");
		File svnRefsDir = new File(refsDir, "refs");
		File svnLogsDir = new File(refsDir, "logs");

		FileUtil.collectUnwritable(refsDir, 0, false, resultRef);
		FileUtil.collectUnwritable(svnRefsDir, -1, true, resultRef);
		FileUtil.collectUnwritable(svnLogsDir, -1, true, resultRef);
		return resultRef;
	}

	/**
	 * Opens a session on the Git dir and reloads its caches so state written by earlier sessions
	 * is seen. It installs a NoteMetadataStorage commit handler reporting to logCallback. On
	 * failure, a partly opened session is closed before the error is rethrown.
	 */
	public RepositorySession openSession(EditorSink logCallback, ISVNTunnelProvider tunnelProvider) throws TranslatorException {
		RepositorySession session = null;
		try {
			session = RepositorySession.open(getGitDir(), new TunnelAuthHandler(tunnelProvider), null);
			session.getRepository().reloadCaches();
			session.getRepository().setCommitHandler(new NoteMetadataStorage(session.getRepository(), logCallback));
			return session;
		} catch (GitKitException2 e) {
			if (session != null) {
				session.close();
			}
			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * Fails with a readable message when the path is not a Git repository, then builds JGit's
	 * repository with mustExist set.
	 */
	private static Repository openRepository(File gitDir) throws TranslatorException {
		if (GitRepoLayout.findGitDir(gitDir) == null) {
			throw TranslatorException.create("'%s' is not a Git repository.", gitDir);
		}

		RepositoryBuilder builder = createBuilder(gitDir, true);
		try {
			return builder.build();
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * Writes the location's path encoding into the Git config of the location's Git root; the JGit
	 * repository is closed in every case.
	 */
	public void syncGitConfig() throws TranslatorException {
		Repository repository = null;
		try {
			repository = openRepository(svnLocation.gitRepositoryRoot());
			ConfigFile config = new ConfigFile(repository.getConfig());
			config.load();
			config.setPathnameEncoding(svnLocation.getPathEncodingName());
			config.save();
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} catch (RuntimeException e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
	}

	/**
	 * Writes fetch settings into the Git metadata: minimal revision, excluded, included and
	 * skipped paths, and the git path. When user is false, .gitignore, .gitattributes and
	 * .gitsvnattributes patterns are added to the excludes, each at most once. That happens when
	 * refConfig enables translating those files and the location turns it off.
	 */
	public void saveConfig(boolean user, GitSvnSettings refConfig) throws TranslatorException {
		GitSvnRepository repo = null;
		try {
			repo = GitSvnRepository.open(svnLocation.gitRepositoryRoot(), null, Config2.DEFAULT);
			GitConfigFile gitConfig = repo.getMetadata();
			gitConfig.setMinimalRevision(Location.SVN, svnLocation.getMinimalRevision());

			List ignoredPatterns = new ArrayList(svnLocation.getExcludedPaths());
			if (!user && !svnLocation.isTranslateIgnores() && refConfig != null && refConfig.isGitIgnoreEnabled() && !ignoredPatterns.contains("\\.gitignore")) {
				ignoredPatterns.add("\\.gitignore");
			}
			if (!user && !svnLocation.isTranslateAttributes() && refConfig != null && refConfig.isGitAttributesEnabled() && !ignoredPatterns.contains("\\.gitattributes")) {
				ignoredPatterns.add("\\.gitattributes");
			}

			if (!user && !svnLocation.isTranslateSvnAttributes() && refConfig != null && refConfig.isGitSvnAttributesEnabled()) {
				if (!ignoredPatterns.contains("\\.gitattributes")) {
					ignoredPatterns.add("\\.gitattributes");
				}
				if (!ignoredPatterns.contains("\\.gitsvnattributes")) {
					ignoredPatterns.add("\\.gitsvnattributes");
				}
			}

			// An empty exclude list leaves the stored excludes as they were.
			if (!ignoredPatterns.isEmpty()) {
				gitConfig.setExcludePaths(Location.SVN, ignoredPatterns);
			}

			gitConfig.setIncludePaths(Location.SVN, svnLocation.getIncludedPaths());
			gitConfig.setSkipPaths(Location.SVN, svnLocation.getIgnorePatterns());

			if (layout.getGitPath() != null) {
				gitConfig.setGitPath(layout.getGitPath());
			}

			gitConfig.save();
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
	}

	/**
	 * mustExist true makes build() fail on a missing directory; createRepository passes false
	 * because it may create the repository itself.
	 */
	private static RepositoryBuilder createBuilder(File repositoryRoot, boolean mustExist) throws TranslatorException {
		RepositoryBuilder gitRepositoryBuilder = new RepositoryBuilder();
		gitRepositoryBuilder.setGitDir(repositoryRoot);
		gitRepositoryBuilder.setMustExist(mustExist);
		try {
			CommitBuilders.configure(gitRepositoryBuilder);
			gitRepositoryBuilder.setup();
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		}
		return gitRepositoryBuilder;
	}

	/**
	 * Compares the given SVN directory with the one recorded in the Git repository. Returns false
	 * when no record can be read, and throws FileException when they differ.
	 */
	public boolean checkSvnPath(RepositoryLocation svnRepository) throws FileException {
		File svnRoot = svnRepository.getDirectory().getAbsoluteFile();
		File expectedRoot;
		try {
			RepositoryLocator svnRepo = getSvnRepository();
			expectedRoot = svnRepo.getDirectory().getAbsoluteFile();
		} catch (Throwable th) {
			return false;
		}
		if (expectedRoot == null) {
			return true;
		}
		if (!expectedRoot.equals(svnRoot)) {
			File gitDir = getLocator().getGitDir();
			throw new FileException(gitDir, "Invalid svn repository path specified for git repository at %s\nExpected: %s, actual: %s", gitDir, svnRoot, expectedRoot);
		}

		return true;
	}

	private RepositoryLocator getSvnRepository() {
		return RepositoryLocator.fromGitRepository(getGitDir());
	}

	/**
	 * Writes the SVN layout into the bare Git repository through a diff editor that skips existing
	 * entries. When the source is an SVN URL, it also stores in Git config the SVN repository
	 * directory relative to the Git dir, or '.'. The entry uses TRANSLATOR_SECTION, subsection
	 * Location.SVN, key PATH_KEY.
	 */
	public void initializeLayout() throws TranslatorException {
		BranchInfo refMapping = svnLocation.getLayoutModel().buildMapping();

		GitSvnSettings layoutOptions = new GitSvnSettings(svnLocation.isProcessExternals(),
				svnLocation.isTranslateIgnores(), svnLocation.isTranslateAttributes(), svnLocation.isProcessTags(), svnLocation.isTranslateSvnAttributes()
		);

		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			if (!session.getRepository().isBare()) {
				throw TranslatorException.create("Git repository at '%s' is not bare\nRun `git config core.bare true` on this repository", getGitDir());
			}

			Scope repositorySource = createRefSource(session.getRepository());

			DiffEditor validator = session.createDiffEditorForScope(repositorySource, refMapping, Location.SVN, layoutOptions);
			validator.setSkipExisting(true);
			validator.finish(CommitOption.NOOP);

			if (repositorySource instanceof SvnUrlMapping) {
				session.getRepository().reloadCaches();

				File destinationDir = getContext().getSettings().getDirectory();

				File gitDir = getGitDir();
				// Separators become '/' so SVNPathUtil can compare the paths the same way on every
				// platform.
				String destinationPath = destinationDir.getAbsolutePath().replace(File.separatorChar, '/');
				String gitDirPath = gitDir.getAbsolutePath().replace(File.separatorChar, '/');

				String path;
				if (SVNPathUtil.isAncestor(gitDirPath, destinationPath)) {
					path = FileUtil.getRelativePath(destinationPath, gitDirPath);
				} else if (SVNPathUtil.isAncestor(destinationPath, gitDirPath)) {
					path = FileUtil.getRelativePath(destinationPath, gitDirPath);
				} else {
					path = destinationPath;
				}

				if (path == null || path.length() == 0) {
					path = ".";
				}

				ConfigFile config = session.getRepository().getGitConfig();
				config.setString(TRANSLATOR_SECTION, Location.SVN.toString(), PATH_KEY, path);
				config.save();
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Moves the metadata dir aside, with a rename back registered on the rollback, and then
	 * rebuilds the layout from scratch.
	 */
	public void resetLayout(Rollback rollback) throws TranslatorException {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			moveAside(rollback, session.getRepository());
			initializeLayout();
		} catch (SVNException e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * An existing '.backup' is deleted first so the rename can succeed.
	 */
	private void moveAside(Rollback rollback, GitSvnRepository repo) throws SVNException {
		File stateFile = repo.getLayout().getMetadataDir();
		File backupFile = new File(stateFile.getParentFile(), stateFile.getName() + ".backup");
		if (backupFile.exists()) {
			SVNFileUtil.deleteFile(backupFile);
		}
		SVNFileUtil.rename(stateFile, backupFile);

		rollback.push(new RenameAction(backupFile, stateFile));
	}

	public void removeGitState() throws TranslatorException {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			com.miratra.svngitkit.core.internal.FileUtil.deleteFile(session.getRepository().getLayout().getMetadataDir());
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public void checkMinRevisionEntry() throws TranslatorException {
		checkMinimalRevision();
	}

	/**
	 * Compares the minimal revision stored in Git with the one in the SVN config. Nothing is
	 * checked when both are 0 or below, or when Git stores -1 and nothing has been fetched.
	 * Otherwise a positive configured value must equal the stored one. Example: stored 100 and
	 * configured 200 fails; stored 100 and configured 0 passes.
	 */
	private void checkMinimalRevision() throws TranslatorException {
		GitSvnRepository repo = null;
		try {
			repo = GitSvnRepository.open(getGitDir(), null, Config2.DEFAULT);

			long obsToLatestRev = repo.getMetadata().getMinimalRevision(Location.SVN);
			long obsFromSvnConfig = svnLocation.getMinimalRevision();
			if (obsToLatestRev <= 0 && obsFromSvnConfig <= 0) {
				return;
			}

			if (obsToLatestRev == -1) {
				RemoteInfo remoteConfig = repo.getRemoteConfig().findRemote(Location.SVN);
				if (remoteConfig != null) {
					FetchState svnRemote = repo.getRemote(remoteConfig);
					long latestFetchedRevision = svnRemote.getLatestFetchedRevision();
					if (latestFetchedRevision <= 0) {
						return;
					}
				} else {
					return;
				}
			}

			if (obsToLatestRev != obsFromSvnConfig && obsFromSvnConfig > 0) {
				throw ContextException.create("Actual minimal revision of Git repository doesn't match minimal revision specified in SVN repository config file.");
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
	}

	public void rebuildRefLayout() {
		new LayoutMigrator(getGitDir(), svnLocation.getLayoutModel()).migrate();
	}

	/**
	 * For revision 0, mirrors the local SVN repository into the Git dir; for any other revision,
	 * it only warns that the repository is not empty. A null file does nothing.
	 */
	public void reportFile(File svnFile, long revision, ExtendedListener fileListener) throws TranslatorException {
		if (svnFile == null) {
			return;
		}

		if (revision == 0) {
			RepositoryMirror mirror = new RepositoryMirror();
			mirror.useLocalRepository(svnFile);
			mirror.setTarget(getGitDir());
			mirror.run();
		} else {
			fileListener.warnRepositoryNotEmpty(svnFile);
		}
	}

	/**
	 * True if either the pre-receive or the post-receive hook carries the installer's token; the
	 * installer is released after both checks.
	 */
	public boolean hasInstalledHooks() {
		HookInstaller installer = HookInstaller.forGit(context.getDirectory(),
				getGitDir(), getPaths().getOperatingSystem(),
				getLayout(), getSvnLocation());
		boolean preReceiveDetected = installer.hasHookToken(getLocator().getPreReceiveHook());
		boolean postReceiveDetected = installer.hasHookToken(getLocator().getPostReceiveHook());
		installer.release();

		return preReceiveDetected || postReceiveDetected;
	}

	/**
	 * Returns false when the Git dir is not a repository. The result reports only ref and
	 * directory deletion; removing config options does not change it.
	 */
	public boolean deleteSvnRefsAndDirectories(EnumSet options) throws TranslatorException {
		if (!isGitRepository()) {
			return false;
		}

		boolean deleted = false;
		if (options.contains(RepositoryCleanupOption.DELETE_SVN_REFS)) {
			deleted |= deleteSvnRefs();
		}
		if (options.contains(RepositoryCleanupOption.DELETE_SVN_DIRECTORY)) {
			deleted |= deleteSvnDirectory();
		}
		if (options.contains(RepositoryCleanupOption.DELETE_SVN_CONFIG_OPTIONS)) {
			deleteSvnConfig();
		}
		return deleted;
	}

	/**
	 * Returns null instead of throwing when the repository cannot be opened or read.
	 */
	public GitSvnSettings getLayoutOptions() {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			return session.getRepository().getMetadata().getSettings();
		} catch (GitKitException2 e) {
			return null;
		} catch (TranslatorException e) {
			return null;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Force-deletes every ref under refs/svn/ and reports whether any such ref was found.
	 */
	private boolean deleteSvnRefs() throws TranslatorException {
		Repository repository = openRepository(getGitDir());
		boolean changed = false;
		try {
			for (String refName : repository.getAllRefs().keySet()) {
				if (refName.startsWith("refs/svn/")) {
					RefUpdate update = repository.getRefDatabase().newUpdate(refName, true);
					update.setForceUpdate(true);
					update.delete();
					changed |= true;
				}
			}
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		} finally {
			repository.close();
		}
		return changed;
	}

	/**
	 * Deletes the SVN state directory recursively when it exists and reports whether it did.
	 */
	private boolean deleteSvnDirectory() throws TranslatorException {
		try {
			File refsDir = GitSvnRepository.open(getGitDir(), null, Config2.DEFAULT).getLayout().getSvnDir();
			if (refsDir.exists()) {
				com.miratra.svngitkit.core.internal.FileUtil.deleteRecursively(refsDir);
				return true;
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		}
		return false;
	}

	/**
	 * Removes the pathnameencoding key from the [svn] section. When the section has no keys, or
	 * that key is its only one, the whole section is removed.
	 */
	private void deleteSvnConfig() throws TranslatorException {
		String key = "pathnameencoding";
		Repository repository = openRepository(getGitDir());
		StoredConfig config;
		try {
			config = repository.getConfig();
		} catch (RuntimeException e) {
			throw TranslatorException.wrap(e);
		}
		Set names = config.getNames("svn", null);
		if (names.size() == 0 || (names.size() == 1 && names.iterator().next().equals(key))) {
			config.unsetSection("svn", null);
		} else {
			config.unset("svn", null, key);
		}
		try {
			config.save();
		} catch (IOException e) {
			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * With a configured SVN URL, the source is that URL. Otherwise it is a local location: the SVN
	 * directory relative to the Git root when one contains the other, else its absolute path. A
	 * translation root is passed unless it is null, '.' or '/'.
	 */
	private Scope createRefSource(GitSvnRepository repo) {
		com.miratra.svngitkit.core.fetch.RepositoryLocation rootUrl = layout.getUrl();
		if (rootUrl != null) {
			return new SvnUrlMapping(rootUrl, null);
		}
		File ordinaryRefsRoot = repo.getLayout().getRootDirectory();
		File svnCacheRoot = getRemoteConfig().getDirectory();

		String ordinaryPath = FileUtil.normalizePath(ordinaryRefsRoot.getAbsolutePath());
		String cachePath = FileUtil.normalizePath(svnCacheRoot.getAbsolutePath());

		String relativePath;
		if (SVNPathUtil.isAncestor(ordinaryPath, cachePath)) {
			relativePath = FileUtil.getRelativePath(cachePath, ordinaryPath);
		} else if (SVNPathUtil.isAncestor(cachePath, ordinaryPath)) {
			relativePath = FileUtil.getRelativePath(cachePath, ordinaryPath);
		} else {
			relativePath = cachePath;
		}
		// The relative path is given platform separators; an empty one becomes '.' below.
		relativePath = relativePath.replace('/', File.separatorChar);

		String rootPath = svnLocation.getTranslationRoot();
		String logParams = rootPath;
		if (rootPath == null || ".".equals(rootPath) || "/".equals(rootPath)) {
			logParams = null;
		}
		return com.miratra.svngitkit.core.internal.RepositoryLocation.create(ordinaryRefsRoot,
				relativePath.length() == 0 ? "." : relativePath,
						logParams);
	}

	public HookLocker getHookLocker() {
		return new HookLocker(this);
	}

	/**
	 * Falls back to the absolute path when canonicalization fails, so comparisons still work
	 * without symlink resolution.
	 */
	private static File getCanonicalFile(File dir) {
		try {
			return dir.getCanonicalFile();
		} catch (IOException e) {
			return dir.getAbsoluteFile();
		}
	}

	/**
	 * Applies credentials to the session's SVN connection pool. When refresh() reports that
	 * credentials were set up, pooled connections are disposed so none keep old ones. The pool
	 * settings from the context and config are applied in every case, even without a provider.
	 */
	public void configureAuthentication(RepositorySession session, SvnAuthProvider svnAuth) {
		ISVNRepositoryPool pool = session.getRepository().getRefMapper().getPool();
		if (svnAuth != null) {
			boolean authInitiated = svnAuth.refresh();
			ISVNAuthenticationManager authManager = svnAuth.getAuthManager();
			if (authInitiated) {
				pool.dispose();
			}
			pool.setAuthenticationManager(authManager);
		}
		SpoolLocations.configurePool(pool, getContext(), getLayout());
	}

	/**
	 * Points refs/notes/commits, the ref Git reads notes from by default, at the commit of the
	 * mapping notes ref. Failures are only logged.
	 */
	public void updateCommitNotes() {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			GitSvnRepository repo = session.getRepository();

			CommitId mappingRef = repo.findCommitIdOrNull(NoteMetadataStorage.MAPPING_REF);
			if (mappingRef != null) {
				Ref2 commitsRef = Ref2.fromName("refs/notes/commits");
				RefUpdate2.setRefWithLog(repo,
						commitsRef,
						mappingRef, true, NoteMetadataStorage.createPersonIdent(), "Update commit notes");
			}
		} catch (Throwable e) {
			Log.get().log(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Hooks are reinstalled when the command path is not a directory, or when checkDaemonVersion
	 * decides so given the current hook state.
	 */
	public void syncIfNeeded(Rollback rollback) throws TranslatorException {
		String commandPath = getLayout().getRepoDir().getCommandPath();
		File repositoryDir = getContext().getSettings().getDirectory();
		boolean needSync;
		if (ClassPath.isDirectoryPath(repositoryDir, commandPath)) {
			needSync = AbstractInstaller.checkDaemonVersion(ClassPath.resolveFile(repositoryDir, commandPath), isInSync());
		} else {
			needSync = true;
		}

		if (needSync) {
			installHooks(rollback);
		}
	}

	public void setTimestamp(Date timestamp, CommitVisitor authorCounter) throws TranslatorException {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			GitSvnRepository repo = session.getRepository();
			CommitRangeWalker setting = new CommitRangeWalker(repo);
			setting.setFromDate(new Date());
			setting.setToDate(timestamp);
			setting.walkCommits(authorCounter);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public void setNotifiedTime(Date timestamp, CommitVisitor progress) throws TranslatorException {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			GitSvnRepository repo = session.getRepository();
			CommitWalker setting = new CommitWalker(repo);
			setting.setFromDate(new Date());
			setting.setToDate(timestamp);
			setting.setSyncDirection(SyncDirection.GIT_TO_SVN);
			setting.processRange(progress);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Walks commits from timestamp until now over a snapshot of the mapped refs, reporting each
	 * one to progress.
	 */
	public void recordEvent(Date timestamp, CommitVisitor progress) throws TranslatorException {
		RepositorySession session = null;
		try {
			session = openSession(EditorSink.DEFAULT, null);
			GitSvnRepository repo = session.getRepository();
			CommitWalker setting = new CommitWalker(repo);
			setting.setSnapshot(getRefMapping(repo, (List) null));
			setting.setUntil(new Date());
			setting.setSince(timestamp);
			setting.walk(progress);
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Switches the SVN remote to the configured URL; the URL must be set, and an equal URL changes
	 * nothing. The UUID comes from the context, or else from the old remote, and must match the
	 * new repository's. With no UUID available, that check is skipped. The remote is saved with
	 * the new URL and the old name, branch info, rewrite UUID and strict flag.
	 */
	public void updateSvnUrl(SvnAuthProvider svnAuth) throws TranslatorException {
		RepositorySession session = null;
		try {
			ISVNTunnelProvider tunnel = svnAuth != null ? svnAuth.getTunnelProvider() : null;
			session = openSession(EditorSink.DEFAULT, tunnel);
			GitSvnRepository repo = session.getRepository();
			configureAuthentication(session, svnAuth);
			RemoteInfo oldRemoteConfig = repo.getRemoteConfig().getRemote(Location.SVN);
			com.miratra.svngitkit.core.fetch.RepositoryLocation oldSvnUrl = oldRemoteConfig.getUrl();
			com.miratra.svngitkit.core.fetch.RepositoryLocation newSvnUrl = getLayout().getUrl();
			if (newSvnUrl == null) {
				throw new FileException(getGitDir(), "SVN repository URL is not specified in '%s'", getRemoteConfig().getConfigFile());
			}

			if (oldSvnUrl.equals(newSvnUrl)) {
				return;
			}

			FetchState remote = repo.getRemote(oldRemoteConfig);
			String uuid;
			try {
				uuid = getContext().getUuid();
			} catch (TranslatorException e0) {
				try {
					uuid = remote.resolveUuid(true);
				} catch (GitKitException2 e) {
					uuid = null;
				}
			}
			if (uuid != null) {
				String remoteUUID = remote.openRepository(newSvnUrl, true).getRepositoryUUID(true);
				if (!uuid.equals(remoteUUID)) {
					throw new FileException(getGitDir(),
							"Unable to update SVN URL from '%s' to %s: old repository UUID %s is not equal to the new repository UUID %s",
							oldSvnUrl, newSvnUrl, uuid, remoteUUID);
				}
			}
			remote.invalidate();
			RemoteInfo remoteConfig = new RemoteInfo(oldRemoteConfig.getName(),
					newSvnUrl,
					oldRemoteConfig.getBranchInfo(),
					null,
					oldRemoteConfig.getRewriteUuid(),
					oldRemoteConfig.isStrict());

			RemoteConfig remoteConfigs = repo.getRemoteConfig();
			remoteConfigs.setRemoteInfo(remoteConfig);
			remoteConfigs.save(repo, repo.getGitConfig(), repo.getMetadata());
		} catch (TranslatorException e) {
			throw TranslatorException.wrap(e);
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} catch (SVNException e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Installs a JGit window cache with the location's stream file threshold when it is positive.
	 * The config is global to the JVM, so fetch and push pair this with resetWindowCache in a
	 * finally block.
	 */
	private void applyWindowCache() {
		int streamFileThreshold = getSvnLocation().getStreamFileThreshold();
		if (streamFileThreshold > 0) {
			WindowCacheConfig cfg = new WindowCacheConfig();
			cfg.setStreamFileThreshold(streamFileThreshold);
			cfg.install();
		}
	}

	private void resetWindowCache() {
		new WindowCacheConfig().install();
	}

	/**
	 * Uses the context's auth provider, or builds one from the location, then asks EditorFactory
	 * for the first difference between the two layouts' mappings within revBound.
	 */
	public String getRevisionDiff(RepositoryLayout fromLayout, RepositoryLayout toLayout, long[] revBound) throws TranslatorException {
		RepositorySession session = null;
		try {
			File repositoryDir = getContext().getDirectory();
			SvnAuthProvider contextAuth = getContext().getAuthProvider();
			SvnAuthProvider auth = contextAuth != null ? contextAuth
					: SvnAuthProvider.create(repositoryDir, layout, getSvnLocation(), getContext().getRepositoryInfo());
			session = openSession(EditorSink.DEFAULT, auth != null ? auth.getTunnelProvider() : null);
			configureAuthentication(session, auth);
			FetchState svnRemote = getSvnRemote(session);
			return EditorFactory.findFirstDifference(session.getRepository(),
					svnRemote,
					fromLayout.buildMapping(),
					toLayout.buildMapping(),
					revBound);
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} catch (TranslatorException e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Only for async commits: collects the Git refs the layout mapping covers and wraps them in a
	 * ForwardingRefFilter. Otherwise it returns null, and runFetch applies no filter.
	 */
	private RepositoryListener createFetchRefFilter(boolean fetchSvnDeltas) throws TranslatorException {
		if (!fetchSvnDeltas) {
			return null;
		}

		BranchInfo refMapping = getSvnLocation().getLayoutModel().buildMapping();

		Set refs = new HashSet();
		GitSvnRepository repo = null;
		try {
			repo = GitSvnRepository.open(getGitDir(), null, Config2.DEFAULT);
			for (Ref2 gitRef : repo.listRefs()) {
				if (refMapping.findMatching(gitRef) != null) {
					refs.add(gitRef);
				}
			}
		} catch (GitKitException2 e) {
			throw TranslatorException.wrap(e);
		} finally {
			if (repo != null) {
				repo.close();
			}
		}

		return new ForwardingRefFilter(this, refs);
	}

	/**
	 * Reads the marker through DescriptionStore; when the repository cannot be opened, the error
	 * is logged and null is returned.
	 */
	public String getSvnRefsMarker() {
		Repository repository = null;
		try {
			repository = openRepository(getGitDir());
			return org.tmatesoft.translator.hook2.DescriptionStore.read(repository);
		} catch (TranslatorException e) {
			Log.get().log(e);
			return null;
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
	}

	/**
	 * Failures to open the repository are logged rather than thrown, so a marker may silently not
	 * be written.
	 */
	public void setSvnRefsMarker(String marker) {
		Repository repository = null;
		try {
			repository = openRepository(getGitDir());
			org.tmatesoft.translator.hook2.DescriptionStore.write(repository, marker);
		} catch (TranslatorException e) {
			Log.get().log(e);
		} finally {
			if (repository != null) {
				repository.close();
			}
		}
	}

	/**
	 * The state report of this location, written to the log when a sync of it fails.
	 */
	public LocationReport createErrorReporter() {
		return new LocationReport(this);
	}

	/**
	 * Builds a new report on every call.
	 */
	public LocationReport getErrorReporter() {
		return createErrorReporter();
	}

	/**
	 * The options of this location (the name the sync commands use for getSvnLocation()).
	 */
	public LocationOptions getOptions() {
		return getSvnLocation();
	}

	public File getGitDirectory() {
		return getGitDir();
	}

	/**
	 * Applied to the export editor on the next fetch; null leaves no listener attached.
	 */
	public void setProgressListener(com.miratra.svngitkit.core.fetch.ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Runs the Git layout update hook with the ref changes pushed to the Git repository, before
	 * they are sent to SVN.
	 */
	public void registerPushedRefs(List changes) {
		if (changes != null && !changes.isEmpty()) {
			getLayout().getLayoutUpdateListener().gitLayoutUpdated(getGitDir().getPath(), changes);
		}
	}

	/**
	 * Drops the progress listener the location holds and releases the Git objects JGit keeps
	 * cached (open pack files).
	 */
	public void dispose() {
		progressListener = null;
		resetWindowCache();
	}
}
