/*
 * Stores a BasicRemoteLocation as 'url' and 'rewriteRoot' keys of a git config section and reads
 * it back. Values pass through RefSpec.toString on write and RefSpec.parseEncoded on read.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.RefSpec;

class RemoteLocationSerializer implements RemoteRefHandler {

	@Override
	public boolean matches(RemoteRefs info) {
		return info instanceof BasicRemoteLocation;
	}

	@Override
	public RemoteRefs read(GitContext git, GitConfigStore config, String subsection, String section) {
		String url = config.getString(subsection, section, "url");
		// Without a url key there is no location, so read returns null rather than a partial one.
		if (url == null) {
			return null;
		}
		String rewrite = config.getString(subsection, section, "rewriteRoot");

		RefSpec urlSpec = RefSpec.parseEncoded(url);
		RefSpec rewriteSpec = rewrite == null ? null : RefSpec.parseEncoded(rewrite);
		return new BasicRemoteLocation(urlSpec, rewriteSpec);
	}

	@Override
	public void write(GitContext git, GitConfigStore config, String subsection, String section, RemoteRefs location) {
		config.setString(subsection, section, "url", location.getUrl().toString());

		RefSpec rewriteRoot = location.getRewriteRoot();
		if (rewriteRoot != null) {
			config.setString(subsection, section, "rewriteRoot", rewriteRoot.toString());
		} else {
			config.unset(subsection, section, "rewriteRoot");
		}
	}

}
