package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * Decides which paths an editor leaves out: containsPath tests one path, matchesPath also its
 * parents. While a left-out directory is being passed over (skip ... pop), isPending holds.
 * The constants are the fixed filters for the files git or the program itself owns.
 */
public abstract class DispatchState {

	/**
	 * Leaves nothing out.
	 */
	public static final DispatchState DEFAULT = new NameFilter(null);
	/**
	 * BASE and REPLAY are the same instance as DEFAULT.
	 */
	public static final DispatchState BASE = DEFAULT;
	public static final DispatchState REPLAY = DEFAULT;

	/**
	 * ".git" at any depth, the svn admin directory at any depth, ".gitmodules" at the root.
	 */
	public static final DispatchState TRUNK = new NameFilter(".git");
	public static final DispatchState ROOT = new NameFilter(SVNFileUtil.getAdminDirectoryName());
	/**
	 * An exact match only, so "sub/.gitmodules" is not left out by this filter.
	 */
	public static final DispatchState COMMON = new PathEquals(".gitmodules");

	/**
	 * The files the translation writes: .gitignore (svn:ignore), .gitsvnextmodules
	 * (svn:externals), .gitattributes (other properties), .gitsvnattributes (special files).
	 */
	public static final DispatchState IGNORES = new NameFilter(".gitignore");
	public static final DispatchState EXTERNALS = new PathEquals(".gitsvnextmodules");
	public static final DispatchState PROPERTIES = new NameFilter(".gitattributes");
	/**
	 * A prefix match on the whole path, so ".gitsvnattributes.bak" at the root is left out too.
	 */
	public static final DispatchState SYMLINKS = new PathPrefix(".gitsvnattributes");

	// The same filters under the names the fetch and commit operations use.
	public static final DispatchState PREFER_FULL_LOG = IGNORES;
	public static final DispatchState TAGS = PROPERTIES;
	public static final DispatchState BRANCHES = EXTERNALS;
	public static final DispatchState EXTRA = SYMLINKS;
	public static final DispatchState FILE_PROPERTIES = IGNORES;
	public static final DispatchState DIR_PROPERTIES = EXTERNALS;
	public static final DispatchState CONTENT = PROPERTIES;
	public static final DispatchState BINARY = SYMLINKS;

	/**
	 * The fixed .git, admin directory and .gitmodules filters, the paths matching one of the
	 * regular expressions (found anywhere in the path), and the include/exclude globs.
	 */
	public static DispatchState create(final List regexExcludes, final List includes, final List excludes) {
		final CompositePathFilter result = new CompositePathFilter();
		result.addFilter(TRUNK);
		result.addFilter(ROOT);
		result.addFilter(COMMON);
		result.addFilter(new RegexFilter(regexExcludes));
		result.addFilter(PathFilter.create(includes, excludes));
		return result;
	}

	/**
	 * svn:ignore is the one property that still goes through for a left-out path.
	 */
	public static boolean isAllowedProperty(final String name) {
		// Only the exact name matches.
		return "svn:ignore".equals(name);
	}

	public static boolean isAlwaysIncluded(final String name) {
		return isAllowedProperty(name);
	}

	/**
	 * Each instance has one counter, and the constants are shared, so skip and pop on a constant
	 * change it for all of its users.
	 */
	private int depth = 0;

	protected DispatchState() {
	}

	/**
	 * Whether this one path is left out.
	 */
	public abstract boolean containsPath(Branch branch, String path, boolean directory);

	/**
	 * The test applied to a path and its parents by matchesPath; by default containsPath.
	 */
	protected boolean matchesDir(final Branch branch, final String path, final boolean directory) {
		return containsPath(branch, path, directory);
	}

	/**
	 * True if the path or any parent up to "" is left out. Only the path itself is tested as a
	 * directory.
	 */
	public boolean matchesPath(final Branch branch, final String path, final boolean directory) {
		String pathToMatch = path;
		boolean dir = directory;
		// For "a/b/c" the test runs on "a/b/c" as a directory, then on "a/b", "a" and "" as
		// non-directories. It stops with true at the first match.
		while (!matchesDir(branch, pathToMatch, dir)) {
			dir = false;
			if (pathToMatch.length() == 0) {
				return false;
			}
			pathToMatch = PathUtils.getParent(pathToMatch);
		}
		return true;
	}

