/*
 * Orders push slices so each one comes after the slices it depends on in a DependencyGraph, then
 * collapses runs of slices of the same ref. orderSlices does a stack-based depth-first walk from
 * each slice: it pushes dependencies that are not yet placed and emits a slice once all of its
 * dependencies are placed.
 */
package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.commit.RefWithSkip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class PushSchedule
{
	private final List slices;
	private final DependencyGraph dependencyGraph;

	public static PushSchedule create( PushSliceSet pushSliceSet, DependencyGraph dependenciesGraph )
	{
		List slices = orderSlices( pushSliceSet.getSlices(), dependenciesGraph );
		return new PushSchedule( slices, dependenciesGraph );
	}

	public PushSchedule( List slices, DependencyGraph dependenciesGraph )
	{
		this.slices = slices;
		this.dependencyGraph = dependenciesGraph;
	}

	public List getSlices()
	{
		return slices;
	}

	public PushSchedule optimize()
	{
		// keep only the last of consecutive slices of the same ref
		List optimized = collapseSameRef( getSlices() );
		return new PushSchedule( optimized, this.dependencyGraph );
	}

	public Collection getDependencies( RefWithSkip slice )
	{
		return dependencyGraph.getDependencies( slice );
	}


	private static List orderSlices( Collection slices, DependencyGraph dependencies )
	{
		List orderedSlices = new ArrayList();

		Stack q = new Stack();

		for ( Object slice1 : slices )
		{
			RefWithSkip slice = (RefWithSkip)slice1;

			q.push( slice );
			while ( q.size() > 0 )
			{
				RefWithSkip sliceToAdd = (RefWithSkip)q.peek();
				boolean hasMoreDependencies = false;
				for ( Object o : dependencies.getDependencies( sliceToAdd ) )
				{
					RefWithSkip dependency = (RefWithSkip)o;
					if ( !containsSlice( orderedSlices, dependency ) )
					{
						hasMoreDependencies = true;
						q.push( dependency );
					}
				}

				if ( !hasMoreDependencies )
				{
					// A slice already covered, for example one reached earlier as another slice's
					// dependency, is not added twice.
					if ( !containsSlice( orderedSlices, sliceToAdd ) )
					{
						orderedSlices.add( sliceToAdd );
					}
					q.pop();
				}
			}
		}
		return orderedSlices;
	}

	private static boolean containsSlice( List haystack, RefWithSkip needle )
	{
		for ( Iterator it = haystack.iterator(); it.hasNext(); )
		{
			RefWithSkip refWithSkip = (RefWithSkip)it.next();
			// A slice counts as placed when the same ref appears with an equal or smaller skip
			// count; for example, once X at skip 2 is ordered, X at skip 5 is treated as present.
			if ( refWithSkip.getRef().equals( needle.getRef() ) && refWithSkip.getSkipCount() <= needle.getSkipCount() )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the last slice of each run of consecutive slices with the same ref; for example, [A@0,
	 * A@3, B@0, A@5] becomes [A@3, B@0, A@5].
	 */
	private static List collapseSameRef( List slices )
	{
		RefWithSkip last = null;
		List collapsed = new ArrayList();
		for ( Iterator it = slices.iterator(); it.hasNext(); )
		{
			RefWithSkip refWithSkip = (RefWithSkip)it.next();
			if ( last != null )
			{
				if ( !last.getRef().equals( refWithSkip.getRef() ) )
				{
					collapsed.add( last );
				}
			}
			last = refWithSkip;
		}
		if ( last != null )
		{
			// No different ref follows the final run to flush it, so it is added after the loop;
			// an empty input gives an empty list.
			collapsed.add( last );
		}
		return collapsed;
	}

}
