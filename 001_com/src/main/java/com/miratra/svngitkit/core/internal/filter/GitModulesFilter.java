/*
 * Compares the whole path, not its base name, so only a top-level .gitmodules matches and
 * a/.gitmodules does not.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;

final class GitModulesFilter extends PathFilter {
	@Override
	public boolean matchesName(final BranchBinding binding, final String fullPath, final boolean directory) {
		return ".gitmodules".equals(fullPath);
	}
}
