package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;

/**
 * Compares the whole path, so only the root-level file matches, not one in a subdirectory.
 */
final class GitSvnModulesFilter extends PathFilter {
	@Override
	public boolean matchesName(final BranchBinding binding, final String fullPath, final boolean directory) {
		return ".gitsvnextmodules".equals(fullPath);
	}
}
