/*
 * Plans and runs the push of a set of refs. createSchedule indexes each ref's commits, with
 * OrderedSliceStrategy when ordered is set. It rejects refs whose commit lists intersect and cuts
 * them into slices: one per ref, or, when splitting, runs that each end at a merge. It computes
 * dependencies between slices and fails when a needed commit belongs to a tracked ref that is not
 * being pushed, then orders the slices into a PushSchedule. pushSchedule runs each slice's
 * PushTask in that order, and across pushes the planner accumulates the pushed commit ids and how
 * original ids map to rewritten ones.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.error.UnresolvedDependenciesException;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.PushTask;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RefSkip;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Pushable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PushPlanner {
	private final GitSvnRepository repo;

	private final Collection<Ref2> refs;
	/**
	 * Initial skip per ref, passed on to the index builder.
	 */
	private final Map<Ref2, Integer> skips;
	private boolean ordered;

	/**
	 * Maps each commit id as first seen to the id it has after all pushes so far; remapCommits
	 * keeps chained rewrites pointing at the latest id.
	 */
	private final Map<CommitId, CommitId> rewrites;
	/**
	 * Ids of pushed commits, recorded under the first-seen id when that commit had been rewritten
	 * by an earlier push.
	 */
	private final Set<CommitId> pushedCommits;

	public PushPlanner(GitSvnRepository repo, Collection<Ref2> refs) {
		this(repo, refs, Collections.<Ref2, Integer>emptyMap());
	}

	public PushPlanner(GitSvnRepository repo, Collection<Ref2> refs, Map<Ref2, Integer> skips) {
		this.repo = repo;
		this.refs = refs;
		this.skips = skips;
		this.ordered = false;

		rewrites = new HashMap<>();
		pushedCommits = new HashSet<>();
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	@SneakyThrows
	public void pushSchedule(PushSchedule pushSchedule, Pushable pushable, boolean failedPushShouldStop, CommitOption options, @Nullable Map<Ref2, GitKitException2> errors) {
		List<RefSkip> schedule = pushSchedule.getSlices();

		final Set<RefSkip> failedToPushSlices = new HashSet<>();
		for (RefSkip slice : schedule) {
			if (!failedPushShouldStop) {
				RefSkip dependentFailedSlice = findFailedDependency(slice, failedToPushSlices, pushSchedule);
				if (dependentFailedSlice != null) {
					// The skipped slice is itself marked failed, so slices that depend on it are
					// skipped in turn.
					failedToPushSlices.add(slice);

					if (errors != null) {
						final GitKitException2 exception = new GitKitException2("Pushing " + slice.getRef() + " depends on pushing " + dependentFailedSlice.getRef());
						errors.put(slice.getRef(), exception);
					}
					continue;
				}
			}

			try {
				pushRef(slice, pushable, options);
			} catch (SyncException e) {
				if (failedPushShouldStop) {
					throw e;
				}

				failedToPushSlices.add(slice);
				if (errors != null) {
					errors.put(slice.getRef(), e);
				}

				final String msg = "Failed to push " + slice.getRef() + " wiith skip=" + slice.getSkip() + "; continuing with other refs (if any)";
				Log.get().warn(msg, e);
			}
		}
	}

	// Finds a failed slice the given slice depends on, or a failed slice of the same ref at the same or a later skip.
	@Nullable
	private RefSkip findFailedDependency(RefSkip slice, Set<RefSkip> failedToPushSlices, PushSchedule pushSchedule) {
		for (RefSkip dependency : pushSchedule.getDependencies(slice)) {
			if (failedToPushSlices.contains(dependency)) {
				return dependency;
			}
		}

		// A failure at skip 5 blocks a slice of the same ref at skip 3 or 5, but not one at skip
		// 7.
		for (RefSkip failedSlice : failedToPushSlices) {
			if (failedSlice.getRef().equals(slice.getRef()) && failedSlice.getSkip() >= slice.getSkip()) {
				return failedSlice;
			}
		}

		return null;
	}

	/**
	 * trivialStrategy is passed to createSchedule as splitSlices.
	 */
	public void push(Pushable pushable, boolean stopOnFailure, boolean trivialStrategy, CommitOption options, Map<Ref2, GitKitException2> errors) {
		final PushSchedule schedule = createSchedule(trivialStrategy);
		pushSchedule(schedule, pushable, stopOnFailure, options, errors);
	}

	/**
	 * Runs the same indexing and dependency steps as createSchedule, using the skips argument
	 * rather than the field and without the intersection check. Instead of throwing, it returns
	 * one RefSkip with skip 0 for each tracked ref outside the pushed set whose commits include a
	 * blocked commit.
	 */
	public Collection<RefSkip> findBlocked(Map<Ref2, Integer> skips, boolean trivialStrategy) throws GitKitException2 {
		final BranchHistoryIndex searchURLNodes = assignCommits(this.refs, skips);
		final Collection<CommitNode> blocked = computeDependencies(createSlices(searchURLNodes, trivialStrategy), searchURLNodes, trivialStrategy).getAll();
		if (blocked.size() > 0) {
			final Collection<Ref2> openRefs = difference(repo.listTrackedRefs(), this.refs);
			final BranchHistoryIndex openRefsHistory = assignCommits(openRefs, Collections.<Ref2, Integer>emptyMap());
			return collectCommitsIn(openRefsHistory, blocked);
		}

		return Collections.emptySet();
	}

	@SneakyThrows
	public PushSchedule createSchedule(boolean splitSlices) {
		final BranchHistoryIndex refCommits = assignCommits(refs, skips);
		// Intersecting refs are rejected before slicing, so each commit belongs to at most one
		// ref's slices.
		checkConflicts(refCommits);
		Log.get().debug("Pushable commits loaded");

		final RevisionStore slices = createSlices(refCommits, splitSlices);
		Log.get().debug("Push slices detected");

		final PushDependencies dependencies = computeDependencies(slices, refCommits, splitSlices);

		Log.get().debug("Push dependencies calculated");

		final Collection<CommitNode> blocked = dependencies.getAll();
		if (blocked.size() > 0) {
			final Collection<Ref2> openRefs = difference(repo.listTrackedRefs(), refs);

			final BranchHistoryIndex openRefsCommits = assignCommits(openRefs, Collections.<Ref2, Integer>emptyMap());

			final Collection<RefSkip> lastAffectedRefs = collectCommitsIn(openRefsCommits, blocked);

			// Blocked commits that appear in no tracked-but-unpushed ref do not stop planning.
			if (lastAffectedRefs.size() > 0) {
				throw new UnresolvedDependenciesException(lastAffectedRefs);
			}
		}

		final CommitGraph2 pushCommitGraph = CommitGraph2.create(slices, refCommits, dependencies);
		Log.get().debug("Push slices dependencies calculated");
		PushSchedule schedule = PushSchedule.create(slices, pushCommitGraph);

		Log.get().debug("Push schedule created");
		// optimize merges consecutive slices of the same ref into one.
		PushSchedule optimizedSchedule = schedule.optimize();
		Log.get().debug("Push schedule optimized");
		return optimizedSchedule;
	}

	private BranchHistoryIndex assignCommits(Collection<Ref2> refs, Map<Ref2, Integer> skips) throws GitKitException2 {
		final HistoryIndexFactory strategy = createStrategy();
		return strategy.buildIndex(refs, skips);
	}

	private HistoryIndexFactory createStrategy() {
		return ordered ? new OrderedSliceStrategy(repo) : new BranchHistoryIndexBuilder(repo);
	}

	private void copyFlags(PushTask refUpdate, RefSkip slice) {
		refUpdate.setRef(slice.getRef());
		refUpdate.setSkip(slice.getSkip());
	}

	/**
	 * The PushTask is looked up per ref and gets this slice's ref and skip set before it runs.
	 */
	private PushTask findRefUpdate(RefSkip slice, Pushable pushable) {
		final PushTask refUpdate = pushable.getPushTask(slice.getRef());
		copyFlags(refUpdate, slice);
		return refUpdate;
	}

	private void pushRef(RefSkip slice, Pushable pushable, CommitOption options) throws SyncException {
		final PushTask task = findRefUpdate(slice, pushable);

		task.execute(options);

		// mergeInto runs before remapCommits, so commits pushed now are matched only against
		// rewrites from earlier pushes.
		mergeInto(pushedCommits, task.getPushedCommits());
		remapCommits(rewrites, task.getCommitMapping());
	}

	/**
	 * Scans rewrites for an entry whose current value equals the pushed id and records that
	 * entry's key instead. For example, with rewrites {A→B}, a push reporting B records A.
	 */
	private void mergeInto(Set<CommitId> pushedCommits, Set<CommitId> pushedCommitsSrc) {
		for (CommitId commit : pushedCommitsSrc) {
			boolean rewritten = false;
			for (Map.Entry<CommitId, CommitId> entry : rewrites.entrySet()) {
				if (entry.getValue().equals(commit)) {
					pushedCommits.add(entry.getKey());
					rewritten = true;
					break;
				}
			}

			if (!rewritten) {
				pushedCommits.add(commit);
			}
		}
	}

	/**
	 * With rewrites {A→B} and updates {B→C, D→E}, newRewrites is {B, D} minus the values {B},
	 * which is {D}. A's value B becomes C, and D→E is added, giving {A→C, D→E}.
	 */
	private void remapCommits(Map<CommitId, CommitId> rewrites, Map<CommitId, CommitId> updates) {
		final Set<CommitId> newRewrites = new HashSet<>();
		for (CommitId commitId : updates.keySet()) {
			newRewrites.add(commitId);
		}
		newRewrites.removeAll(rewrites.values());

		for (Map.Entry<CommitId, CommitId> oldRewrite : rewrites.entrySet()) {
			final CommitId updatedValue = updates.get(oldRewrite.getValue());
			if (updatedValue != null) {
				oldRewrite.setValue(updatedValue);
			}
		}

		for (CommitId newId : newRewrites) {
			rewrites.put(newId, updates.get(newId));
		}
	}

	@NotNull
	private PushDependencies computeDependencies(@NotNull RevisionStore slices, @NotNull BranchHistoryIndex index, boolean trivialStrategy) {
		// Without splitting and without the ordered index, no dependencies are computed, so
		// createSchedule's blocked check never fires.
		if (!trivialStrategy && !ordered) {
			return PushDependencies.EMPTY;
		}

		return PushDependencies.compute(repo, slices, index);
	}

	/*
	* Fails if the commits of two refs intersect.
	* */
	private void checkConflicts(BranchHistoryIndex branchHistoryIndex) throws GitKitException2 {
		final Set<Ref2> allRefs = branchHistoryIndex.getBranches();

		for (Ref2 ref : allRefs) {
			final Collection<Ref2> otherFetches = withoutRef(allRefs, ref);
			checkIntersections(ref, branchHistoryIndex.getCommits(ref), otherFetches, branchHistoryIndex);
		}
	}

	@NotNull
	private Collection<RefSkip> collectCommitsIn(BranchHistoryIndex indexedRefs, Collection<CommitNode> nodes) {
		final Set<RefSkip> lastAffectedRefs = new HashSet<>();
		for (Ref2 ref : indexedRefs.getBranches()) {
			for (CommitNode changedNode : indexedRefs.getCommits(ref)) {
				for (CommitNode node : nodes) {
					if (changedNode.equals(node)) {
						lastAffectedRefs.add(new RefSkip(ref, 0));
					}
				}
			}
		}
		return lastAffectedRefs;
	}

	@NotNull
	private Collection<Ref2> difference(Collection<Ref2> allRefs, Collection<Ref2> trackedRefs) {
		final Set<Ref2> openFetches = new HashSet<>();
		openFetches.addAll(allRefs);
		openFetches.removeAll(trackedRefs);
		return openFetches;
	}

	@NotNull
	private RevisionStore createSlices(BranchHistoryIndex index, boolean trivialStrategy) {
		final RevisionStore slices = new RevisionStore();
		for (Ref2 ref : index.getBranches()) {
			if (trivialStrategy) {
				for (int skip : findSliceStarts(ref, index)) {
					slices.addRevision(new RefSkip(ref, skip));
				}
			} else {
				// Without splitting, each ref is one slice starting at its offset.
				final int offset = index.getOffset(ref);
				slices.addRevision(new RefSkip(ref, offset));
			}
		}
		return slices;
	}


	@NotNull
	private int[] findSliceStarts(Ref2 ref, BranchHistoryIndex index) {
		final ArrayList<Integer> slices = new ArrayList<>();

		final List<CommitNode> commits = index.getCommits(ref);
		final int refBranchOffset = index.getOffset(ref);

		int i = 0;
		int lastSliceSkip = 0;
		for (CommitNode node : commits) {
			if (i == lastSliceSkip) {
				// 0 becomes refBranchOffset and so on
				slices.add(lastSliceSkip + refBranchOffset);
			}
			if (node.getParentCount() > 1) {
				lastSliceSkip = i + 1;
			}
			i++;
		}

		return toIntArray(slices);
	}

	@NotNull
	private int[] toIntArray(@NotNull ArrayList<Integer> slices) {
		final int[] slicesPrimitive = new int[slices.size()];
		for (int i = 0; i < slices.size(); i++) {
			slicesPrimitive[i] = slices.get(i);
		}
		return slicesPrimitive;
	}

	/**
	 * Throws on the first shared commit found. Every pair of refs is checked in both directions,
	 * because checkConflicts loops over every ref.
	 */
	private void checkIntersections(final Ref2 ref, final List<CommitNode> commitNodes, final Collection<Ref2> otherFetches, final BranchHistoryIndex branchHistoryIndex) throws GitKitException2 {
		for (Ref2 otherRef : otherFetches) {
			final List<CommitNode> otherCommits = branchHistoryIndex.getCommits(otherRef);
			for (CommitNode commitNode : commitNodes) {
				if (otherCommits.contains(commitNode)) {
					throw new GitKitException2("Cannot push a " + ref + " and " + otherRef + " at the same time: their commits intersect (e.g. " + commitNode.getId() + ")");
				}
			}
		}
	}

	@NotNull
	private Collection<Ref2> withoutRef(Collection<Ref2> allRefs, Ref2 ref) {
		final Set<Ref2> otherFetches = new HashSet<>();
		otherFetches.addAll(allRefs);
		otherFetches.remove(ref);
		return otherFetches;
	}

	/**
	 * Returns the live map, which later pushes keep changing.
	 */
	public Map<CommitId, CommitId> getRewrittenCommits() {
		return rewrites;
	}

	public Set<CommitId> getNewCommits() {
		return pushedCommits;
	}
}
