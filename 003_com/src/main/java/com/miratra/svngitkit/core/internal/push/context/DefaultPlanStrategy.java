package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plans each ref by walking from its tip along first parents down to the first commit the
 * repository already knows (bound to a revision).
 */
public class DefaultPlanStrategy implements PlanStrategy {

	private final GitContext repository;
	private final CommitGraph graph;

	public DefaultPlanStrategy(GitContext repository) {
		this.repository = repository;
		this.graph = new CommitGraph(repository);
	}

	@Override
	public PushPlan plan(Collection refs, Map skipCounts) throws GitKitException2 {
		final PushPlan plan = new PushPlan();
		for (final Iterator it = refs.iterator(); it.hasNext();) {
			final RefSpec2 ref = (RefSpec2) it.next();
			final Integer skip = (Integer) skipCounts.get(ref);
			final int skipCount = skip == null ? 0 : skip;
			plan.add(ref, collectCommits(ref, skipCount), skipCount);
		}
		return plan;
	}

	/**
	 * Fails when the known commit or the root comes before skipCount commits were left out.
	 */
	private List collectCommits(RefSpec2 ref, int skipCount) throws GitKitException2 {
		CommitNode current = graph.getNodeByRef(ref);
		if (current == null) {
			return Collections.emptyList();
		}
		final List result = new ArrayList();
		int toSkip = skipCount;
		while (current != null) {
			if (isKnown(current)) {
				break;
			}
			if (toSkip != 0) {
				toSkip--;
			} else {
				result.add(current);
			}
			current = current.getParent(0);
		}
		if (toSkip > 0) {
			throw new GitKitException2("Can't skip " + skipCount + " commits for branch " + ref);
		}
		return result;
	}

	private boolean isKnown(CommitNode node) {
		return repository.getObjectResolver().findBinding(node.getCommitId()) != null;
	}
}
