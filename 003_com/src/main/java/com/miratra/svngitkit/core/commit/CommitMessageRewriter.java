/*
 * Hook that produces the final commit message from the identities, original log, header-stripped
 * log, SVN revision and message; DEFAULT returns the message unchanged.
 */
package com.miratra.svngitkit.core.commit;

import org.eclipse.jgit.lib.PersonIdent;

public interface CommitMessageRewriter {
	CommitMessageRewriter DEFAULT = new IdentityMessageRewriter();

	String rewrite(final PersonIdent authorIdent,
	               final PersonIdent committerIdent,
	               final String logOriginal,
	               final String headerRemoved,
	               final long svnRevision,
	               final String message);
}
