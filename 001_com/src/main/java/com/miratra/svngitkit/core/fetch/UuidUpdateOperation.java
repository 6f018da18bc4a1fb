/*
 * Points the configured remote at a new URL, saves the remote config and then refreshes the fetch
 * state; nothing happens until setUrl is given a non-null value. The URL the remote had before is
 * kept as its original URL, and the stored UUID as its location, each only when it differs from
 * the new value. Afterwards the UUID read from the new URL is written to the fetch state, which is
 * invalidated when its URL changed.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.RemoteInfo;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class UuidUpdateOperation extends BaseEditor {
	private final Location connectionFactory;
	private RepositoryLocation url;

	public UuidUpdateOperation(GitSvnRepository context, Location connectionFactory) {
		super(context);
		this.connectionFactory = connectionFactory;
	}

	@Override
	protected void finishImpl(CommitOption option) {
		if (url == null) return;

		final RemoteConfig configCommit = context.getRemoteConfig();
		final RemoteInfo oldRemoteInfo = configCommit.getRemoteInfo(connectionFactory);

		final FetchState state = context.getFetchState(oldRemoteInfo);

		// Computed before the config is rewritten, and from the fetch state's URL rather than the
		// remote's.
		boolean fixed = !state.getUrl().equals(url);
		final String oldLocation = fetchLocation(state);

		RepositoryLocation oldUrl = oldRemoteInfo.getOriginalUrl();
		if (oldUrl == null) {
			oldUrl = oldRemoteInfo.getUrl();
		}
		final String oldUuid = fetchUuid(state);

		final RepositoryLocation newUrl = oldUrl.equals(url) ? null : oldUrl;
		// For example, stored and fetched UUIDs that are both u1 give null, while stored u1 with
		// fetched u2, or with a failed fetch, keeps u1.
		final String newLocation = oldUuid != null && oldUuid.equals(oldLocation) ? null : oldLocation;

		final RemoteInfo newRemoteInfo = new RemoteInfo(
				oldRemoteInfo.getName(),
				url,
				oldRemoteInfo.getFetchSpec(),
				newUrl,
				newLocation,
				oldRemoteInfo.getOptions()
		);
		configCommit.setRemoteInfo(newRemoteInfo);
		configCommit.save(context, context.getGitConfig(), context.getMetadata());

		if (oldUuid == null) {
			state.clearUuid();
		}
		else {
			state.setUuid(oldUuid);
		}
		if (fixed) {
			state.invalidate();
		}

		context.reopenRepository();
	}

	@Override
	protected void beginImpl() {
	}

	public void setUrl(RepositoryLocation url) {
		this.url = url;
	}

	public RepositoryLocation getCurrentUrl() {
		return context.getRemoteConfig().getRemoteInfo(connectionFactory).getUrl();
	}

	private String fetchUuid(FetchState state) {
		// The session is closed in finally, and any SVNException yields null.
		SVNRepository neg = state.openRepository(url, false);
		try {
			return neg.getRepositoryUUID(true);
		}
		catch (SVNException e) {
			return null;
		}
		finally {
			neg.closeSession();
		}
	}

	@Nullable
	private String fetchLocation(FetchState state) {
		try {
			return state.getStoredUuid();
		}
		catch (GitKitException2 e) {
			return null;
		}
	}
}
