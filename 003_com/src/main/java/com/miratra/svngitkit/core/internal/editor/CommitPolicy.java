package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.internal.CommitInfo2;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.SvnSession;

import java.util.List;

/**
 * Decides whether CommitEditor2 writes a commit for a branch whose tree did not change in the
 * revision (existingBranch: the branch already has a ref; inheritParent: the branch was just
 * copied and could reuse its parent commit).
 */
public interface CommitPolicy {

	/**
	 * Writes every such commit, so each fetched revision of a branch gets its own commit.
	 */
	CommitPolicy DEFAULT = new CommitPolicy() {
		@Override
		public boolean shouldWrite(GitContext workspace, SvnSession session, Branch branch, CommitInfo2 revision, List parents, boolean existingBranch, boolean inheritParent) {
			// existingBranch and inheritParent are ignored, so even an unchanged tree gets a
			// commit.
			return true;
		}
	};

	boolean shouldWrite(GitContext workspace, SvnSession session, Branch branch, CommitInfo2 revision, List parents, boolean existingBranch, boolean inheritParent);
}
