/*
 * Lends one SVNRepository session, opened lazily from the SvnSession on first use, and moves it to
 * each requested URL before returning it. closeRepository ends the session only if it was ever
 * opened.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.internal.SvnSession;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

class RepositoryHolder
{
	private final SvnSession branchAccess;
	private SVNRepository repository;

	public RepositoryHolder(SvnSession branchAccess)
	{
		this.branchAccess = branchAccess;
	}

	public SVNRepository getRepository(RefSpec refSpec)
	{
		if(repository == null)
			repository = openRepository();

		setRepositoryLocation(repository, refSpec);
		return repository;
	}

	@SneakyThrows
	private static void setRepositoryLocation(SVNRepository svnRepository, RefSpec refSpec)
	{
		final SVNURL svnUrl = refSpec.getSvnUrl();
		try
		{
			// A failure to relocate is rethrown wrapped in GitKitException2, so callers always
			// receive the session already pointing at refSpec.
			svnRepository.setLocation(svnUrl, false);
		} catch (SVNException e)
		{
			throw GitKitException2.wrap(e);
		}
	}

	private SVNRepository openRepository()
	{
		return branchAccess.createRepository();
	}

	public void closeRepository()
	{
		if(repository != null)
			repository.closeSession();
	}
}
