/*
 * Event tying a skipped commit to the repository event that merged it. Its source comes from that
 * merge event, so merge must not be null, and toString reports the merge target and revision.
 */
package org.tmatesoft.translator.repository;

import java.util.EventObject;

import com.miratra.svngitkit.core.fetch.CommitId;

public class SkippedRevisionEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	private final CommitId commit;
	private final RepositoryEvent merge;

	public SkippedRevisionEvent(CommitId commit, RepositoryEvent merge) {
		super(merge.getSource());
		this.commit = commit;
		this.merge = merge;
	}

	public CommitId getCommit() {
		return commit;
	}

	public RepositoryEvent getMerge() {
		return merge;
	}

	@Override
	public String toString() {
		return "skip " + commit + " merged by " + merge.getTarget() + " translated to r" + merge.getRevision();
	}
}
