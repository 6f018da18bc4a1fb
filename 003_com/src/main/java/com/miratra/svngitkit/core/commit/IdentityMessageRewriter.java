/*
 * Default rewriter that ignores the identities, the original log and the revision, and returns the
 * message argument as is, including null.
 */
package com.miratra.svngitkit.core.commit;

import org.eclipse.jgit.lib.PersonIdent;

final class IdentityMessageRewriter implements CommitMessageRewriter {
	@Override
	public String rewrite(final PersonIdent authorIdent,
	                      final PersonIdent committerIdent,
	                      final String logOriginal,
	                      final String headerRemoved,
	                      final long svnRevision,
	                      final String message) {
		return message;
	}
}
