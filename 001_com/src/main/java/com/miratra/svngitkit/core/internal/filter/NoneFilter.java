/*
 * Never matches any path, so it excludes and ignores nothing.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;

final class NoneFilter extends PathFilter {
	@Override
	public boolean matchesName(final BranchBinding binding, final String fullPath, final boolean directory) {
		return false;
	}
}
