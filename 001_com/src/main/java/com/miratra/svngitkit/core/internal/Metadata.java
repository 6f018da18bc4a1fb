/*
 * Records an SVN location, made of a repository root URL without a user, a revision and a path. It
 * answers OperationOptions lookups by comparing that root URL with each remote's URL.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class Metadata implements OperationOptions
{
	private RepositoryLocation rootUrl;
	private long revision;
	private String path;

	public Metadata( @NotNull RepositoryLocation rootUrl, long revision, @NotNull String path )
	{
		// Dropping the user keeps URL comparisons with remotes independent of the user name.
		this.rootUrl = rootUrl.withoutUser();
		this.revision = revision;
		this.path = path;
	}

	@Override
	@Nullable
	public RemoteInfo findLatest( @NotNull Collection<RemoteInfo> remotes )
	{
		// The first matching remote in iteration order wins, so order matters when remote URLs
		// nest.
		for( RemoteInfo remote : remotes )
		{
			if( PathUtils.isWithinPath( remote.getUrl(), rootUrl ) )
			{
				return remote;
			}
		}

		return null;
	}

	@Override
	@NotNull
	public RepositoryLocation getTree( @NotNull RemoteInfo remote )
	{
		return getRootUrl();
	}

	@Override
	@Nullable
	public BranchBinding getAuthor( @NotNull RemoteInfo remote )
	{
		String remoteRepoPath = remote.getUrl().getPath();
		String rootUrlPath = getRootUrl().getPath();

		// Both paths are compared without a leading slash, so SVNPathUtil.isAncestor sees the same
		// form for each; a remote path that is not an ancestor of the root gives null.
		if( remoteRepoPath.startsWith( "/" ) )
		{
			remoteRepoPath = PathUtils.stripLeadingSlash( remoteRepoPath );
		}

		if( rootUrlPath.startsWith( "/" ) )
		{
			rootUrlPath = PathUtils.stripLeadingSlash( rootUrlPath );
		}

		if( !SVNPathUtil.isAncestor( remoteRepoPath, rootUrlPath ) )
		{
			return null;
		}

		String relativePath = PathUtils.relativize( remoteRepoPath, rootUrlPath );
		return remote.getBranchInfo().findRefSpecForRef( relativePath );
	}

	@NotNull
	public RepositoryLocation getRootUrl()
	{
		return rootUrl;
	}

	@Override
	public long getRevision()
	{
		return revision;
	}

	public void setRevision( long revision )
	{
		this.revision = revision;
	}

	@NotNull
	public String getPath()
	{
		return path;
	}
}
