/*
 * Rewrites the stored remote configuration of one task with a new URL or branch specification,
 * keeping each unset value from the stored config. perform looks up the config, rejects a URL
 * change unless the remote location is a BasicRemoteLocation, opens a session and resets and
 * closes it when the new URL is not nested with the old one, then stores and saves the rebuilt
 * config. The setters must be called before perform, which reads the fields.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.RemoteRegistry;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.BasicRemoteLocation;
import com.miratra.svngitkit.core.internal.BranchSpec;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepositoryConfig;
import com.miratra.svngitkit.core.internal.SvnSession;

import lombok.SneakyThrows;

public class UrlRelocateTask extends AbstractSvnOperation {

	private final NamePrefix task;
	private RefSpec newUrl;
	private RefSpec newRootUrl;
	private BranchSpec newConnection;

	public UrlRelocateTask(GitContext repository, NamePrefix task) {
		super(repository);
		this.task = task;
	}

	public void setNewUrl(RefSpec newUrl) {
		this.newUrl = newUrl;
	}

	public void setNewConnection(BranchSpec newConnection) {
		this.newConnection = newConnection;
	}

	@Override
	@SneakyThrows
	protected void perform(SyncListener syncListener) {
		RemoteRegistry remoteConfigs = repository.getRemotes();
		RepositoryConfig foundConfig = remoteConfigs.findConfig(task);
		BranchSpec oldConnection = foundConfig.getBranchSpec();
		RefSpec oldUrl = foundConfig.getUrl();
		RefSpec oldRootUrl = foundConfig.getRootUrl();

		// Null fields mean unchanged: each of connection, URL and root URL falls back to the value
		// read from the stored config.
		BranchSpec targetConnection = newConnection == null ? oldConnection : newConnection;
		RefSpec newUrl = this.newUrl == null ? oldUrl : this.newUrl;
		RefSpec newRootUrl = this.newRootUrl == null ? oldRootUrl : this.newRootUrl;
		if (!newUrl.equals(oldUrl) && !(foundConfig.getRemoteLocation() instanceof BasicRemoteLocation)) {
			throw new GitKitException2("Unable to update repository URL to " + newUrl + " : repository URL specification way is too complex to handle");
		}

		SvnSession session = repository.createRemoteSession(foundConfig);
		if (!isCompatibleUrl(session, oldUrl, newUrl)) {
			session.reset();
			session.close();
		}

		// Options and layout are copied from the old config, so only URL, root URL and branch
		// specification can change.
		RepositoryConfig newConfig = new RepositoryConfig(
			task,
			newUrl,
			targetConnection,
			newRootUrl,
			foundConfig.getOptions(),
			foundConfig.getLayout()
		);
		remoteConfigs.putConfig(newConfig);
		remoteConfigs.saveConfig(repository, repository.getConfig(), repository.getRefStore());
	}

	private boolean isCompatibleUrl(SvnSession session, RefSpec oldUrl, RefSpec newUrl) {
		// URLs are compatible when equal, when either path lies within the other, or when the
		// session's current URL lies within both; for example /repo/trunk and /repo are
		// compatible. Only paths are compared.
		if (newUrl.equals(oldUrl)) {
			return true;
		}
		if (RefSpec.isWithinPath(newUrl, oldUrl)) {
			return true;
		}
		if (RefSpec.isWithinPath(oldUrl, newUrl)) {
			return true;
		}

		RefSpec actualUrl = session.getRemoteLocation().getUrl();
		if (actualUrl != null && RefSpec.isWithinPath(actualUrl, oldUrl) && RefSpec.isWithinPath(actualUrl, newUrl)) {
			return true;
		}

		return false;
	}

	@Override
	protected void beforePerform() {
		Log.assertNotNull(task);
	}
}
