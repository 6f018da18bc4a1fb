package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.commit.RefWithSkip;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which slices each slice has to wait for: the slices of other refs that hold the commits it
 * depends on.
 */
public class DependencyGraph {

	/**
	 * Every slice gets an entry, an empty one when it depends on nothing.
	 */
	public static DependencyGraph create(PushSliceSet slices, PushPlan plan, PushDependencies dependencies) {
		final Map result = new HashMap();
		for (final Iterator it = slices.getSlices().iterator(); it.hasNext();) {
			final RefWithSkip slice = (RefWithSkip) it.next();
			result.put(slice, collectDependencies(slice, slices, plan, dependencies));
		}
		return new DependencyGraph(result);
	}

	private final Map dependencies;

	private DependencyGraph(Map dependencies) {
		this.dependencies = dependencies;
	}

	private static Set collectDependencies(RefWithSkip slice, PushSliceSet slices, PushPlan plan, PushDependencies dependencies) {
		final Set result = new HashSet();
		for (final Iterator it = dependencies.getDependencies(slice).iterator(); it.hasNext();) {
			final RefWithSkip dependency = findSlice((CommitNode) it.next(), slice.getRef(), slices, plan);
			if (dependency != null) {
				result.add(dependency);
			}
		}
		return result;
	}

	/**
	 * The slice of another ref whose commits hold the commit; the first ref found wins.
	 */
	private static RefWithSkip findSlice(CommitNode commit, RefSpec2 ownRef, PushSliceSet slices, PushPlan plan) {
		final Set otherRefs = new HashSet(plan.getRefs());
		otherRefs.remove(ownRef);
		for (final Iterator it = otherRefs.iterator(); it.hasNext();) {
			final RefSpec2 ref = (RefSpec2) it.next();
			final List commits = plan.getCommits(ref);
			for (int i = 0; i < commits.size(); i++) {
				if (commits.get(i).equals(commit)) {
					// The list starts after the skipped commits.
					return slices.findSlice(ref, plan.getSkipCount(ref) + i);
				}
			}
		}
		return null;
	}

	public Collection getDependencies(RefWithSkip slice) {
		final Set result = (Set) dependencies.get(slice);
		if (result == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableCollection(result);
	}
}
