package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.exception.InvalidValueException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.CancelChecker;
import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.LogRevision;
import com.miratra.svngitkit.core.internal.PathChange;
import com.miratra.svngitkit.core.internal.PathStrategy;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefSet;
import com.miratra.svngitkit.core.internal.RefStore;
import com.miratra.svngitkit.core.internal.RemoteRepo;
import com.miratra.svngitkit.core.internal.RepoSettings;
import com.miratra.svngitkit.core.internal.SvnRemote;
import com.miratra.svngitkit.core.internal.editor.BranchEditor;
import com.miratra.svngitkit.core.internal.editor.ContentEditor;
import com.miratra.svngitkit.core.internal.editor.EditOptions;
import com.miratra.svngitkit.core.internal.editor.EditOptionsBuilder;
import com.miratra.svngitkit.core.internal.editor.EditorBase;
import com.miratra.svngitkit.core.internal.editor.EditorCallback;
import com.miratra.svngitkit.core.internal.editor.EditorDriver;
import com.miratra.svngitkit.core.internal.editor.EditorWrapper;
import com.miratra.svngitkit.core.internal.editor.RevisionEditor;
import com.miratra.svngitkit.core.internal.editor.TreeEditor;
import com.miratra.svngitkit.core.internal.history.RevisionIterator;
import com.miratra.svngitkit.core.internal.mapping.Ordering;
import com.miratra.svngitkit.core.internal.modes.Mode;
import com.miratra.svngitkit.core.internal.storage.cache.CacheHelper;
import com.miratra.svngitkit.core.model.BranchMapping;
import com.miratra.svngitkit.core.model.Collector;
import com.miratra.svngitkit.core.model.ImportOptions;
import com.miratra.svngitkit.core.model.PathFilter;
import com.miratra.svngitkit.core.model.RefName;
import com.miratra.svngitkit.core.model.RefSpec;
import com.miratra.svngitkit.core.model.RemoteSection;
import com.miratra.svngitkit.core.model.RevisionFilter;
import com.miratra.svngitkit.core.model.SvnLocation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RepositoryCacheConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncHelper
{

	/**
	 * System property holding the repository cache expiry delay in milliseconds; if unset or not a
	 * valid long, DEFAULT_EXPIRE_MS (5000) is used.
	 */
	private static final String CACHE_EXPIRE_PROPERTY = "subgit.repositoryCacheExpireDelay";
	private static final String CACHE_CLEANUP_PROPERTY = "subgit.repositoryCacheCleanupDelay";
	private static final int DEFAULT_EXPIRE_MS = 5 * 1000; // 5 sec
	private static final int DEFAULT_CLEANUP_MS = 1 * 1000; // 1 sec

	/**
	 * Builds a JGit repository cache config from two system properties and installs it. For
	 * example, -Dsubgit.repositoryCacheExpireDelay=30000 keeps cached repositories for 30 s while
	 * the cleanup delay stays at its default of 1000 ms.
	 */
	public static void configureRepositoryCache()
	{
		RepositoryCacheConfig c = new RepositoryCacheConfig();

		long expireMs = readLongProperty(CACHE_EXPIRE_PROPERTY, DEFAULT_EXPIRE_MS);
		c.setExpireAfter(expireMs);

		long cleanupMs = readLongProperty(CACHE_CLEANUP_PROPERTY, DEFAULT_CLEANUP_MS);
		c.setCleanupDelay(cleanupMs);

		installCacheConfig(c);
	}

	public static void installCacheConfig(RepositoryCacheConfig c)
	{
		try
		{
			// The static FS field is switched off through reflection before the cache config is
			// installed; when the field is absent or not accessible the failure is swallowed and
			// installation still goes ahead.
			Field f = FS.class.getDeclaredField("DISALLOW_READ_PIPE");
			f.setBoolean(null, Boolean.FALSE);
		}
		catch (NoSuchFieldException e)
		{
			// we tried
		}
		catch (IllegalAccessException e)
		{
			// we tried
		}

		c.install();
	}

	/**
	 * Returns defaultValue when the property is missing or does not parse as a long, so a bad
	 * value never throws. Negative numbers parse normally and are passed on unchanged.
	 */
	private static long readLongProperty(String propertyName, long defaultValue)
	{
		String value = System.getProperty(propertyName);
		if (value == null)
		{
			return defaultValue;
		}

		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static void resetCaches()
	{
		CacheHelper.clear();
	}

	public static long getLastSyncedRevision(@NotNull GitContext context, @NotNull SvnRemote remote)
	{
		return context.getSettings().getLastSyncedRevision(remote.getKey());
	}

	/**
	 * Walks the directory tree at the given revision, starting from the root, and collects every
	 * mapping in localRefs whose path exists as a directory. The search descends only into
	 * directories that are strict ancestors of some mapping path, so unrelated subtrees are never
	 * listed.
	 */
	public static @NotNull Set<BranchMapping> collectDirectoryRefs(@NotNull SvnRemote remote, long revision, @NotNull RefSet localRefs, @NotNull ConflictPolicy checker) throws TranslatorException
	{
		//
		// Traverse whole repository
		//

		try
		{
			Set<BranchMapping> refs = new HashSet<BranchMapping>();
			SVNRepository repository = remote.getRepository();
			LinkedList<String> paths = new LinkedList<String>();
			paths.add("");
			while (paths.size() > 0)
			{
				checker.checkCancelled();

				String path = paths.removeFirst();

				Collection entries = null;
				try
				{
					entries = repository.getDir(path, revision, null, (Collection) null);
				}
				catch (SVNException e)
				{
					// Only a missing root is tolerated: the revision may predate the path, and the
					// result is then empty. A missing child directory, or any other error,
					// propagates.
					if (!"".equals(path) || e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND)
					{
						// propagate
						throw e;
					}
					else
					{
						// a missing root is ignored
					}
				}

				// The root mapping is added whenever it is configured, even when the root listing
				// failed and entries is null.
				if ("".equals(path))
				{
					final BranchMapping rootRef = localRefs.findMapping("");
					if (rootRef != null)
					{
						refs.add(rootRef);
					}
				}

				if (entries != null)
				{
					for (Object entryObject : entries)
					{
						checker.checkCancelled();

						SVNDirEntry entry = (SVNDirEntry) entryObject;
						if (entry.getKind() == SVNNodeKind.DIR)
						{
							String childPath = PathUtils.append(path, entry.getName());
							if (containsPathPrefix(localRefs, childPath))
							{
								// Children go on the front of the list, so the walk is depth-first
								// and the list stays small.
								paths.addFirst(childPath);
							}

							BranchMapping ref = localRefs.findMapping(childPath);
							if (ref != null)
							{
								refs.add(ref);
							}
						}
					}
				}
			}

			return refs;
		}
		catch (GitKitException2 e)
		{
			throw TranslatorException.wrap(e);
		}
		catch (SVNException e)
		{
			throw TranslatorException.wrap(e);
		}
	}

	/**
	 * Returns the first revision, from the last synced one onwards, in which any of refMappings
	 * exists, or -1 if none. The first revision checks the whole tree because the refs may already
	 * exist there without being touched by that revision's changes.
	 */
	public static long findFirstMatchingRevision(@NotNull GitContext context, @NotNull SvnRemote remote, @NotNull Collection<BranchMapping> refMappings, int cacheSize, @NotNull ConflictPolicy policy) throws TranslatorException
	{
		RefSet refs = new RefSet(null, null, null, new ArrayList<BranchMapping>(refMappings));

		boolean first = true;
		long lastRevisionId = getLastSyncedRevision(context, remote);
		// A last synced revision of 0 or below is treated as a start from revision 1.
		RevisionIterator iter = remote.iterateRevisions(lastRevisionId <= 0 ? 1 : lastRevisionId, remote.getHeadRevision(), lastRevisionId, remote.getFirstRevision(), Ordering.DEFAULT, true, cacheSize).start();
		while (iter.hasNext())
		{
			LogRevision rev = (LogRevision) iter.next();

			if (first)
			{
				//
				// In the first revision, look for refs in the whole directory tree
				//
				int refsCount = collectDirectoryRefs(remote, rev.getRevision(), refs, policy).size();
				if (refsCount > 0)
				{
					return rev.getRevision();
				}

				first = false;
			}

			//
			// Check only revisions which may affect refs
			//

			if (!RevisionFilter.affectsRefs(rev, refs))
			{
				continue;
			}

			//
			// 1. Look for refs which are associated with changed files
			//

			if (hasMatchingRef(rev, refs))
			{
				return rev.getRevision();
			}

			//
			// 2. Determine set of moved or added directories and look for them in paths.
			//

			int refsCount = collectDirectoryRefs(remote, rev.getRevision(), refs, policy).size();
			if (refsCount > 0)
			{
				return rev.getRevision();
			}
		}

		// revision not found
		return -1;
	}

	/**
	 * Compares <code>left</code> and <code>right</code> and returns the first branch
	 * path which differs or {@code null} otherwise.
	 */
	private static @Nullable String findFirstDifference(@NotNull Set<BranchMapping> left, @NotNull Set<BranchMapping> right)
	{
		Set<String> leftPaths = new HashSet<String>();
		Set<String> rightPaths = new HashSet<String>();

		for (BranchMapping mapping : left)
		{
			leftPaths.add(mapping.getPath());
		}
		for (BranchMapping mapping : right)
		{
			rightPaths.add(mapping.getPath());
		}

		// leftPaths is about to be changed by removeAll, so its contents are copied here for the
		// reverse difference.
		Set<String> tmp = new HashSet<String>(leftPaths);
		leftPaths.removeAll(rightPaths);
		if (leftPaths.size() > 0)
		{
			return leftPaths.iterator().next();
		}

		rightPaths.removeAll(tmp);
		if (rightPaths.size() > 0)
		{
			return rightPaths.iterator().next();
		}

		return null;
	}

	/**
	 * Walks the revisions starting from the one imported last and finds the first one in which
	 * the paths of <code>refs</code> and <code>comparedRefs</code> differ.
	 * Stores that revision in <code>out_revisionId[0]</code> if the array is given.
	 * Returns the differing path or {@code null} if no such revision is found.
	 */
	public static String findFirstDivergence(@NotNull GitContext context,
			@NotNull SvnRemote remote,
			@NotNull RefSet refs,
			@NotNull RefSet comparedRefs,
			long[] out_revisionId,
			int cacheSize,
			@NotNull ConflictPolicy checker) throws TranslatorException
	{
		boolean first = true;
		long lastRevisionId = getLastSyncedRevision(context, remote);
		RevisionIterator iter = remote.iterateRevisions(lastRevisionId <= 0 ? 1 : lastRevisionId, remote.getHeadRevision(), lastRevisionId, remote.getFirstRevision(), Ordering.DEFAULT, true, cacheSize).start();
		while (iter.hasNext())
		{
			checker.checkCancelled();

			LogRevision rev = (LogRevision) iter.next();

			if (first)
			{
				//
				// Compare refs in the first imported revision only
				//

				Set<BranchMapping> refMappings = collectDirectoryRefs(remote, rev.getRevision(), refs, checker);
				Set<BranchMapping> comparedRefMappings = collectDirectoryRefs(remote, rev.getRevision(), comparedRefs, checker);
				String divergingReferenceName = findFirstDifference(refMappings, comparedRefMappings);
				if (divergingReferenceName != null)
				{
					if (out_revisionId != null)
					{
						out_revisionId[0] = rev.getRevision();
					}

					return divergingReferenceName;
				}

				first = false;
				// The first revision has already been fully compared, so the per-change checks
				// below are skipped for it.
				continue;
			}

			//
			// Check only revisions which may affect refs
			//

			boolean relevant = RevisionFilter.affectsRefs(rev, refs);
			boolean comparedRelevant = RevisionFilter.affectsRefs(rev, comparedRefs);
			if (!relevant && !comparedRelevant)
			{
				continue;
			}

			checker.checkCancelled();

			//
			// 1. If having at least one differing relevant ref, this revision is divergent!
			//

			if (relevant != comparedRelevant)
			{
				Set<BranchMapping> refMappings = collectDirectoryRefs(remote, rev.getRevision(), refs, checker);
				Set<BranchMapping> comparedRefMappings = collectDirectoryRefs(remote, rev.getRevision(), comparedRefs, checker);
				String divergingReferenceName = findFirstDifference(refMappings, comparedRefMappings);
				if (divergingReferenceName != null)
				{
					if (out_revisionId != null)
					{
						out_revisionId[0] = rev.getRevision();
					}

					return divergingReferenceName;
				}
			}

			//
			// 2. Determine symmetric difference of sets of changed paths
			//

			Set<String> paths = rev.getChangedPaths().getPaths();

			boolean hasMatchingRef = false;
			for (String path : paths)
			{
				checker.checkCancelled();

				boolean hasRef = refs.hasRef(path, true);
				boolean comparedHasRef = comparedRefs.hasRef(path, true);

				if (hasRef || comparedHasRef)
				{
					hasMatchingRef = true;
					break;
				}
			}

			//
			// If one set is not empty and another is empty, this revisions is divergent!
			//

			if (hasMatchingRef)
			{
				Set<BranchMapping> refMappings = collectDirectoryRefs(remote, rev.getRevision(), refs, checker);
				Set<BranchMapping> comparedRefMappings = collectDirectoryRefs(remote, rev.getRevision(), comparedRefs, checker);
				String divergingReferenceName = findFirstDifference(refMappings, comparedRefMappings);
				if (divergingReferenceName != null)
				{
					if (out_revisionId != null)
					{
						out_revisionId[0] = rev.getRevision();
					}

					return divergingReferenceName;
				}
			}
			else
			{
				// No changed path lies under a ref of either set, so the check narrows to changed
				// paths that map to a ref in exactly one set.
				for (String path : paths)
				{
					checker.checkCancelled();

					if ((refs.getRef(path) == null) != (comparedRefs.getRef(path) == null))
					{
						if (out_revisionId != null)
						{
							out_revisionId[0] = rev.getRevision();
						}

						return path;
					}
				}
			}
		}

		return null;
	}

	private static boolean hasMatchingRef(@NotNull LogRevision rev, @NotNull RefSet refs)
	{
		for (String path : rev.getChangedPaths().getPaths())
		{
			if (refs.getRef(path) != null)
			{
				return true;
			}
		}
		return false;
	}

	private static boolean containsPathPrefix(@NotNull RefSet refs, @NotNull String path)
	{
		for (BranchMapping mapping : refs.getRefs())
		{
			if (isAncestorPath(mapping, path))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * True only when the pattern is a strict segment-wise prefix of the ref path. For example, ref
	 * "a/b/c" with pattern "a/b" gives true, while pattern "a/b/c" gives false because the segment
	 * counts are equal.
	 */
	private static boolean isAncestorPath(@NotNull BranchMapping ref, String pattern)
	{
		String val = ref.getPath();
		int valPartCount = PathUtils.getSegmentCount(val);
		int patternPartCount = PathUtils.getSegmentCount(pattern);
		if (valPartCount <= patternPartCount)
		{
			return false;
		}

		String prefix = pattern;

		Iterable<String> prefixIterable = PathUtils.getSegments(prefix);
		Iterable<String> pathIterable = PathUtils.getSegments(val);

		Iterator<String> prefixIterator = prefixIterable.iterator();
		Iterator<String> pathIterator = pathIterable.iterator();

		for (int i = 0; i < patternPartCount; i++)
		{
			String pathPart = pathIterator.next();
			String prefixPart = prefixIterator.next();
			if (!PathUtils.segmentsEqual(pathPart, prefixPart))
			{
				return false;
			}
		}

		return true;
	}

	public static ISVNEditor createEditor(GitContext context, SVNLogEntry logEntry, EditorCallback callback, Ordering ordering)
	{
		RemoteSection remoteSection = RemoteSection.DEFAULT;

		RemoteRepo remote = context.getRemotes().find(remoteSection);
		if (remote == null)
		{
			throw new GitKitException2("Cannot find remote section \"" + remoteSection + "\"");
		}

		SvnRemote remoteSvn = context.resolve(remote);
		return createEditorForBranch(context, remoteSvn, logEntry, callback, ordering);
	}

	private static ISVNEditor createEditorForBranch(GitContext context, SvnRemote remoteSvn, SVNLogEntry logEntry, EditorCallback callback, Ordering ordering)
	{
		SVNURL url = remoteSvn.withOptions(true, true).getUrl();
		String svnPath = remoteSvn.getPath(true);
		return createEditorForUrl(context, remoteSvn, logEntry, url, svnPath, callback, ordering);
	}

	private static ISVNEditor createEditorForUrl(GitContext context, SvnRemote remoteSvn, SVNLogEntry logEntryOpt, SVNURL url, String startPath, EditorCallback callback, Ordering ordering)
	{
		return buildEditor(context, remoteSvn, logEntryOpt, remoteSvn.getRootUrl(), startPath, remoteSvn.getHeadRevision() < 1, callback, ordering);
	}

	/**
	 * Settings are refreshed first so each new editor reflects the current config. FLAG_C is
	 * always added to the driver, whatever isIgnoreSymlinks returns.
	 */
	private static ISVNEditor buildEditor(GitContext context, SvnRemote remoteSvn, SVNLogEntry logEntryOpt, String rootUrl, String defaultBranch, boolean allEntries, EditorCallback callback, Ordering ordering)
	{
		// re-read repository settings
		RepoSettings repoSettings = context.getSettings();
		repoSettings.refresh();
		boolean flagE = repoSettings.isAllowEmpty();
		boolean flagF = repoSettings.isPreserveTags();
		boolean flagC = repoSettings.isIgnoreSymlinks();
		boolean flagH = repoSettings.isStrictPaths();
		boolean flagO = repoSettings.isOverwrite();
		Mode mode = Mode.DEFAULT;
		PathFilter pathFilter = PathFilter.ALL;
		RemoteRepo remote = remoteSvn.getRemote();
		RefSet refs = remote.getRefs();

		final EditorDriver driver = new EditorDriver(remoteSvn, remote.getRefs(), pathFilter, new Collector());

		if (flagE)
		{
			driver.addOption(EditOptions.FLAG_E);
		}
		if (flagF)
		{
			driver.addOption(EditOptions.FLAG_F);
		}
		driver.addOption(EditOptions.FLAG_C);

		EditorBase base = new RevisionEditor(context, remoteSvn, driver.getTarget(), flagE, flagF, flagC, flagO);

		final BranchEditor branchEditor = new BranchEditor(base, context, remoteSvn, false, rootUrl, flagH, new Collector(), true);
		base.setMode(mode);

		TreeEditor treeEditor = new TreeEditor(base, context, remoteSvn, driver.getTarget(), flagE, flagF, flagC, flagO);

		ContentEditor contentEditor = new ContentEditor(base, context, remoteSvn, driver.getTarget(), PathFilter.ALL, new Collector(), flagE, flagF, flagC, flagO);

		driver.setTreeEditor(treeEditor);
		driver.setContentEditor(contentEditor);
		driver.setBranchEditor(branchEditor);

		for (BranchMapping ref : refs.getRefs())
		{
			// A root mapping ("") whose Git ref already exists lets the driver accept every path.
			if ("".equals(ref.getPath()) && context.findRef(ref.toRef("").getName()) != null)
			{
				driver.setAllowAll(true);
			}
		}

		// The remote's date is used as the identity URL when present; otherwise the start path is
		// used.
		LogRevision logRevision = createLogRevision(logEntryOpt, rootUrl, remote.getTimestamp(), remote.getDate() != null ? remote.getDate() : defaultBranch, ordering);

		branchEditor.setRecursive(allEntries);
		branchEditor.setRevision(logRevision);
		branchEditor.setStrategy(PathStrategy.DEFAULT);
		branchEditor.setCallback(callback);

		ISVNEditor resultEditor = new EditorWrapper(driver);
		// The editor chain is wrapped so that cancellation checks run during editing.
		resultEditor = SVNCancellableEditor.newInstance(resultEditor, new CancelChecker(pathFilter), SVNDebugLog.getDefaultLog());

		return resultEditor;
	}

	/**
	 * Returns null for a null log entry. Changed paths outside rootUrl are dropped. A copy source
	 * outside rootUrl keeps its absolute path, marks the change as copied from outside, and flags
	 * the whole revision as incomplete.
	 */
	private static LogRevision createLogRevision(SVNLogEntry logEntry, String rootUrl, SvnLocation remote, String urlOpt, Ordering ordering)
	{
		if (logEntry == null)
		{
			return null;
		}

		long id = logEntry.getRevision();
		final Map changedPaths = (Map) logEntry.getChangedPaths();

		String userName = logEntry.getAuthor();
		Date date = logEntry.getDate();
		String commitMessage = logEntry.getMessage();

		final ChangedPaths paths = new ChangedPaths();
		boolean incomplete = false;
		for (Object o : changedPaths.keySet())
		{
			String path = (String) o;
			SVNLogEntryPath entry = (SVNLogEntryPath) changedPaths.get(path);

			path = PathUtils.canonicalize(path);
			if (!PathUtils.isWithin(path, rootUrl, false))
			{
				continue;
			}
			path = PathUtils.makeRelative(rootUrl, path);

			boolean outside = false;

			String copyPath = entry.getCopyPath();
			long copyPathRevision = entry.getCopyRevision();
			if (copyPath != null)
			{
				copyPath = PathUtils.canonicalize(copyPath);
				if (!PathUtils.isWithin(copyPath, rootUrl, false))
				{
					incomplete = true;
					outside = true;
				}
				else
				{
					copyPath = PathUtils.makeRelative(rootUrl, copyPath);
				}
			}

			PathChange change = new PathChange(path, id, copyPath, copyPathRevision, entry.getType(), false);
			change.setCopyOutside(outside);
			paths.add(change);
		}

		// Authorless commits get the name "(no author)", and a missing date becomes the epoch, so
		// an identity can always be created. The raw author, which may be null, is still stored on
		// the revision.
		String userNameOpt = userName == null ? "(no author)" : userName;

		Date nonNullDate = date == null ? new Date(0L) : date;

		PersonIdent person = (PersonIdent) Log.createIdent(ordering.createIdentity(userNameOpt, urlOpt, nonNullDate));
		LogRevision logRevision = new LogRevision(id, paths, person, userName, commitMessage, remote, urlOpt);
		logRevision.setIncomplete(incomplete);

		return logRevision;
	}

	@NotNull
	public static EditOptions createEditOptions(@Nullable List<String> prefixesE, @Nullable List<String> prefixesF, @Nullable List<String> prefixesC, @NotNull ImportOptions options) throws TranslatorException
	{
		EditOptionsBuilder result = new EditOptionsBuilder();

		try
		{
			result.addOption(EditOptions.of(prefixesE, prefixesF, prefixesC));
		}
		catch (InvalidValueException e)
		{
			throw TranslatorException.wrap(e);
		}

		if (options.isTags())
		{
			result.addOption(EditOptions.FLAG_E);
		}
		if (options.isBranches())
		{
			result.addOption(EditOptions.FLAG_F);
		}
		// Flat mode implies FLAG_C as well as FLAG_H.
		if (options.isMerges() || options.isFlat())
		{
			result.addOption(EditOptions.FLAG_C);
		}
		if (options.isFlat())
		{
			result.addOption(EditOptions.FLAG_H);
		}

		return result;
	}

	public static Collection<RefName> listBranchRefs(@NotNull GitContext context)
	{
		final RefStore refStore = context.getRefStore();

		Set<String> fullRefNames = context.getGitRepo().getAllRefs().keySet();

		Collection<RefName> result = new ArrayList<RefName>(fullRefNames.size());
		// Refs that fail the name filter or store validation are skipped. An InvalidValueException
		// from parsing or resolving is logged and does not stop the loop.
		for (String fullName : fullRefNames)
		{
			try
			{
				if (org.tmatesoft.translator.refs.RefNameFilter.isValid(fullName) && isValidRef(refStore, RefSpec.parse(fullName)))
				{
					result.add(refStore.resolveRef(RefSpec.parse(fullName)));
				}
			}
			catch (InvalidValueException e)
			{
				Log.getLogger().log("Unsupported reference name '" + fullName + "', skip it");
			}
		}

		return result;
	}

	public static boolean isValidRef(RefStore refStore, RefSpec refSpec)
	{
		try
		{
			refStore.validate(refSpec);
			return true;
		}
		catch (InvalidValueException e)
		{
			return false;
		}
	}

}
