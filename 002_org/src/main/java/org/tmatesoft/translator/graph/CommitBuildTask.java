package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.BaseEditor;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.NotificationMessage;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.commitmessage.AuthorMatcher;
import org.tmatesoft.translator.commitmessage.MergeMessageParser;
import org.tmatesoft.translator.commitmessage.MessagePrefixParser;
import org.tmatesoft.translator.commitmessage.ShelfStrategy;
import org.tmatesoft.translator.commitmessage.TimeMatcher;
import org.tmatesoft.translator.commitsync.MergeInfoFetcher;
import org.tmatesoft.translator.commitsync.SequencerSettings;
import org.tmatesoft.translator.commitsync.SvnCommitSequencer;
import org.tmatesoft.translator.detect.BranchDetector;
import org.tmatesoft.translator.detect.ExtendedBranchDetector;
import org.tmatesoft.translator.detect.RootCommitDetector;
import org.tmatesoft.translator.detect.SingleParentDetector;
import org.tmatesoft.translator.rule2.CaseConflictRule;
import org.tmatesoft.translator.rule2.ConflictRule;
import org.tmatesoft.translator.rule2.ExistingRefRule;
import org.tmatesoft.translator.rule2.IgnoredRefRule;
import org.tmatesoft.translator.rule2.RefRule;
import org.tmatesoft.translator.rule.BranchRule;
import org.tmatesoft.translator.rule.CategoryRule;
import org.tmatesoft.translator.rule.EdgeSumRule;
import org.tmatesoft.translator.rule.ProfileRule;
import org.tmatesoft.translator.rule.Rule;
import org.tmatesoft.translator.rule.SingleEdgeRule;
import org.tmatesoft.translator.rule.SingleParentRule;
import org.tmatesoft.translator.command2.CommitTask;
import org.tmatesoft.translator.command2.CommitTranslator;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.repository.RevisionPropertyMapping;
import org.tmatesoft.translator.repository.TranslationOptions;
import org.tmatesoft.translator.auth.SvnAuthProvider;

/**
 * Builds commit graph, generates commit tasks.
 */
public class CommitBuildTask extends BaseEditor {

    public static final NotificationMessage DIFF_MESSAGE = CommitDiffMessage.DIFF_MESSAGE;

    private RefSnapshot graphSource;
    private GraphFactory graphFactory;
    private IdentityResolver entryCache;
    private AtticRefFactory refStore;
    private RepositoryLayout refMapper;
    private SvnAuthProvider progressListener;
    private SkippedAncestorTracker skippedTracker;

    private boolean rejectNonFastForward = false;
    private CommitFilter replacementFilter;
    private CommitFilter deletionFilter;

    private boolean ignoreNonFastForward = true;
    private boolean collectStats = false;
    private boolean preserveMerges;
    private boolean squashCommits;
    private boolean trackPaths;

    private RevisionPropertyMapping reporter;
    private CommitMessageTemplate targetStorage;
    private TranslationOptions sourceRemote;
    private List listeners;

    public CommitBuildTask(GitSvnRepository context) {
        super(context);
        // By default replacements are rejected and deletions are allowed.
        this.replacementFilter = CommitFilter.REJECT_ALL;
        this.deletionFilter = CommitFilter.ACCEPT_ALL;
        this.preserveMerges = false;
    }

    public RefSnapshot getGraphSource() {
        return graphSource;
    }

    public void setGraphSource(RefSnapshot source) {
        graphSource = source;
    }

    public GraphFactory getGraphFactory() {
        return graphFactory;
    }

    public void setGraphFactory(GraphFactory graphFactory) {
        this.graphFactory = graphFactory;
    }

    public IdentityResolver getEntryCache() {
        return entryCache;
    }

    public void setEntryCache(IdentityResolver entryCache) {
        this.entryCache = entryCache;
    }

    public void setRefStore(AtticRefFactory refStore) {
        this.refStore = refStore;
    }

    public RepositoryLayout getRefMapper() {
        return refMapper;
    }

    public void setRefMapper(RepositoryLayout refMapper) {
        this.refMapper = refMapper;
    }

    public SvnAuthProvider getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(SvnAuthProvider progressListener) {
        this.progressListener = progressListener;
    }

    public SkippedAncestorTracker getSkippedTracker() {
        return skippedTracker;
    }

    public void setSkippedTracker(SkippedAncestorTracker tracker) {
        this.skippedTracker = tracker;
    }

    public boolean isRejectNonFastForward() {
        return rejectNonFastForward;
    }

