/*
 * Plans and performs a push of a set of refs, one slice at a time and in dependency order. plan
 * builds a per-ref commit plan with a PlanStrategy and rejects plans where two refs share a
 * commit. It then cuts refs into slices and computes the dependencies between slices. It throws
 * when an outside ref holds a dependency root, and otherwise orders the slices into an optimized
 * PushSchedule. pushSlices pushes each slice through a RefUpdate and accumulates pushed ids and
 * commit rewrites in the planner's own state, which the getters expose.
 */
package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.exception.PushBlockedException;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.commit.RefUpdate;
import com.miratra.svngitkit.core.commit.RefWithSkip;
import com.miratra.svngitkit.core.commit.SyncListener;
import com.miratra.svngitkit.core.internal.BranchResolver;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class PushPlanner
{
	private final GitContext repository;

	private final Collection refs;
	/**
	 * Passed as the second argument to the plan strategy by plan; findBlockingRefs supplies its
	 * own map instead.
	 */
	private final Map refMapping;
	/**
	 * Switches planning to PushConflictResolver and turns on dependency calculation even when the
	 * caller does not request it.
	 */
	private boolean dependencyAware;
	/**
	 * Maps original commit ids to their latest rewritten ids and is updated by remapIds after each
	 * pushed slice.
	 */
	private final Map rewritten;
	/**
	 * Holds pushed ids, stored under the original id when the pushed commit is a known rewrite.
	 */
	private final Set pushedIds;

	public PushPlanner( GitContext repository, Collection refs )
	{
		this( repository, refs, Collections.emptyMap() );
	}

	public PushPlanner( GitContext repository, Collection refs, Map refMapping )
	{
		this.repository = repository;
		this.refs = refs;
		this.refMapping = refMapping;
		this.dependencyAware = false;
		this.rewritten = new HashMap();
		this.pushedIds = new HashSet();
	}

	public void setDependencyAware( boolean dependencyAware )
	{
		this.dependencyAware = dependencyAware;
	}

	@SneakyThrows
	public void pushSlices( PushSchedule pushSchedule, BranchResolver branchResolver, boolean stopOnError, SyncListener listener, Map errors )
	{
		List slices = pushSchedule.getSlices();
		Set refsWithErrors = new HashSet();

		for ( Object slice1 : slices )
		{
			RefWithSkip slice = (RefWithSkip)slice1;

			// With stopOnError the first SyncException escapes, so blocked slices need tracking
			// only when pushing continues after failures.
			if ( !stopOnError )
			{
				RefWithSkip blockingSlice = null;
				for ( Iterator it = pushSchedule.getDependencies( slice ).iterator(); it.hasNext(); )
				{
					RefWithSkip blockingRef = (RefWithSkip)it.next();
					if ( refsWithErrors.contains( blockingRef ) )
					{
						blockingSlice = blockingRef;
						break;
					}
				}

				if ( blockingSlice == null )
				{
					// A failed slice of the same ref also blocks this one when its skip count is
					// at least as large; for example, a failure of X at skip 3 blocks X at skip 1
					// but not X at skip 4.
					for ( Iterator it = refsWithErrors.iterator(); it.hasNext(); )
					{
						RefWithSkip otherSlice = (RefWithSkip)it.next();
						if ( otherSlice.getRef().equals( slice.getRef() ) && otherSlice.getSkipCount() >= slice.getSkipCount() )
						{
							blockingSlice = otherSlice;
							break;
						}
					}
				}

				if ( blockingSlice != null )
				{
					// The blocked slice is recorded as failed too, so slices that depend on it are
					// skipped in turn.
					refsWithErrors.add( slice );
					if ( errors != null )
					{
						// Errors are keyed by ref, so a later failure of another slice of the same
						// ref replaces the earlier entry.
						errors.put( slice.getRef(), new GitKitException2( "Pushing " + slice.getRef() + " depends on pushing " + blockingSlice.getRef() ) );
					}
					continue;
				}
			}

			try
			{
				pushSlice( slice, branchResolver, listener );
			}
			catch ( SyncException e )
			{
				if ( stopOnError )
				{
					// Rethrown unchanged; SneakyThrows lets the checked SyncException leave
					// without a throws clause.
					throw e;
				}
				refsWithErrors.add( slice );
				if ( errors != null )
				{
					errors.put( slice.getRef(), e );
				}
				Log.get().warn( "Failed to push " + slice.getRef() + " wiith skip=" + slice.getSkipCount() + "; continuing with other refs (if any)", e );
			}
		}
	}

	public void push( BranchResolver branchResolver, boolean stopOnError, boolean pushDependencies, SyncListener listener, Map errors )
	{
		PushSchedule pushSchedule = plan( pushDependencies );
		pushSlices( pushSchedule, branchResolver, stopOnError, listener, errors );
	}

	public Collection findBlockingRefs( Map branchSlicesPosition, boolean pushDependencies )
		throws GitKitException2
	{
		// Runs the same pipeline as plan, but with the caller's slice positions as the mapping and
		// no overlap check, and it returns the blocking refs instead of throwing.
		final PushPlan commitPlan = buildCommitPlan( refs, branchSlicesPosition );
		final PushSliceSet device = detectSlices( commitPlan, pushDependencies );
		PushDependencies dependencies = computeDependencies( device, commitPlan, pushDependencies );
		Collection roots = dependencies.getRoots();

		if ( roots.size() > 0 )
		{
			// Only refs outside the pushed set are searched, with an empty mapping, for the root
			// commits.
			final Collection supplementaryRefs = subtract( repository.getRefs(), refs );
			PushPlan completeCommitPlan = buildCommitPlan( supplementaryRefs, Collections.emptyMap() );
			return findAffectedRefs( completeCommitPlan, roots );
		}
		else
		{
			return Collections.emptySet();
		}
	}

	@SneakyThrows
	public PushSchedule plan( boolean pushDependencies )
	{
		PushPlan commitPlan = buildCommitPlan( refs, refMapping );
		// Runs before slicing, so a commit shared by two refs stops planning with GitKitException2
		// before any dependency work is done.
		checkNoOverlap( commitPlan );

		Log.get().debug("Pushable commits loaded");

		PushSliceSet pushSliceSet = detectSlices( commitPlan, pushDependencies );

		Log.get().debug("Push slices detected");

		PushDependencies pushDependencies1 = computeDependencies( pushSliceSet, commitPlan, pushDependencies );

		Log.get().debug("Push dependencies calculated");

		Collection roots = pushDependencies1.getRoots();
		if ( roots.size() > 0 )
		{
			Collection supplementaryRefs = subtract( repository.getRefs(), refs );
			PushPlan completeCommitPlan = buildCommitPlan( supplementaryRefs, Collections.emptyMap() );
			Collection affectedRefs = findAffectedRefs( completeCommitPlan, roots );
			if ( affectedRefs.size() > 0 )
			{
				// Every ref outside the pushed set whose planned commits include a root commit is
				// reported in the exception.
				throw new PushBlockedException( affectedRefs );
			}
		}

		DependencyGraph dependenciesGraph = DependencyGraph.create( pushSliceSet, commitPlan, pushDependencies1 );

		Log.get().debug("Push slices dependencies calculated");

		PushSchedule pushSchedule = PushSchedule.create( pushSliceSet, dependenciesGraph );

		Log.get().debug( "Push schedule created");

		// Only the collapsed schedule is returned; the unoptimized one is discarded.
		PushSchedule optimized = pushSchedule.optimize();
		Log.get().debug( "Push schedule optimized");

		return optimized;
	}

	private PushPlan buildCommitPlan( Collection refs, Map refMapping )
		throws GitKitException2
	{
		PlanStrategy strategy = createStrategy();
		return strategy.plan( refs, refMapping );
	}

	private PlanStrategy createStrategy()
	{
		return dependencyAware ? new PushConflictResolver( repository ) : new DefaultPlanStrategy( repository );
	}

	private void configureUpdate( RefUpdate update, RefWithSkip slice )
	{
		update.setRef( slice.getRef() );
		update.setSkipCount( slice.getSkipCount() );
	}

	private RefUpdate createUpdate( RefWithSkip slice, BranchResolver branchResolver )
	{
		RefUpdate update = branchResolver.createRefUpdate( slice.getRef() );
		configureUpdate( update, slice );
		return update;
	}

	private void pushSlice( RefWithSkip slice, BranchResolver branchResolver, SyncListener listener )
		throws SyncException
	{
		final RefUpdate update = createUpdate( slice, branchResolver );
		update.push( listener );
		recordPushed( pushedIds, update.getPushedIds() );
		// recordPushed runs first, so it matches only against rewrites from earlier slices; this
		// update's rewrites are merged afterwards.
		remapIds( rewritten, update.getRewritten() );
	}

	private void recordPushed( Set pushedIds, Set pushedCommits )
	{
		for ( Object item : pushedCommits )
		{
			CommitId pushedCommit = (CommitId)item;
			boolean found = false;
			// A pushed id equal to a known rewritten value is recorded under its original key
			// instead.
			for ( Iterator it = rewritten.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry pair = (Map.Entry)it.next();
				CommitId rewrittenCommit = (CommitId)pair.getValue();
				if ( rewrittenCommit.equals( pushedCommit ) )
				{
					pushedIds.add( pair.getKey() );
					found = true;
					break;
				}
			}
			if ( !found )
			{
				pushedIds.add( pushedCommit );
			}
		}
	}

	private void remapIds( Map dst, Map src )
	{
		// New keys are computed against dst's values before those values change. For example, dst
		// {c1→c2} and src {c2→c3, c4→c5} give keys {c4}; then c1 is remapped to c3, and c4→c5 is
		// added.
		Set keys = new HashSet();
		keys.addAll( src.keySet() );
		keys.removeAll( dst.values() );

		for ( Iterator it = dst.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry pair = (Map.Entry)it.next();
			// Chains rewrites, so an entry whose value was rewritten again now points at the
			// newest id.
			Object newValue = src.get( pair.getValue() );
			if ( newValue != null )
			{
				pair.setValue( newValue );
			}
		}

		for ( Iterator it = keys.iterator(); it.hasNext(); )
		{
			Object key = it.next();
			dst.put( key, src.get( key ) );
		}
	}

	private PushDependencies computeDependencies( PushSliceSet pushSliceSet, PushPlan commitPlan, boolean pushDependencies )
	{
		PushDependencies depCalculator;
		// Falls back to EMPTY, with no roots and no dependencies, unless dependencies are
		// requested or the planner is dependency aware.
		if ( pushDependencies || ( dependencyAware ) )
		{
			depCalculator = PushDependencies.calculate( repository, pushSliceSet, commitPlan );
		}
		else
		{
			depCalculator = PushDependencies.EMPTY;
		}
		return depCalculator;
	}

	private void checkNoOverlap( PushPlan commitPlan )
		throws GitKitException2
	{
		Set refSpecs = commitPlan.getRefs();
		for ( Object refSpec1 : refSpecs )
		{
			RefSpec2 refSpec = (RefSpec2)refSpec1;
			// Each ref is compared with every other ref, so each pair is checked in both
			// directions, and the first shared commit found throws.
			checkIntersections( refSpec, commitPlan.getCommits( refSpec ), excludeRef( refSpecs, refSpec ), commitPlan );
		}
	}

	private void checkIntersections( RefSpec2 refToCheck, List commits, Collection otherRefs, PushPlan commitPlan )
		throws GitKitException2
	{
		for ( Iterator it = otherRefs.iterator(); it.hasNext(); )
		{
			RefSpec2 refSpec2 = (RefSpec2)it.next();
			List commitsToMatch = commitPlan.getCommits( refSpec2 );

			for ( Iterator pi = commits.iterator(); pi.hasNext(); )
			{
				CommitNode commitNode = (CommitNode)pi.next();
				// contains relies on CommitNode equality by id, so separately created nodes for
				// the same commit still count as shared.
				if ( commitsToMatch.contains( commitNode ) )
				{
					throw new GitKitException2( "Cannot push a " + refToCheck + " and " + refSpec2 + " at the same time: " +
						"their commits intersect (e.g. " + commitNode.getCommitId() + ")" );
				}
			}
		}
	}

	private Collection excludeRef( Collection collection, RefSpec2 refSpec )
	{
		Set result = new HashSet();
		result.addAll( collection );
		result.remove( refSpec );
		return result;
	}

	private PushSliceSet detectSlices( PushPlan commitPlan, boolean pushDependencies )
	{

		final PushSliceSet pushSliceSet = new PushSliceSet();
		for ( RefSpec2 refSpec : (Set<RefSpec2>)commitPlan.getRefs() )
		{
			if ( pushDependencies )
			{
				// With dependency tracking a ref is cut into several slices at merge boundaries;
				// otherwise it forms one slice starting at its plan skip count.
				int[] starts = findSliceStarts( refSpec, commitPlan );
				for ( int slice : starts )
				{
					pushSliceSet.add( new RefWithSkip( refSpec, slice ));
				}
			}
			else
			{
				int skipCount = commitPlan.getSkipCount( refSpec );
				pushSliceSet.add( new RefWithSkip( refSpec, skipCount ) );
			}
		}
		return pushSliceSet;
	}

	private int[] findSliceStarts( RefSpec2 ref, PushPlan commitPlan )
	{
		ArrayList result = new ArrayList();

		final List commits = commitPlan.getCommits( ref );

		int skipCount = commitPlan.getSkipCount( ref );

		int nodeIndex = 0;
		int sliceStart = 0; // revindex 0 is always a slice

		for ( CommitNode commitNode : (List<CommitNode>)commits )
		{
			// add commit to slices
			if ( nodeIndex == sliceStart )
			{
				// Starts are shifted by the plan's skip count; for example, commits [A, M, B, C]
				// with M a merge and skip 2 give starts [2, 4].
				result.add( Integer.valueOf( nodeIndex + skipCount ) );
			}

			// detect slices: a merges starts a new slice - for first parent
			if ( commitNode.getParentCount() > 1 )
			{
				// The commit after a merge begins the next slice. A merge at the last index opens
				// no further slice, and an empty commit list yields no slices at all for the ref.
				sliceStart = nodeIndex + 1;
			}
			nodeIndex++;
		}

		return toIntArray( result );
	}

	private int[] toIntArray( ArrayList result )
	{
		int[] values = new int[result.size()];
		for ( int i = 0; i < result.size(); i++ )
		{
			values[i] = ( (Integer)result.get( i ) ).intValue();
		}
		return values;
	}

	private Collection findAffectedRefs( PushPlan commitPlan, Collection dependentSliceStarts )
	{
		Set affectedRefs = new HashSet();
		for ( RefSpec2 refSpec : (Set<RefSpec2>)commitPlan.getRefs() )
		{
			for ( Iterator it = commitPlan.getCommits( refSpec ).iterator(); it.hasNext(); )
			{
				CommitNode commitNode = (CommitNode)it.next();
				for ( Iterator iterator = dependentSliceStarts.iterator(); iterator.hasNext(); )
				{
					CommitNode dependencyNode = (CommitNode)iterator.next();
					if ( commitNode.equals( dependencyNode ) )
					{
						// Reported with skip count 0 wherever the root commit sits in the ref's
						// list.
						affectedRefs.add( new RefWithSkip( refSpec, 0 ) );
					}
				}
			}
		}
		return affectedRefs;
	}

	private Collection subtract( Collection refs, Collection remove )
	{
		Set set = new HashSet();
		set.addAll( refs );
		set.removeAll( remove );
		return set;
	}

	/**
	 * Both getters return the live fields, so later pushes keep changing what callers hold.
	 */
	public Map getRewritten()
	{
		return rewritten;
	}

	public Set getPushedIds()
	{
		return pushedIds;
	}
}
