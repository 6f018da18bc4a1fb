/*
 * Holds one fetched revision: its change set, author, raw log message, cleaned message, and a
 * RepoBinding built from the ref, revision number and repository name. The number, ref and path
 * are read back from that binding, and format renders the cleaned message with it through a
 * RefNameMapper.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.RefSpec;

import org.eclipse.jgit.lib.PersonIdent;

public class CommitInfo2 {
	private final PathChangeSet context;
	private final PersonIdent author;
	private final String logMessage;
	private final String cleanMessage;
	private final RepoBinding revision;

	/**
	 * Selection flag, the only field that can change after construction.
	 */
	private boolean selected;

	public CommitInfo2(long revisionNumber, PathChangeSet context, PersonIdent author, String logMessage, String message, RefSpec ref, String repoName) {
		this.context = context;
		// A null message becomes an empty string, so format and toString never pass null;
		// logMessage is kept as given and may be null.
		this.cleanMessage = nullToEmpty(message);
		this.revision = new RepoBinding(ref, revisionNumber, repoName);
		this.author = author;
		this.logMessage = logMessage;
	}

	public long getRevisionNumber() {
		return revision.getRevision();
	}

	public PathChangeSet getContext() {
		return context;
	}

	public PersonIdent getAuthor() {
		return author;
	}

	public String getLogMessage() {
		return logMessage;
	}

	public String getCleanMessage() {
		return cleanMessage;
	}

	public RefSpec getRevision() {
		return revision.getRepoRef();
	}

	public String getRevisionText() {
		return revision.getPath();
	}

	public String format(RefNameMapper mapper) {
		return mapper.formatMessage(cleanMessage, revision);
	}

	@Override
	public String toString() {
		return format(RefNameMapper.DEFAULT);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	private String nullToEmpty(String s) {
		return s != null ? s : "";
	}
}
