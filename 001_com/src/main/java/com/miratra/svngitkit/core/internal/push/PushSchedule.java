/*
 * Holds the ordered list of slices to push, along with a CommitGraph2 that gives each slice's
 * prerequisite slices. create orders the slices depth-first so that prerequisites come before the
 * slices that need them. optimize then collapses each run of consecutive slices of the same ref to
 * the last slice of that run.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.fetch.RefSkip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

public class PushSchedule {
	private final List<RefSkip> slices;
	private final CommitGraph2 dependencies;

	@NotNull
	public static PushSchedule create(@NotNull RevisionStore slices, @NotNull CommitGraph2 dependencies) {
		List<RefSkip> schedule = order(slices.getRevisions(), dependencies);
		return new PushSchedule(schedule, dependencies);
	}

	public PushSchedule(@NotNull List<RefSkip> slices, CommitGraph2 dependencies) {
		this.slices = slices;
		this.dependencies = dependencies;
	}

	public List<RefSkip> getSlices() {
		return slices;
	}

	@NotNull
	public PushSchedule optimize() {
		final List<RefSkip> schedule = collapse(getSlices());
		return new PushSchedule(schedule, dependencies);
	}

	public Collection<RefSkip> getDependencies(RefSkip slice) {
		return dependencies.getParents(slice);
	}

	@NotNull
	private static List<RefSkip> order(@NotNull Collection<RefSkip> allSlices, @NotNull CommitGraph2 graph) {
		final List<RefSkip> solution = new ArrayList<>();

		final Stack<RefSkip> stack = new Stack<>();
		for (RefSkip push : allSlices) {
			stack.push(push);
			while (stack.size() > 0) {
				RefSkip node = stack.peek();
				boolean hasChildren = false;
				for (RefSkip neighbor : graph.getParents(node)) {
					if (!containsAtOrBefore(solution, neighbor)) {
						hasChildren = true;
						stack.push(neighbor);
					}
				}

				if (!hasChildren) {
					if (!containsAtOrBefore(solution, node)) {
						solution.add(node);
					}

					stack.pop();
				}
			}
		}

		return solution;
	}

	private static boolean containsAtOrBefore(@NotNull List<RefSkip> solution, @NotNull RefSkip slice) {
		for (RefSkip possiblyAHead : solution) {
			if (possiblyAHead.getRef().equals(slice.getRef()) && possiblyAHead.getSkip() <= slice.getSkip()) {
				return true;
			}
		}

		return false;
	}

	@NotNull
	private static List<RefSkip> collapse(@NotNull List<RefSkip> intersected) {
		RefSkip last = null;

		final List<RefSkip> result = new ArrayList<>();
		for (RefSkip current : intersected) {
			if (last != null && !last.getRef().equals(current.getRef())) {
				result.add(last);
			}

			last = current;
		}

		if (last != null) {
			result.add(last);
		}

		return result;
	}

}
