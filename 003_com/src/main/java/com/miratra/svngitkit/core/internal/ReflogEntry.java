package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * One reflog line: old and new commit id, who, and the message; GitContext.appendToFile writes
 * its text.
 */
public class ReflogEntry {
	/**
	 * toString dereferences who, so it must not be null. The ids are printed through their
	 * toString.
	 */
	private final CommitId oldId;
	private final CommitId newId;
	private final PersonIdent who;
	private final String message;

	public ReflogEntry(CommitId oldId, CommitId newId, PersonIdent who, String message) {
		this.oldId = oldId;
		this.newId = newId;
		this.who = who;
		this.message = message;
	}

	@Override
	public String toString() {
		// The fields are joined with spaces, the person in its external form; a tab precedes the message.
		return oldId + " " + newId + ' ' + who.toExternalString() + '\t' + message;
	}
}
