/*
 * Matches any path whose base name is .gitattributes, at any depth, ignoring the binding and the
 * directory flag.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;

final class GitAttributesFilter extends PathFilter {
	@Override
	public boolean matchesName(final BranchBinding binding, final String fullPath, final boolean directory) {
		return ".gitattributes".equals(PathUtils.getBaseName(fullPath));
	}
}
