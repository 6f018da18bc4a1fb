/*
 * Collects RevCommit objects in the order they are added and renders them as a comma-separated
 * list of commit names, or "<no commits>" when the list is empty.
 */
package com.miratra.svngitkit.core.internal.push;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitList
{
	private final List commits;

	public CommitList()
	{
		this.commits = new ArrayList();
	}


	@Override
	public String toString()
	{
		if ( getCommits().size() == 0 )
		{
			return "<no commits>";
		}

		final StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < commits.size(); i++ )
		{
			// getName gives the commit's hex id, and no separator is appended after the final
			// element.
			sb.append( ((RevCommit)commits.get( i )).getName() );
			if ( i != commits.size() - 1 )
			{
				sb.append( ", " );
			}
		}
		return sb.toString();
	}


	public List getCommits()
	{
		return commits;
	}

	public void addCommit( RevCommit commit )
	{
		commits.add( commit );
	}
}
