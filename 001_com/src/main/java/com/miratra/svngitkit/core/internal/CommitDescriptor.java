package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.eclipse.jgit.lib.PersonIdent;

public class CommitDescriptor {
	private final CommitId commitId;
	private final CommitId treeId;
	private final PersonIdent author;
	private final String message;

	public CommitDescriptor(CommitId commitId, CommitId treeId, PersonIdent author, String message) {
		this.commitId = commitId;
		this.treeId = treeId;
		this.author = author;
		this.message = message;
	}

	@Override
	public String toString() {
		// Fields are joined with spaces, with the author in its external string form; a tab precedes
		// the message.
		return commitId + " " + treeId + ' ' + author.toExternalString() + '\t' + message;
	}
}
