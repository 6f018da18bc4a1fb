/*
 * Base class for path filters, plus a factory that adds to a CompositePathFilter, in this order,
 * the .git filter, the admin directory filter, the top-level .gitmodules filter, the regex
 * excludes, then the include and exclude glob lists. Subclasses supply matchesName;
 * matchesAncestors walks from a path up towards the root, and a depth counter tracks nested
 * skipped scopes.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class PathFilter {
	public static PathFilter create(
			@Nullable final List<String> regexExcludes,
			@Nullable final List<String> includes,
			@Nullable final List<String> excludes) {
		final CompositePathFilter result = new CompositePathFilter();

		result.add(dotGitFilter);
		result.add(adminDirFilter);
		result.add(gitModulesFilter);
		// A null regexExcludes gives a RegexPathFilter with no patterns, which matches nothing.
		result.add(new RegexPathFilter(regexExcludes));

		final PathFilter globFilter = PathMatcher2.fromLists(includes, excludes);
		result.add(globFilter);

		return result;
	}

	public static boolean isIgnoreProperty(final String name) {
		return "svn:ignore".equals(name);
	}

	protected abstract boolean matchesName(BranchBinding binding, String fullPath, boolean current);

	/**
	 * matches is the overridable hook that matchesAncestors uses, while matchesPath calls
	 * matchesName directly, so an override changes ancestor checks only.
	 */
	protected boolean matches(final BranchBinding binding, final String fullPath, final boolean directory) {
		return matchesName(binding, fullPath, directory);
	}

	public boolean matchesAncestors(final BranchBinding binding, final String path, final boolean directory) {
		String pathToMatch = path;
		boolean dir = directory;
		// Example: for a/b, a/b is tested with the directory flag, then each parent from getParent
		// with the flag false; the empty path is tested once before false is returned.
		while (!matches(binding, pathToMatch, dir)) {
			dir = false;
			if (pathToMatch.length() == 0) {
				return false;
			}

			pathToMatch = PathUtils.getParent(pathToMatch);
		}
		return true;
	}

	public boolean matchesPath(final BranchBinding binding, final String fullPath, final boolean directory) {
		return matchesName(binding, fullPath, directory);
	}

	/**
	 * Each filter here is one shared instance, so its depth counter is shared by every holder.
	 */
	public static final PathFilter adminDirFilter = new AdminDirFilter();
	public static final PathFilter dotGitFilter = new DotGitFilter();
	public static final PathFilter gitAttributesFilter = new GitAttributesFilter();
	public static final PathFilter noneFilter = new NoneFilter();
	public static final PathFilter gitIgnoreFilter = new GitIgnoreFilter();
	public static final PathFilter gitSvnModulesFilter = new GitSvnModulesFilter();
	public static final PathFilter gitModulesFilter = new GitModulesFilter();
	public static final PathFilter gitSvnAttributesFilter = new GitSvnAttributesFilter();

	/**
	 * isNested is true only while more enter than exit calls have been made on this instance.
	 */
	private int depth = 0;

	protected PathFilter() {
	}

	public void enter() {
		depth++;
	}

	public void exit() {
		depth--;
	}

	public boolean isNested() {
		return depth > 0;
	}

	/**
	 * A path is excluded when it or one of its ancestors matches; it is ignored when it matches
	 * itself.
	 */
	public boolean isExcluded(final BranchBinding binding, final String path, final boolean directory) {
		return matchesAncestors(binding, path, directory);
	}

	public boolean isIgnored(final BranchBinding binding, final String path, final boolean directory) {
		return matchesPath(binding, path, directory);
	}

	// The same steps under the names PathFilterEditor2 uses: a skipped node is a nested scope.

	public boolean isSkipping() {
		return isNested();
	}

	public void skipNode() {
		enter();
	}

	public void popSkip() {
		exit();
	}

	public boolean isExcludedDir(final BranchBinding binding, final String path, final boolean directory) {
		return isExcluded(binding, path, directory);
	}

	/**
	 * isExcludedPath tests only the path itself through isIgnored, while isExcludedDir also tests
	 * ancestors.
	 */
	public boolean isExcludedPath(final BranchBinding binding, final String path, final boolean directory) {
		return isIgnored(binding, path, directory);
	}
}
