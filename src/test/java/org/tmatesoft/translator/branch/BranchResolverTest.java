package org.tmatesoft.translator.branch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.miratra.svngitkit.core.fetch.CommitId;
import org.junit.jupiter.api.Test;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.filter.RefFilter;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.push.CommitGraphNode;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push2.Assignment;
import org.tmatesoft.translator.push2.CommitSelector;
import org.tmatesoft.translator.push2.PlanBuilder;
import org.tmatesoft.translator.push2.PlanContext;
import org.tmatesoft.translator.push2.Rating;

/** The branch the push planner gives a tail commit. */
class BranchResolverTest {

    @Test
    void keepsRatedBranchWhenNoShelfIsAccepted() throws Exception {
        Ref2 master = Ref2.of(com.miratra.svngitkit.core.fetch.Ref2.master, RefType.BRANCH);
        MutableTailNode node = new MutableTailNode(
            new CommitGraphNode(new CommitId("0123456789abcdef0123456789abcdef01234567")), null, Collections.<Ref2>emptySet());
        node.addCandidate(Assignment.of(master, Rating.RATING_1024));

        PlanBuilder builder = new PlanBuilder();
        builder.setChangeProcessors(Collections.emptyList());
        builder.setRefListeners(Collections.emptyList());
        builder.setCommitHooks(Collections.emptyList());
        builder.setCommitFilters(Collections.<RefFilter>singletonList((tail, updates) -> !tail.getPrimaryBranch().isShelf()));
        builder.setRepository(RepositoryLayout.DEFAULT_LAYOUT);
        Constructor<PlanContext> newContext = PlanContext.class.getDeclaredConstructor(PlanBuilder.class);
        newContext.setAccessible(true);
        CommitSelector policy = new CommitSelector() {
            public boolean accept(TailNode newTail) {
                return true;
            }

            public TailNode select(Set<TailNode> leastTails) {
                return leastTails.iterator().next();
            }
        };

        Set<TailNode> tails = new BranchResolver(new LinkedHashSet<MutableTailNode>(Collections.singleton(node)), null,
            newContext.newInstance(builder), policy, RepositoryLayout.DEFAULT_LAYOUT).resolve();

        assertEquals(1, tails.size());
        assertEquals(master, tails.iterator().next().getPrimaryBranch());
    }
}
