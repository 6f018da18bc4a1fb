/*
 * Matches any full path starting with .gitsvnattributes, so .gitsvnattributes.old matches too but
 * sub/.gitsvnattributes does not.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;

final class GitSvnAttributesFilter extends PathFilter {
	@Override
	public boolean matchesName(final BranchBinding binding, final String fullPath, final boolean directory) {
		return fullPath.startsWith(".gitsvnattributes");
	}
}
