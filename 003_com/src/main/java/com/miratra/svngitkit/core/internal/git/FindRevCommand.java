/*
 * Builds an svn "find-rev" command for a repository and appends the stored revision to the command
 * line through the addSvnOptions hook.
 */
package com.miratra.svngitkit.core.internal.git;

import java.io.File;

public class FindRevCommand extends SvnCommand
{
	private final String revision;

	public FindRevCommand( Git git, File repository, String revision )
	{
		super( git, repository, "find-rev" );
		this.revision = revision;
	}

	@Override
	protected CommandLine addSvnOptions( final CommandLine cl )
	{
		cl.add( revision );
		return cl;
	}

}
