/*
 * Do-nothing visitor behind CommitVisitor.NONE; every visit is ignored.
 */
package com.miratra.svngitkit.core.commit;

final class NullCommitVisitor implements CommitVisitor {
	@Override
	public void visit(CommitId commitId, Branch branch, long svnRevision) {

	}
}
