/*
 * Matches a path whose base name is in a mutable set of names filled by addPath and emptied by
 * clearPaths.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.HashSet;
import java.util.Set;

public class SetPathFilter extends PathFilter {
	private final Set<String> paths = new HashSet<String>();

	@Override
	public boolean matchesName(final BranchBinding binding, final String path, final boolean directory) {
		return paths.contains(PathUtils.getBaseName(path));
	}

	/**
	 * @return true if the set has been changed
	 */
	public boolean addPath(final String rootPath) {
		// Returns false when the name was already in the set, since HashSet.add leaves duplicates
		// out.
		return paths.add(rootPath);
	}

	public void clearPaths() {
		paths.clear();
	}
}
