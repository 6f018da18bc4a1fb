/*
 * Represents a commit in the push graph, identified only by its CommitId. Its parent list is
 * filled either eagerly from a RevCommit or lazily through the owning CommitGraph on first access.
 * Equality and hashing use the id alone, so nodes built separately for the same commit match in
 * sets, maps and list lookups.
 */
package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.commit.CommitId;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitNode
{
	private final CommitId commitId;
	private List parents;
	private CommitGraph graph;

	CommitNode( CommitGraph graph, CommitId commitId )
	{
		this.graph = graph;
		this.commitId = commitId;
		this.parents = null;
	}

	CommitNode( CommitGraph graph, RevCommit revCommit )
	{
		this.graph = graph;
		this.commitId = CommitId.fromObjectId(revCommit.copy());
		// graph is assigned above first because collectParents hands it to each parent node; those
		// parents are new nodes, not cache lookups, and they load their own parents lazily.
		this.parents = collectParents(revCommit);
	}

	@Override
	public boolean equals( final Object o )
	{
		if ( this == o )
		{
			return true;
		}
		if ( o == null || getClass() != o.getClass() )
		{
			return false;
		}

		final CommitNode that = (CommitNode)o;

		//noinspection RedundantIfStatement
		if ( commitId != null ? !commitId.equals( that.commitId ) : that.commitId != null )
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		return commitId != null ? commitId.hashCode() : 0;
	}

	@Override
	public String toString()
	{
		return commitId.toString();
	}

	public CommitId getCommitId()
	{
		return commitId;
	}

	public List getParents()
	{
		// null marks parents as not yet loaded; an empty list from a root commit is kept and never
		// reloaded.
		if(parents == null){
			parents = loadParents();
		}
		return parents;
	}

	public int getParentCount()
	{
		return getParents().size();
	}

	public CommitNode getParent( int index )
	{
		// An index past the last parent gives null instead of an exception; for example,
		// getParent(1) on a single-parent commit returns null.
		if(index >= getParentCount()){
			return null;
		}
		return (CommitNode)getParents().get( index );
	}

	public List collectParents(RevCommit revCommit){
		List parents = new ArrayList( revCommit.getParentCount() );
		if(revCommit.getParentCount() > 0){
			for(RevCommit parent : revCommit.getParents()){
				CommitNode parentNode = new CommitNode( graph, CommitId.valueOf(parent.copy()) );
				parents.add(parentNode);
			}
		}
		return parents;
	}

	public boolean isMerge(){
		return getParentCount() > 1;
	}

	private List loadParents()
	{
		return graph.getParentNodes( getCommitId() );
	}

}
