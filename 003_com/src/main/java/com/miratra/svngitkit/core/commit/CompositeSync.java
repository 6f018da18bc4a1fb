/*
 * Combines a ref fetch task and a fetch operation into one operation that runs them in sequence
 * against the same GitContext. Both perform and beforePerform call the ref task first and the
 * fetch operation second, passing the caller's listener to both. Each setter routes its option to
 * exactly one of the two. For instance, dry-run, limit and offset reach only the ref task, while
 * revision, strict and timeout reach only the fetch operation.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.GitContext;

public class CompositeSync extends AbstractSvnOperation {
	private final RefFetchTask updater;
	private final FetchOperation listener;
	public CompositeSync(GitContext session, RefSpec url, BranchSpec branch, NamePrefix prefix, Merger sync, GitSvnSettings cwd) {
		super(session);
		updater = new RefFetchTask(session, url, branch, prefix, cwd);
		listener = new FetchOperation(session, prefix, sync);
	}
	@Override
	public void perform(SyncListener listener) {
		updater.perform(listener);
		// If the ref task throws, the fetch operation is not run.
		this.listener.perform(listener);
	}
	@Override
	protected void beforePerform() {
		updater.beforePerform();
		listener.beforePerform();
	}
	public void setRevision(long r) {
		listener.setRevision(r);
	}
	public void setFilter(CommitVisitor filter) {
		listener.setFilter(filter);
	}
	public void setDryRun(boolean dry) {
		updater.setDryRun(dry);
	}
	public void setVerbose(boolean verbose) {
		updater.setVerbose(verbose);
	}
	public void setStrict(boolean strict) {
		listener.setStrict(strict);
	}
	public void setRemote(RefSpec remote) {
		updater.setRemote(remote);
	}
	public void setName(String name) {
		updater.setName(name);
	}
	public void setQuiet(boolean quiet) {
		updater.setQuiet(quiet);
	}
	public void setPrefix(String prefix) {
		updater.setPrefix(prefix);
	}
	public void setIgnoreErrors(boolean ignore) {
		updater.setIgnoreErrors(ignore);
	}
	public void setLimit(int limit) {
		updater.setLimit(limit);
	}
	public void setOffset(int startFrom) {
		updater.setOffset(startFrom);
	}
	public void setIncludeTags(boolean includeTags) {
		listener.setIncludeTags(includeTags);
	}
	public void setTimeout(long timeout) {
		listener.setTimeout(timeout);
	}
	public void setFollowLinks(boolean b) {
		listener.setFollowLinks(b);
	}
	public void setPreserveMode(boolean preserve) {
		listener.setPreserveMode(preserve);
	}
	public void setCompress(boolean b) {
		listener.setCompress(b);
	}
}