	/**
	 * Only the path itself is tested, never its parents.
	 */
	public boolean matchesFilePath(final Branch branch, final String path, final boolean directory) {
		return containsPath(branch, path, directory);
	}

	public boolean isExcluded(final Branch branch, final String path, final boolean directory) {
		return matchesPath(branch, path, directory);
	}

	public boolean isIgnored(final Branch branch, final String path, final boolean directory) {
		return matchesFilePath(branch, path, directory);
	}

	public boolean hasPathChange(final Branch branch, final String path, final boolean directory) {
		return matchesFilePath(branch, path, directory);
	}

	public boolean hasParentChange(final Branch branch, final String path, final boolean directory) {
		return matchesFilePath(branch, path, directory);
	}

	/**
	 * Starts passing over a left-out directory.
	 */
	public void skip() {
		depth++;
	}

	public void pop() {
		depth--;
	}

	/**
	 * Balanced skip/pop calls keep this false outside a left-out directory.
	 */
	public boolean isPending() {
		return depth > 0;
	}

	public void startSkipping() {
		skip();
	}

	public void stopSkipping() {
		pop();
	}

	public boolean isSkipping() {
		return isPending();
	}

	// The tests and the skip depth above under the names PathFilteringEditor uses (twin 001
	// PathFilterEditor2: isExcludedDir, isExcludedPath, skipNode, popSkip).

	public boolean isDirectoryExcluded(final Branch branch, final String path, final boolean directory) {
		return isExcluded(branch, path, directory);
	}

	public boolean isFileExcluded(final Branch branch, final String path, final boolean directory) {
		return isIgnored(branch, path, directory);
	}

	public void enterSkipped() {
		skip();
	}

	public void leaveSkipped() {
		pop();
	}

	/**
	 * A path whose base name is the given name, at any depth (none: nothing).
	 */
	private static final class NameFilter extends DispatchState {
		private final String name;

		NameFilter(final String name) {
			this.name = name;
		}

		@Override
		public boolean containsPath(final Branch branch, final String path, final boolean directory) {
			// "x/y/.git" matches, ".gitignore" does not. Through matchesPath, ".git/config" is
			// left out by its parent.
			return name != null && name.equals(PathUtils.getBaseName(path));
		}
	}

	/**
	 * Only the whole path given, at the root.
	 */
	private static final class PathEquals extends DispatchState {
		private final String fullPath;

		PathEquals(final String fullPath) {
			this.fullPath = fullPath;
		}

		@Override
		public boolean containsPath(final Branch branch, final String path, final boolean directory) {
			return fullPath.equals(path);
		}
	}

	/**
	 * Paths starting with the given prefix.
	 */
	private static final class PathPrefix extends DispatchState {
		private final String prefix;

		PathPrefix(final String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean containsPath(final Branch branch, final String path, final boolean directory) {
			return path.startsWith(prefix);
		}
	}

	/**
	 * Paths in which one of the regular expressions is found.
	 */
	private static final class RegexFilter extends DispatchState {
		private final List patterns = new ArrayList();

		RegexFilter(final List expressions) {
			if (expressions != null) {
				for (final Object expression : expressions) {
					// Compiled once here, so a bad expression throws PatternSyntaxException when
					// the filter is created. A null list gives a filter that leaves nothing out.
					patterns.add(Pattern.compile((String) expression));
				}
			}
		}

		@Override
		public boolean containsPath(final Branch branch, final String path, final boolean directory) {
			for (final Object pattern : patterns) {
				// find, not matches, so "tmp" leaves out both "a/tmp/b" and "attempt".
				if (((Pattern) pattern).matcher(path).find()) {
					return true;
				}
			}
			return false;
		}
	}
}
