/*
 * Refuses a commit while any svn submodule is out of date, then records the URL through the
 * Merger. perform first walks submodule status recursively and throws for the first entry whose
 * status is not OK. updateUrl is reached only when every reported entry passed.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.CommitInfo;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;

import lombok.SneakyThrows;

public class CommitCheck extends AbstractSvnOperation {
	private final Merger sync;
	private String url;
	public CommitCheck(GitContext session, Merger sync) {
		super(session);
		this.sync = sync;
	}
	@Override
	@SneakyThrows
	protected void perform(SyncListener listener) {
		runStatus();
		try {
			sync.updateUrl(context, url);
		}
		catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}
	@Override
	protected void beforePerform() {
		Log.check(sync);
		Log.check((Object) url);
	}
	public void setUrl(String url) {
		this.url = url;
	}
	@Override
	protected void init() {
		// The URL defaults to an empty string rather than null until setUrl is called.
		setUrl("");
	}
	private void runStatus() {
		final StatusLoader loader = new StatusLoader(context);
		loader.setRecursive(true);
		loader.setListener(new CommitListener() {
			@Override
			@SneakyThrows
			public void onCommit(SubmoduleEntry entry, CommitInfo commit, RefSpec remote) {
				Log.check(entry);
				if (!isOk(entry)) {
					throw new GitKitException2("svn submodule \"" + commit.getName() + "\" at " + commit.getPath() + " needs update, cannot perform commit");
				}
			}
		});
		// SyncListener.NONE is passed, so the caller's listener sees no progress from this status
		// walk.
		loader.run(SyncListener.NONE);
	}
	private boolean isOk(SubmoduleEntry entry) {
		return entry.getStatus() == SubmoduleStatus.OK;
	}
}
