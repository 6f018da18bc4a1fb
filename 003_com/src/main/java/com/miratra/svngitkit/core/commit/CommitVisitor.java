/*
 * Callback invoked per commit with its branch and SVN revision; NONE ignores every call.
 */
package com.miratra.svngitkit.core.commit;

public interface CommitVisitor {
	CommitVisitor NONE = new NullCommitVisitor();

	void visit(final CommitId commitId, final Branch branch, final long svnRevision);
}
