/*
 * Collects, for each push slice, the commits that slice depends on. These are the non-first
 * parents of its merge commits, traced back until a commit is planned or already on the remote,
 * plus the first parent of the slice's last commit. The slice's own ref commits are removed from
 * that set. The union over all slices, minus every commit in the plan, becomes the roots. The
 * visitedNodes set is shared across all slices, so a commit once found absent from the plan is not
 * searched for again.
 */
package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.commit.RefWithSkip;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class PushDependencies
{
	/**
	 * Backed by immutable empty collections and used when dependency tracking is off, so it
	 * reports no roots and no dependencies.
	 */
	public static final PushDependencies EMPTY = new PushDependencies( Collections.emptyMap(), Collections.emptySet() );

	private final Map dependencies;
	private final Set roots;

	public static PushDependencies calculate( GitContext repository, PushSliceSet pushSliceSet, PushPlan commitPlan )
	{
		Map dependencies = new HashMap();
		Set visitedNodes = new HashSet();
		Set roots = new HashSet();

		for ( RefWithSkip branch : (Collection<RefWithSkip>)pushSliceSet.getSlices() )
		{
			Log.get().debug("Calculating dependencies for " + branch);

			Set deps = findSliceDependencies( repository, branch, pushSliceSet, commitPlan, visitedNodes );
			// The whole commit list of the slice's ref is removed, not just the slice's range, so
			// a dependency on another part of the same ref is dropped here.
			deps = removeSliceCommits( branch, deps, commitPlan );
			dependencies.put( branch, deps );
			roots = unionInto( roots, deps );
		}

		// Leaves only commits that no ref in the plan will push.
		roots = removePushed( roots, commitPlan );
		return new PushDependencies( dependencies, roots );
	}


	public PushDependencies( Map dependencies, Set roots )
	{
		this.dependencies = dependencies;
		this.roots = roots;
	}

	public Collection getRoots()
	{
		return Collections.unmodifiableCollection( roots );
	}

	public Collection getDependencies( RefWithSkip slice )
	{
		Set deps = (Set)dependencies.get( slice );
		if ( deps == null )
		{
			// A slice never passed to calculate yields an empty set instead of null.
			return Collections.emptySet();
		}
		return Collections.unmodifiableCollection( deps );
	}

	private static Set removePushed( Set roots, PushPlan commitPlan )
	{
		for ( RefSpec2 refSpec : (Set<RefSpec2>)commitPlan.getRefs() )
		{
			for ( CommitNode commitNode : (List<CommitNode>)commitPlan.getCommits( refSpec ) )
			{
				roots.remove( commitNode );
			}
		}
		return roots;
	}

	private static Set unionInto( Set roots, Set commits )
	{
		for ( CommitNode commit : (Set<CommitNode>)commits )
		{
			roots.add( commit );
		}
		return roots;
	}

	private static Set removeSliceCommits( RefWithSkip slice, Set dependencies, PushPlan commitPlan )
	{
		List commits = commitPlan.getCommits( slice.getRef() );
		for ( CommitNode commit : (List<CommitNode>)commits )
		{
			dependencies.remove( commit );
		}
		return dependencies;
	}

	private static Set addFirstParent( Set dependencies, List master, int nodeIndex )
	{
		CommitNode node = (CommitNode)master.get( nodeIndex );
		if ( node.getParentCount() > 0 )
		{
			dependencies.add( node.getParent( 0 ) );
		}
		return dependencies;
	}

	private static Set addMergeAncestors( Set dependencies, GitContext repository, CommitNode node, PushPlan commitPlan, Set visitedNodes )
	{
		// don't add first parent
		List ancestors = node.getParents();
		// Only merge commits reach this point; index 0 is skipped because the first parent is
		// handled by addFirstParent.
		Log.assertTrue( ancestors.size() > 1 );

		Stack stack = new Stack();
		for( int i=1; i<ancestors.size(); i++ ){
			stack.push(ancestors.get(i));
		}

		while ( stack.size() > 0 )
		{
			CommitNode ancestor = (CommitNode)stack.pop();
			if ( !dependencies.contains( ancestor ) )
			{
				boolean addNode = false;

				// A commit that another planned ref pushes is added but not descended into. An
				// unplanned commit not yet on the remote is added and its parents are traced. A
				// commit already on the remote is neither added nor traced, which ends the walk on
				// that path.
				if ( !isPushedElsewhere( commitPlan, ancestor, visitedNodes ) )
				{
					if ( !isAlreadyOnRemote( repository, ancestor ) )
					{
						addNode = true;
						for ( Object item : ancestor.getParents() )
						{
							stack.push( item );
						}
					}
				}
				else
				{
					addNode = true;
				}

				if ( addNode )
				{
					dependencies.add( ancestor );
				}
			}
		}
		return dependencies;
	}

	private static boolean isPushedElsewhere( PushPlan commitPlan, CommitNode ancestor, Set visitedNodes )
	{
		if ( visitedNodes.contains( ancestor ) )
		{
			// The node was seen earlier and found not to be planned, so the plan scan is skipped
			// and the answer is false again. Nodes found in the plan are never recorded here, so
			// they are rechecked each time.
			return false;
		}

		for ( RefSpec2 refSpec : (Set<RefSpec2>)commitPlan.getRefs() )
		{
			if ( commitPlan.getCommits( refSpec ).contains( ancestor ) )
			{
				return true;
			}
		}
		visitedNodes.add( ancestor );
		return false;
	}

	private static boolean isAlreadyOnRemote( GitContext repository, CommitNode ancestor )
	{
		return repository.getRemoteCommits().lookup( ancestor.getCommitId() ) != null;
	}

	private static boolean isMergeCommit( CommitNode node )
	{
		return node.getParentCount() > 1;
	}

	private static Set findSliceDependencies( GitContext core, RefWithSkip slice, PushSliceSet pushSliceSet, PushPlan commitPlan, Set visitedNodes )
	{
		Set dependencies = new HashSet();
		List commits = commitPlan.getCommits( slice.getRef() );

		RefWithSkip nextSlice = pushSliceSet.getNextSlice( slice );
		int skipCount = commitPlan.getSkipCount( slice.getRef() );

		// find the start of the next slice
		// don't go beyond that
		int until;
		if ( nextSlice == null )
		{
			until = commits.size();
		}
		else
		{
			// Subtracting the plan's skip count turns slice skip counts into indices of the commit
			// list; for example, plan skip 2, slice skip 2 and next slice skip 5 give from 0 and
			// until 3.
			until = nextSlice.getSkipCount() - skipCount;
		}

		if ( commits.size() > 0)
		{
			int from = slice.getSkipCount() - skipCount;
			for ( int nodeIndex = from; nodeIndex < until; nodeIndex++ )
			{
				CommitNode node = (CommitNode)commits.get( nodeIndex );
				// does the future branch have any other branch merged in?
				if ( isMergeCommit( node ) )
				{
					// need to dependency-track merge commits
					dependencies = addMergeAncestors( dependencies, core, node, commitPlan, visitedNodes );
				}
			}

			// Adds the first parent of the commit at until - 1, the last index in this slice's
			// range; in the example above that is the parent of index 2.
			dependencies = addFirstParent( dependencies, commits, until - 1 );
		} // add none, as there are no commits

		return dependencies;
	}

}
