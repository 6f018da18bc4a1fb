/*
 * Finds which configured branch bindings exist in a Subversion repository and at which revision
 * they first appear or start to differ, and sets up the shared JGit repository cache and path
 * filters used during sync. collectDirectoryRefs is the core walk: it lists directories at one
 * revision and only descends towards configured binding paths. findFirstMatchingRevision and the
 * public findFirstDifference read the log from the last fetched revision up to head. They run that
 * walk on the first revision and afterwards only on revisions whose changes touch the layout or a
 * mapped path. The cache settings come from JVM system properties, with defaults in milliseconds.
 */
package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.api.PropertyOptions;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RevisionFinder;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RefNameCodec;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;
import com.miratra.svngitkit.core.internal.filter.CompositePathFilter;
import com.miratra.svngitkit.core.internal.filter.PathFilter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.lib.RepositoryCacheConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncHelper
{

	/**
	 * System properties that override the cache timings in milliseconds; a missing or non-numeric
	 * value falls back to the defaults below.
	 */
	private static final String CACHE_EXPIRE_PROPERTY = "subgit.repositoryCacheExpireDelay";
	private static final String CACHE_CLEANUP_PROPERTY = "subgit.repositoryCacheCleanupDelay";
	private static final int DEFAULT_EXPIRE_MS = 5 * 1000; // 5 sec
	private static final int DEFAULT_CLEANUP_MS = 1 * 1000; // 1 sec

	/**
	 * Builds a JGit cache config from the two properties, for example 5000 ms expiry and 1000 ms
	 * cleanup when neither is set, and installs it through installCacheConfig.
	 */
	public static void configureRepositoryCache()
	{
		RepositoryCacheConfig cacheConfig = new RepositoryCacheConfig();

		long expireMs = readLongProperty(CACHE_EXPIRE_PROPERTY, DEFAULT_EXPIRE_MS);
		cacheConfig.setExpireAfter(expireMs);

		long cleanupMs = readLongProperty(CACHE_CLEANUP_PROPERTY, DEFAULT_CLEANUP_MS);
		cacheConfig.setCleanupDelay(cleanupMs);

		installCacheConfig(cacheConfig);
	}

	/**
	 * Before installing the config it tries to set the static FS flag DISALLOW_READ_PIPE to false
	 * by reflection. A missing field or a refused access is swallowed, so the cache config is
	 * installed either way.
	 */
	public static void installCacheConfig(RepositoryCacheConfig cacheConfig)
	{
		try
		{
			Field field = FS.class.getDeclaredField("DISALLOW_READ_PIPE");
			field.setBoolean(null, Boolean.FALSE);
		}
		catch (NoSuchFieldException e)
		{
			// we tried
		}
		catch (IllegalAccessException e)
		{
			// we tried
		}

		cacheConfig.install();
	}

	/**
	 * Returns the parsed long, or the default when the property is absent or fails to parse, e.g.
	 * "10s" for the expire property yields 5000.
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

	/**
	 * Drops every repository held in JGit's process-wide RepositoryCache.
	 */
	public static void resetCaches()
	{
		RepositoryCache.clear();
	}

	/**
	 * Reads the revision recorded as fetched in the context's fetch state for this remote's remote
	 * info.
	 */
	public static long getLastSyncedRevision(@NotNull GitSvnRepository context, @NotNull FetchState remote)
	{
		return context.getFetchState(remote.getRemoteInfo()).getFetchedRevision();
	}

	/**
	 * Walks the directory tree at the given revision and returns the bindings of localRefs whose
	 * path is an existing directory, plus the root binding if one is mapped. It only descends into
	 * directories that are proper ancestors of some binding path, so the walk stays within the
	 * configured layout. Cancellation is checked per directory and per entry, and SVN and kit
	 * errors are wrapped in TranslatorException.
	 */
	public static @NotNull Set<BranchBinding> collectDirectoryRefs(@NotNull FetchState remote, long revision, @NotNull BranchInfo localRefs, @NotNull ConflictPolicy checker) throws TranslatorException
	{
		//
		// Traverse whole repository
		//

		try
		{
			Set<BranchBinding> refs = new HashSet<BranchBinding>();
			SVNRepository repository = remote.getSvnRepository();
			LinkedList<String> paths = new LinkedList<String>();
			// The walk starts at the repository root, written as the empty path.
			paths.add("");
			while (paths.size() > 0)
			{
				checker.checkCancelled();

				String path = paths.removeFirst();

				Collection entries = null;
				try
				{
					// Passing a null entry collection makes SVNKit return a new collection of the
					// entries; the cast picks this overload over the handler-based one.
					entries = repository.getDir(path, revision, null, (Collection) null);
				}
				catch (SVNException e)
				{
					// Only a not-found error for the root is tolerated; entries then stays null
					// and the loop ends after the root binding check. Any other path or error code
					// is rethrown and wrapped below.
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

				// The root binding is looked up even when the root listing failed.
				if ("".equals(path))
				{
					final BranchBinding rootRef = localRefs.findRefSpecForRef("");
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
							String childPath = PathUtils.join(path, entry.getName());
							if (containsPathPrefix(localRefs, childPath))
							{
								// Adding at the front makes the walk depth-first: a child is
								// listed before directories queued earlier.
								paths.addFirst(childPath);
							}

							// A directory can be a binding and also lie above a deeper binding, so
							// both checks run on it.
							BranchBinding ref = localRefs.findRefSpecForRef(childPath);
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
	 * Returns the first revision from the last fetched one up to head at which any of refMappings
	 * exists, or -1 if none does. The first logged revision gets a full directory walk. Later
	 * revisions are skipped unless their changes affect the layout of the bindings. For those, a
	 * changed path inside a mapped branch or a non-empty walk ends the search.
	 */
	public static long findFirstMatchingRevision(@NotNull GitSvnRepository context, @NotNull FetchState remote, @NotNull Collection<BranchBinding> refMappings, int cacheSize, @NotNull ConflictPolicy policy) throws TranslatorException, org.tmatesoft.svn.core.SVNException
	{
		BranchInfo refs = new BranchInfo(null, null, null, new ArrayList<BranchBinding>(refMappings));

		boolean first = true;
		long lastRevisionId = getLastSyncedRevision(context, remote);
		// With nothing fetched yet (0 or less), the log starts at revision 1 instead.
		EntryIterator<RevisionEntry> iter = remote.openLog(lastRevisionId <= 0 ? 1 : lastRevisionId, remote.getHeadRevision(), lastRevisionId, remote.getHeadRevision(), IdentityResolver.DEFAULT, true, cacheSize).iterate();
		while (iter.hasNext())
		{
			RevisionEntry rev = iter.next();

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

				// Unlike the other search, there is no continue here, so the first revision also
				// goes through the layout checks below.
				first = false;
			}

			//
			// Check only revisions which may affect refs
			//

			if (!RevisionFinder.hasChangesInLayout(rev, refs))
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
	private static @Nullable String findFirstDifference(@NotNull Set<BranchBinding> left, @NotNull Set<BranchBinding> right)
	{
		Set<String> leftPaths = new HashSet<String>();
		Set<String> rightPaths = new HashSet<String>();

		for (BranchBinding mapping : left)
		{
			leftPaths.add(mapping.getPath());
		}
		for (BranchBinding mapping : right)
		{
			rightPaths.add(mapping.getPath());
		}

		// removeAll changes leftPaths, so the copy keeps the original left paths for the reverse
		// check. For example, left {a,b} against right {b,c} returns a, and left {b} against right
		// {b,c} returns c. Which path comes back when several differ depends on HashSet order.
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
	public static String findFirstDifference(@NotNull GitSvnRepository context,
			@NotNull FetchState remote,
			@NotNull BranchInfo refs,
			@NotNull BranchInfo comparedRefs,
			long[] out_revisionId,
			int cacheSize,
			@NotNull ConflictPolicy checker) throws TranslatorException, org.tmatesoft.svn.core.SVNException
	{
		boolean first = true;
		long lastRevisionId = getLastSyncedRevision(context, remote);
		EntryIterator<RevisionEntry> iter = remote.openLog(lastRevisionId <= 0 ? 1 : lastRevisionId, remote.getHeadRevision(), lastRevisionId, remote.getHeadRevision(), IdentityResolver.DEFAULT, true, cacheSize).iterate();
		while (iter.hasNext())
		{
			checker.checkCancelled();

			RevisionEntry rev = iter.next();

			// The first revision compares full walks of both binding sets and then moves on
			// without the per-path checks.
			if (first)
			{
				//
				// Compare refs in the first imported revision only
				//

				Set<BranchBinding> refMappings = collectDirectoryRefs(remote, rev.getRevision(), refs, checker);
				Set<BranchBinding> comparedRefMappings = collectDirectoryRefs(remote, rev.getRevision(), comparedRefs, checker);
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
				continue;
			}

			//
			// Check only revisions which may affect refs
			//

			boolean relevant = RevisionFinder.hasChangesInLayout(rev, refs);
			boolean comparedRelevant = RevisionFinder.hasChangesInLayout(rev, comparedRefs);
			// Revisions that change neither set's layout cannot make the sets differ and are
			// skipped.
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
				Set<BranchBinding> refMappings = collectDirectoryRefs(remote, rev.getRevision(), refs, checker);
				Set<BranchBinding> comparedRefMappings = collectDirectoryRefs(remote, rev.getRevision(), comparedRefs, checker);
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
			// Stops at the first changed path that either set reports through containsBranchPath
			// with the true flag.
			for (String path : paths)
			{
				checker.checkCancelled();

				boolean hasRef = refs.containsBranchPath(path, true);
				boolean comparedHasRef = comparedRefs.containsBranchPath(path, true);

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
				Set<BranchBinding> refMappings = collectDirectoryRefs(remote, rev.getRevision(), refs, checker);
				Set<BranchBinding> comparedRefMappings = collectDirectoryRefs(remote, rev.getRevision(), comparedRefs, checker);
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
				// No path matched either set, so each changed path is tested for whether exactly
				// one set maps it to a branch. That path itself, not a binding path, is returned.
				for (String path : paths)
				{
					checker.checkCancelled();

					if ((refs.findBranchForPath(path) == null) != (comparedRefs.findBranchForPath(path) == null))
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

	/**
	 * True as soon as one changed path of the revision falls in a branch known to refs.
	 */
	private static boolean hasMatchingRef(@NotNull RevisionEntry rev, @NotNull BranchInfo refs)
	{
		for (String path : rev.getChangedPaths().getPaths())
		{
			if (refs.findBranchForPath(path) != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether the directory walk must descend into path: true if some binding lies
	 * strictly below it.
	 */
	private static boolean containsPathPrefix(@NotNull BranchInfo refs, @NotNull String path)
	{
		for (BranchBinding mapping : refs.getAllRefs())
		{
			if (isAncestorPath(mapping, path))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares segments from the front. Binding "branches/feature" with pattern "branches" gives 2
	 * > 1 and equal first segments, so true. Pattern "branches/feature" gives 2 <= 2, so false,
	 * and pattern "tags" fails the segment compare.
	 */
	private static boolean isAncestorPath(@NotNull BranchBinding ref, String pattern)
	{
		String val = ref.getPath();
		int valPartCount = PathUtils.countSegments(val);
		int patternPartCount = PathUtils.countSegments(pattern);
		if (valPartCount <= patternPartCount)
		{
			return false;
		}

		String prefix = pattern;

		Iterable<String> prefixIterable = PathUtils.segments(prefix);
		Iterable<String> pathIterable = PathUtils.segments(val);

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

	@NotNull
	public static PathFilter createMatcher(@Nullable List<String> prefixesE, @Nullable List<String> prefixesF, @Nullable List<String> prefixesC, @NotNull PropertyOptions options) throws TranslatorException
	{
		CompositePathFilter result = new CompositePathFilter();

		try
		{
			result.add(PathFilter.create(prefixesE, prefixesF, prefixesC));
		}
		catch (PatternException e)
		{
			throw TranslatorException.wrap(e);
		}

		if (options.isProcessIgnores())
		{
			result.add(PathFilter.gitIgnoreFilter);
		}
		if (options.isProcessExternals())
		{
			result.add(PathFilter.gitSvnModulesFilter);
		}
		// The attributes filter is added once when either EOL or other-property processing is on;
		// the svn attributes filter needs other properties alone.
		if (options.isProcessEols() || options.isProcessOtherProperties())
		{
			result.add(PathFilter.gitAttributesFilter);
		}
		if (options.isProcessOtherProperties())
		{
			result.add(PathFilter.gitSvnAttributesFilter);
		}

		return result;
	}

	/**
	 * Converts every ref name of the Git repository that BranchName accepts and the codec
	 * validates into a Ref2. A PatternException from parsing or converting one name is logged, and
	 * that ref is left out.
	 */
	public static Collection<Ref2> listBranchRefs(@NotNull GitSvnRepository context)
	{
		final RefNameCodec refStore = context.getUrlProviderChecked();

		Set<String> fullRefNames = context.getRepository().getAllRefs().keySet();

		Collection<Ref2> result = new ArrayList<Ref2>(fullRefNames.size());
		for (String fullName : fullRefNames)
		{
			try
			{
				if (BranchName.isRefName(fullName) && isValidRef(refStore, BranchName.of(fullName)))
				{
					result.add(refStore.toRef(BranchName.of(fullName)));
				}
			}
			catch (PatternException e)
			{
				Log.getLogger().warn("Unsupported reference name '" + fullName + "', skip it");
			}
		}

		return result;
	}

	/**
	 * validatePath signals a rejected name with PatternException, which is turned into false here.
	 */
	public static boolean isValidRef(RefNameCodec refStore, BranchName refSpec)
	{
		try
		{
			refStore.validatePath(refSpec);
			return true;
		}
		catch (PatternException e)
		{
			return false;
		}
	}

}
