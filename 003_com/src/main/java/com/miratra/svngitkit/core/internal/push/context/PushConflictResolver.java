/*
 * Wraps DefaultPlanStrategy and strips commits that several refs in its plan would push. Refs are
 * moved one at a time into a result plan. Each new ref's commits past its skip count are compared
 * with those of every ref already added; the losing side's entry is set to null, and nulls are
 * removed before the ref is added.
 */
package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.internal.GitContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushConflictResolver implements PlanStrategy
{

	private final DefaultPlanStrategy planner;

	public PushConflictResolver( GitContext repository )
	{
		planner = new DefaultPlanStrategy( repository );
	}

	@Override
	public PushPlan plan( Collection pushables, Map pushed )
		throws GitKitException2
	{
		return resolve( planner.plan( pushables, pushed ) );

	}

	private PushPlan resolve( final PushPlan initialPlan )
	{
		final PushPlan resultPlan = new PushPlan();
		for ( RefSpec2 ref : (Set<RefSpec2>)initialPlan.getRefs() )
		{
			final List commits = initialPlan.getEditableCommits( ref );
			final int skipCount = initialPlan.getSkipCount( ref );

			for ( RefSpec2 resultRef : (Set<RefSpec2>)resultPlan.getRefs() )
			{
				List resultCommits = resultPlan.getEditableCommits( resultRef );
				resolveConflict( ref, skipCount, commits, resultRef, resultPlan.getSkipCount( resultRef ), resultCommits );
				removeNulls( resultCommits );
			}
			removeNulls( commits );

			resultPlan.add( ref, commits, skipCount );
		}
		return resultPlan;
	}

	private void resolveConflict( RefSpec2 refSpec, int skipCount, List commits, RefSpec2 resultRef, int resultSkipCount, List resultCommits )
	{
		// Chosen from the first duplicate found between this pair of refs, then reused for every
		// later duplicate between the same two lists.
		Boolean preferFirst = null;
		// branches should not be in conflict, so strategy to resolve is to remove the commits
		// that are duplicated in all conflicting branches and to keep one of them - preferring
		// the master.
		for ( int i = skipCount; i < commits.size(); i++ )
		{

			for ( int resultIterator = resultSkipCount; resultIterator < resultCommits.size(); resultIterator++ )
			{
				// Entries already nulled out count as different, so a removed commit is not
				// matched again.
				if ( differs( commits, resultCommits, i, resultIterator ) )
				{
					continue;
				}

				// commits conflict, remove one of the refs
				if ( preferFirst == null )
				{
					preferFirst = preferFirst( refSpec, resultRef, i, resultIterator );
				}
				if ( preferFirst )
				{
					markRemoved( resultCommits, resultIterator );
				}
				else
				{
					markRemoved( commits, i );
				}
				// Only the first matching entry in the result list is handled for each commit of
				// the new ref.
				break; // No need to search through all resultCommits
			}
		}
	}

	private boolean differs( List commits, List resultCommits, int i, int resultIterator )
	{
		return commits.get( i ) == null ||
			resultCommits.get( resultIterator ) == null ||
			!((CommitNode)commits.get( i )).equals( resultCommits.get( resultIterator ) );
	}

	private void removeNulls( List commits )
	{
		for ( Iterator it = commits.iterator(); it.hasNext(); )
		{
			if ( it.next() == null )
			{
				it.remove();
			}
		}
	}

	private void markRemoved( List commits, int resultIterator )
	{
		commits.set( resultIterator, null );
	}

	private boolean preferFirst( RefSpec2 refSpec, RefSpec2 resultRef, int i, int resultIterator )
	{
		// priority: master > other tip > second commit > ... > first.
		int priority = priority( refSpec, i );
		int otherPriority = priority( resultRef, resultIterator );
		if (priority == otherPriority) {
			// When priorities are equal, name order decides: the ref whose name sorts first keeps
			// the commit.
			return refSpec.getName().compareTo( resultRef.getName() ) < 0;
		}
		return priority > otherPriority;
	}

	private int priority( RefSpec2 refSpec, int i )
	{
		// Tags get -1, master gets Integer.MAX_VALUE and other branches get their commit index, so
		// master beats any branch. For example, feature at index 3 against other at index 5 gives
		// preferFirst false, and the commit is removed from feature.
		return refSpec.isTag() ? -1 : RefSpec2.MASTER.equals( refSpec ) ? Integer.MAX_VALUE : i;
	}
}