    public void setRejectNonFastForward(boolean rejectNonFastForward) {
        this.rejectNonFastForward = rejectNonFastForward;
    }

    public boolean isIgnoreNonFastForward() {
        return ignoreNonFastForward;
    }

    public void setIgnoreNonFastForward(boolean ignoreNonFastForward) {
        this.ignoreNonFastForward = ignoreNonFastForward;
    }

    public boolean isCollectStats() {
        return collectStats;
    }

    public void setCollectStats(boolean collectStats) {
        this.collectStats = collectStats;
    }

    public CommitFilter getReplacementFilter() {
        return replacementFilter;
    }

    public void setReplacementFilter(CommitFilter replacementFilter) {
        this.replacementFilter = replacementFilter;
    }

    public CommitFilter getDeletionFilter() {
        return deletionFilter;
    }

    public void setDeletionFilter(CommitFilter deletionFilter) {
        this.deletionFilter = deletionFilter;
    }

    public boolean isPreserveMerges() {
        return preserveMerges;
    }

    public void setPreserveMerges(boolean preserveMerges) {
        this.preserveMerges = preserveMerges;
    }

    public boolean isSquashCommits() {
        return squashCommits;
    }

    public void setSquashCommits(boolean squashCommits) {
        this.squashCommits = squashCommits;
    }

    public boolean isTrackPaths() {
        return trackPaths;
    }

    public void setTrackPaths(boolean trackPaths) {
        this.trackPaths = trackPaths;
    }

    public RevisionPropertyMapping getReporter() {
        return reporter;
    }

    public void setReporter(RevisionPropertyMapping reporter) {
        this.reporter = reporter;
    }

    public CommitMessageTemplate getTargetStorage() {
        return targetStorage;
    }

    public void setTargetStorage(CommitMessageTemplate targetStorage) {
        this.targetStorage = targetStorage;
    }

    public TranslationOptions getSourceRemote() {
        return sourceRemote;
    }

    public void setSourceRemote(TranslationOptions sourceRemote) {
        this.sourceRemote = sourceRemote;
    }

    public void setListeners(List listeners) {
        this.listeners = listeners;
    }

    /**
     * graphSource, graphFactory, entryCache and refStore are required before the task runs.
     */
    protected void beginImpl() {
        com.miratra.svngitkit.core.internal.Log.check(graphSource);
        com.miratra.svngitkit.core.internal.Log.check(graphFactory);
        com.miratra.svngitkit.core.internal.Log.check(entryCache);
        com.miratra.svngitkit.core.internal.Log.check(refStore);
    }

    protected void finishImpl(CommitOption state) {
        // A null state falls back to a default.
        if (state == null) {
            state = CommitOption.DEFAULT;
        }

        PushedCommitLookup lookup = createPushedResolver();
        SvnCommitSequencer taskSequencer = createTaskRunner(lookup);

        CommitTranslator commitTranslator = createCommitContext(state);

        // build graph
        RefSnapshot targetSource = getGraphFactory().createGraph(context);
        PushProcessor pushProcessor = createCommitGraph(targetSource, lookup);
        PushPlanner commitResolver = createTraversalState(lookup);

        // Deletions are checked before traversal, so a refused deletion fails before any planning
        // work is done.
        if (deletionFilter != CommitFilter.ACCEPT_ALL) {
            ReferenceDiff diff = ReferenceDiff.compare(targetSource, graphSource);
            Set deletedRefs = filterBy(diff.getDeleted(), deletionFilter);
            if (!deletedRefs.isEmpty()) {
                throw new DisallowedRefUpdateException(RefUpdateKind.DELETION, refMapper, deletedRefs);
            }
        }

        Log.getInstance().logInfo("Started commit graph traversal.");
        TranslationPlan traversal = pushProcessor.push(state, rejectNonFastForward ? PushMode.REJECT_NON_FAST_FORWARD_UPDATES : PushMode.IGNORE_NON_FAST_FORWARD_UPDATES).getPlan();
        Log.getInstance().logInfo("Completed commit graph traversal.");

        // Replacements can only be checked after traversal, because the refs to push come from the
        // plan.
        if (replacementFilter != CommitFilter.ACCEPT_ALL) {
            Set replacedRefs = filterBy(traversal.getRefsToPush(), replacementFilter);
            if (!replacedRefs.isEmpty()) {
                throw new DisallowedRefUpdateException(RefUpdateKind.REPLACEMENT, refMapper, replacedRefs);
            }
        }

        // Each step runs one commit task and rebuilds the plan from its result. The loop ends when
        // the sequencer reports no more planning is needed.
        while (taskSequencer.needsPlanning(traversal)) {
            // Called on every step, before the next task is taken.
            state.checkCancelled();

            CommitTask commitTask = taskSequencer.nextCommit(traversal);
            if (commitTask == null) {
                throw new InternalError("Commit task may not be null here, but it is");
            }

            com.miratra.svngitkit.core.internal.Log.get().warn("Commit task: " + commitTask.toShortString());
            traversal = commitResolver.plan(traversal, commitTranslator.findRevision(commitTask));
        }
    }

