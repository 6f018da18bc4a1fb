/*
 * Lazily opens one SVN session from the fetch state and repoints it at each requested location.
 * close() ends the session only if one was created.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.internal.FetchState;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

class RepositoryHolder {

	private final FetchState fetchState;
	private SVNRepository repository;

	public RepositoryHolder(@NotNull FetchState fetchState) {
		this.fetchState = fetchState;
	}

	@NotNull
	public SVNRepository getRepository(@NotNull RepositoryLocation location) {
		// The session is created on the first call; later calls reuse it.
		if (repository == null) {
			repository = createRepository();
		}

		setLocation(repository, location);
		return repository;
	}

	@SneakyThrows
	private static void setLocation(@NotNull SVNRepository repository,
			@NotNull RepositoryLocation location) {
		try {
			// Repoints the existing session; the false flag asks for no forced reconnect.
			repository.setLocation(location.getSvnUrl(), false);
		} catch (SVNException e) {
			// Wrapped into the library's exception and thrown unchecked through SneakyThrows.
			throw GitKitException2.wrap(e);
		}
	}

	@NotNull
	private SVNRepository createRepository() {
		return fetchState.createRepository();
	}

	public void close() {
		if (repository != null) {
			repository.closeSession();
		}
	}
}
