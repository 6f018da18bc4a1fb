/*
 * An immutable RemoteRefs holding a URL and an optional rewrite root; it offers no rewrite
 * fallback and reports itself valid in every case.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.RefSpec;

public class BasicRemoteLocation implements RemoteRefs {

	private final RefSpec url;
	private final RefSpec rewriteRoot;

	public BasicRemoteLocation(RefSpec url, RefSpec rewriteRoot) {
		this.url = url;
		this.rewriteRoot = rewriteRoot;
	}

	@Override
	public RefSpec getUrl() {
		return url;
	}

	@Override
	public RefSpec getRewriteRoot() {
		return rewriteRoot;
	}

	@Override
	public RefSpec getRewriteFallback() {
		return null;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
