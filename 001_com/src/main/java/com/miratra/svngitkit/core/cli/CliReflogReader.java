/*
 * Satisfies JGit's reflog interface without reading any reflog. Each query answers null or an
 * empty list whatever executor and ref name were stored, so callers see a reflog with no entries.
 */
package com.miratra.svngitkit.core.cli;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ReflogEntry;
import org.eclipse.jgit.lib.ReflogReader;

public class CliReflogReader implements ReflogReader {

	private final GitExecutor executor;
	private final String refName;

	public CliReflogReader(GitExecutor executor, String refName)
	{
		this.executor = executor;
		this.refName = refName;
	}

	public ReflogEntry getLastEntry() throws IOException {
		return null;
	}

	public List<ReflogEntry> getReverseEntries() throws IOException {
		return Collections.<ReflogEntry>emptyList();
	}

	public ReflogEntry getReverseEntry(int number) throws IOException {
		return null;
	}

	public List<ReflogEntry> getReverseEntries(int max) throws IOException {
		return Collections.<ReflogEntry>emptyList();
	}
}
