/*
 * Rewrites the commits around a merge and hands them to a Dispatcher. The head commit is copied
 * with its parents replaced by the filtered ids and its message emptied. Each original parent is
 * copied with its single parent set to the filtered id at the same index. The list given to merge
 * holds the new head first, then the rewritten parents in input order. After the merge HEAD is
 * resolved again, and the id of its tree, not of the commit, is returned.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Dispatcher;
import com.miratra.svngitkit.core.fetch.Ref2;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class CommitRewriter
{
	@SneakyThrows
	public static CommitId createMergeCommit( GitSvnRepository repo, RevCommit headCommit, List<CommitId> filteredParentIds, List<CommitId> originalParentIds, Dispatcher find )
	{
		// Both lists are paired by index, so their sizes must match.
		Log.requireIntsEqual( filteredParentIds.size(), originalParentIds.size() );
		int parentCount = filteredParentIds.size();
		ObjectId[] replacementParents = new ObjectId[parentCount];
		List<CommitId> newParents = new ArrayList<>();

		for( int i = 0; i < replacementParents.length; ++i )
		{
			replacementParents[i] = filteredParentIds.get( i ).getObjectId();
		}

		CommitBuilder headCommitBuilder = CommitBuilders.toCommitBuilder( headCommit );
		headCommitBuilder.setParentIds( replacementParents );
		headCommitBuilder.setMessage( "" );
		CommitId newHead = repo.insertCommit( headCommitBuilder );
		newParents.add( newHead );

		for( int i = 0; i < replacementParents.length; ++i )
		{
			RevCommit original = repo.parseCommit( originalParentIds.get( i ) );
			CommitBuilder builder = CommitBuilders.toCommitBuilder( original );
			builder.setParentId( replacementParents[i] );
			CommitId newParent = repo.insertCommit( builder );
			newParents.add( newParent );
		}

		if( newParents.size() == 0 )
		{
			throw new GitKitException2( "Empty commits list" );
		}

		find.merge( repo, newParents );

		CommitId commitId = repo.findCommitId( Ref2.head );
		if( commitId == null )
		{
			throw new GitKitException2( "Cannot resolve merge: cannot resolve HEAD commit" );
		}
		headCommit = repo.parseCommit( commitId );

		return CommitId.ofNonZero( headCommit.getTree().getId() );
	}
}