    /**
     * Returns the refs the filter refuses, in input order. The result is empty for an empty input
     * or for ACCEPT_ALL.
     */
    private Set filterBy(Set refs, CommitFilter filter) {
        if (refs.isEmpty() || filter == CommitFilter.ACCEPT_ALL) {
            return Collections.emptySet();
        }

        Set result = new LinkedHashSet();
        for (RefKey ref : (Set<RefKey>) refs) {
            if (!filter.accepts(ref)) {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * The three message matchers are added only when the layout has shelves.
     */
    private List createCommitTasks(RefSnapshot targetSource) {
        List result = new ArrayList();
        result.add(new ShelfStrategy(ReferenceDiff.compare(targetSource, getGraphSource()), getRefMapper()));
        result.add(new MergeMessageParser(getRefMapper()));

        if (getRefMapper().hasShelves()) {
            result.add(new MessagePrefixParser(getRefMapper()));
            result.add(new AuthorMatcher(entryCache, getRefMapper()));
            result.add(new TimeMatcher(getRefMapper()));
        }

        return result;
    }

    private List createDiffTasks() {
        return Arrays.asList(new BranchDetector[]{
                new SingleParentDetector(),
                new RootCommitDetector(),
                new ExtendedBranchDetector()});
    }

    private List createRefTasks() {
        return Arrays.asList(new Rule[]{
                new CategoryRule(),
                new SingleParentRule(getRefMapper()),
                new EdgeSumRule(),
                new ProfileRule(getRefMapper()),
                new BranchRule(getRefMapper())});
    }

    private List createMarkerTasks() {
        return Collections.singletonList(new SingleEdgeRule());
    }

    private PushProcessor createCommitGraph(RefSnapshot targetSource, PushedCommitLookup lookup) {
        return new PushProcessor(context, lookup, createCommitTasks(targetSource), getGraphSource(), targetSource);
    }

    private PushPlanner createTraversalState(PushedCommitLookup lookup) {
        return new PushPlanner(context, lookup, graphFactory, getSkippedTracker());
    }

    private PushedCommitLookup createPushedResolver() {
        return new PushedCommitResolver(context, getRefMapper());
    }

    private CommitTranslator createCommitContext(CommitOption state) {
        return new CommitTranslator(context, resolveRootRef(context), entryCache,
                refMapper, refStore, ignoreNonFastForward, preserveMerges, squashCommits, trackPaths, reporter, targetStorage, getProgressListener(),
                getSourceRemote(), listeners, state);
    }

    private List createGraphTasks() {
        return Arrays.asList(new RefRule[]{
                new ExistingRefRule(),
                new CaseConflictRule(),
                new IgnoredRefRule(),
                new ConflictRule(collectStats)});
    }

    private SvnCommitSequencer createTaskRunner(PushedCommitLookup lookup) {
        DefaultCommitReader entryReader = new DefaultCommitReader(context);
        IdentityResolver entryCache = getEntryCache();

        MergeInfoFetcher mergeInfoFetcher = new MergeInfoFetcher(resolveRootRef(context), getProgressListener());

        List commitTasks = createDiffTasks();
        List branchTasks = createRefTasks();
        List markerTasks = createMarkerTasks();
        List deletionTasks = createGraphTasks();

        SequencerSettings params = new SequencerSettings();
        params.setRepositoryInfo(entryReader);
        params.setCommitOptions(lookup);
        params.setConnector(entryCache);
        params.setMergeInfoFetcher(mergeInfoFetcher);
        params.setCommits(commitTasks);
        params.setBranches(branchTasks);
        params.setTags(markerTasks);
        params.setDeletions(deletionTasks);
        params.setRepositoryProvider(getRefMapper());
        params.setSettings(getProgressListener());

        return params.createSequencer();
    }

    private static FetchState resolveRootRef(GitSvnRepository context) {
        return context.getFetchState(context.getRemoteConfig().getRemote(Location.SVN));
    }

}
