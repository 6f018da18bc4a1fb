/*
 * Matches any path whose base name equals the administrative directory name that SVNKit's
 * SVNFileUtil reports, at any depth.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

final class AdminDirFilter extends PathFilter {
	@Override
	public boolean matchesName(final BranchBinding binding, final String fullPath, final boolean director) {
		return SVNFileUtil.getAdminDirectoryName().equals(PathUtils.getBaseName(fullPath));
	}
}
