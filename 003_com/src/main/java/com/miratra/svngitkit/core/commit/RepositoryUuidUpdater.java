/*
 * Points an svn-backed prefix at a new remote URL and keeps its stored config and live session in
 * step. perform does nothing until setRemote has given a URL. It then writes a new
 * RepositoryConfig for the prefix with the new URL and saves the store. Finally it either sets the
 * session's UUID or disconnects the session.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.RemoteRegistry;

import com.miratra.svngitkit.core.internal.RepositoryConfig;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.SvnSession;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class RepositoryUuidUpdater extends AbstractSvnOperation {
	private final NamePrefix target;
	private RefSpec remote;
	public RepositoryUuidUpdater(GitContext session, NamePrefix prefix) {
		super(session);
		target = prefix;
	}
	@Override
	protected void perform(SyncListener listener) {
		if (remote == null) {
			return;
		}
		final RemoteRegistry modules = context.getSubmoduleStore();
		final RepositoryConfig record = modules.getSubmodule(target);
		final SvnSession session = context.getSession(record);
		// This is computed before anything changes, so that at the end the session is refreshed
		// only when its URL actually differs.
		final boolean refChanged = !session.getUrl().equals(remote);
		final String oldUrl = fetchUrl(session);
		final RefSpec oldRemote = record.getRootUrl();
		final String newUuid = fetchUuid(session);
		// The old root URL is kept only when it differs from the new remote. The value from
		// resolveUuid is kept only when it does not equal the UUID fetched from the new remote;
		// otherwise each is stored as null.
		final RefSpec writeRemote = oldRemote.equals(remote) ? null : oldRemote;
		final String writeUrl = newUuid != null && newUuid.equals(oldUrl) ? null : oldUrl;
		final RepositoryConfig updatedRecord = new RepositoryConfig(record.getName(), remote, record.getBranchSpec(), writeRemote, writeUrl, record.isHidden());
		modules.update(updatedRecord);
		modules.save(context, context.getConfig(), context.getRefStore());
		// When the UUID could not be fetched, the session is disconnected instead of given a UUID.
		if (newUuid == null) {
			session.disconnect();
		} else {
			session.setUuid(newUuid);
		}
		if (refChanged) {
			session.refresh();
		}
		context.unlock();
	}
	@Override
	protected void beforePerform() {

	}
	public void setRemote(RefSpec url) {
		remote = url;
	}
	/**
	 * Reads the URL stored in the config, not the value passed to setRemote.
	 */
	public RefSpec getRemote() {
		return context.getSubmoduleStore().getSubmodule(target).getUrl();
	}
	/**
	 * Any SVNException yields null, and the repository session is closed in every case.
	 */
	private String fetchUuid(SvnSession session) {
		final SVNRepository repository = session.getRepository(remote, false);
		try {
			return repository.getRepositoryUUID(true);
		} catch (SVNException e) {
			return null;
		} finally {
			repository.closeSession();
		}
	}
	private String fetchUrl(SvnSession session) {
		try {
			return session.resolveUuid(false);
		} catch (GitKitException2 e) {
			return null;
		}
	}
}
