/*
 * Matches any path whose base name is .git, at any depth, ignoring the binding and the directory
 * flag.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;

final class DotGitFilter extends PathFilter {
	@Override
	public boolean matchesName(final BranchBinding binding, final String fullPath, final boolean directory) {
		return ".git".equals(PathUtils.getBaseName(fullPath));
	}
}
