/*
 * Matches any path whose base name is .gitignore, at any depth, ignoring the binding and the
 * directory flag.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;

final class GitIgnoreFilter extends PathFilter {
	@Override
	public boolean matchesName(final BranchBinding binding, final String fullPath, final boolean directory) {
		return ".gitignore".equals(PathUtils.getBaseName(fullPath));
	}
}
