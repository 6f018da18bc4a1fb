/*
 * Holds planner settings and implements the identity, commit info, pushed ref and filter
 * interfaces by delegating to configured collaborators. Commit info comes from a CommitLookup
 * built over the engine, whose cache registerChanges fills. accept chains the commit filters. The
 * rating methods sum per-step evaluations of the rule and setup steps, and notifyListeners applies
 * both kinds of step. All fields are final and are read once from the builder.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.ContextResolver;
import org.tmatesoft.translator.push.PushedRef;
import org.tmatesoft.translator.push.PushedRefResolver;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.branch.BaseTailNode;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.ResultLookup;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.branchdetect.CandidateFinder;
import org.tmatesoft.translator.filter.RefFilter;
import org.tmatesoft.translator.rules.RuleStep;
import org.tmatesoft.translator.rules.SetupStep;

public class PlanContext implements IdentityResolver, ContextResolver, PushedRefResolver, RefFilter {

	/**
	 * Created once per context. The planner's commit lookups and each candidate finder share this
	 * one cache.
	 */
	private final CommitLookup commitLookup;
	private final PushedRefResolver refResolver;
	private final IdentityResolver authorsResolver;
	private final boolean sendAll;
	private final PlanOptions options;
	private final List<CandidateFinder> changeProcessors;
	private final List<RuleStep> refListeners;
	private final List<SetupStep> commitHooks;
	private final List<RefFilter> commitFilters;
	private final RepositoryLayout repository;
	private final SvnAuthProvider authProvider;

	PlanContext(PlanBuilder builder) {
		commitLookup = new CommitLookup(builder.getEngine());
		refResolver = builder.getRefResolver();
		authorsResolver = builder.getAuthorsResolver();
		sendAll = builder.isSendAll();
		options = builder.getOptions();
		changeProcessors = builder.getChangeProcessors();
		refListeners = builder.getRefListeners();
		commitHooks = builder.getCommitHooks();
		commitFilters = builder.getCommitFilters();
		repository = builder.getRepository();
		authProvider = builder.getAuthProvider();
	}

	public PlanOptions getOptions() {
		return options;
	}

	public List<RuleStep> getRefListeners() {
		return refListeners;
	}

	public List<SetupStep> getCommitHooks() {
		return commitHooks;
	}

	@Override
	@NotNull
	public CommitInfo forCommit(CommitNode pushedNode) {
		return commitLookup.forCommit(pushedNode);
	}

	@Override
	@NotNull
	public CommitInfo forCommitId(CommitId id) {
		return commitLookup.forCommitId(id);
	}

	/**
	 * Must run before the resolver asks for commit info if the lookups are to hit the cache.
	 * CommitPlanner calls it right after building the change set.
	 */
	public void registerChanges(Set<MutableTailNode> changeSet) {
		commitLookup.loadCache(changeSet);
	}

	@Override
	public String mapAuthorName(@NotNull PersonIdent gitAuthor) {
		return authorsResolver.mapAuthorName(gitAuthor);
	}

	@Override
	public PersonIdent mapIdent(@Nullable String svnAuthor, @NotNull String repoUUID, @NotNull Date date) {
		return authorsResolver.mapIdent(svnAuthor, repoUUID, date);
	}

	public boolean isSendAll() {
		return sendAll;
	}

	@Override
	public boolean accept(@NotNull TailNode source, RefUpdates refUpdates) {
		// Stops at the first rejection. An empty filter list accepts every node.
		for (RefFilter filter : commitFilters) {
			if (!filter.accept(source, refUpdates)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public PushedRef resolveRef(CommitId commitId) {
		return refResolver.resolveRef(commitId);
	}

	public TailNode findCandidate(BaseTailNode naturalAncestor, RefUpdates refUpdates) {
		// The first finder to return non-null wins, and null means no finder found a candidate.
		for (CandidateFinder finder : changeProcessors) {
			TailNode result = finder.find(naturalAncestor, refUpdates, commitLookup);
			if (result != null)
				return result;
		}
		return null;
	}

	public void notifyListeners(MutableTailNode tail, RefUpdates refUpdates) {
		// Every rule step runs before any setup step, each in list order.
		for (RuleStep refListener : refListeners) {
			refListener.apply(tail, refUpdates);
		}
		for (SetupStep commitHook : commitHooks) {
			commitHook.apply(tail, refUpdates);
		}
	}

	public Rating collectTreeChanges(TailNode branchRoot, ResultLookup environment) {
		// Sums each rule step's evaluation. The result for an empty list is whatever SumRating
		// yields with nothing accumulated.
		SumRating sum = new SumRating();
		for (RuleStep ruleStep : refListeners) {
			sum.accumulate(ruleStep.evaluate(branchRoot, environment));
		}
		return sum.result();
	}

	public Rating collectRefChanges(TailNode tail, ResultLookup environment) {
		// Same summation as collectTreeChanges, but over the setup steps.
		SumRating sum = new SumRating();
		for (SetupStep setupStep : commitHooks) {
			sum.accumulate(setupStep.evaluate(tail, environment));
		}
		return sum.result();
	}

	public RepositoryLayout getRepository() {
		return repository;
	}

	public SvnAuthProvider getAuthProvider() {
		return authProvider;
	}
}
