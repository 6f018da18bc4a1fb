/*
 * Runs one push pass over the commit graph. It builds a target ref snapshot from the graph factory
 * and traverses the graph against graphSource to get a translation plan. It then loops: the
 * sequencer hands out the next commit task, CommitTranslator turns it into a revision, and
 * PushPlanner replans, until the sequencer reports nothing left to plan. Settings arrive through
 * setters before the editor runs. The deletion and replacement filters can abort the pass with
 * DisallowedRefUpdateException before any commit is translated. A single PushedCommitLookup
 * instance is shared by the sequencer, the push processor and the planner.
 */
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

    /**
     * Re-exports the package-private CommitDiffMessage constant as a public NotificationMessage so
     * code outside this package can refer to it.
     */
    public static final NotificationMessage DIFF_MESSAGE = CommitDiffMessage.DIFF_MESSAGE;

    /**
     * Compared with the factory-built target snapshot, both for the deletion check and inside
     * ShelfStrategy, and handed to PushProcessor together with that target.
     */
    private RefSnapshot graphSource;
    private GraphFactory graphFactory;
    private IdentityResolver identityResolver;
    private AtticRefFactory atticRefFactory;
    private RepositoryLayout layout;
    private SvnAuthProvider authProvider;
    /**
     * Only passed on to PushPlanner; beginImpl does not check it, so it may still be null when the
     * pass runs.
     */
    private SkippedAncestorTracker skippedTracker;

    /**
     * Chooses the traversal mode in finishImpl: true gives REJECT_NON_FAST_FORWARD_UPDATES, false
     * gives IGNORE_NON_FAST_FORWARD_UPDATES.
     */
    private boolean rejectNonFastForward = false;
    /**
     * Applied to the plan's refs to push. With the default REJECT_ALL, no ref is accepted, so any
     * non-empty set of refs to push raises a REPLACEMENT exception. Setting ACCEPT_ALL skips the
     * check entirely.
     */
    private CommitFilter replacementFilter;
    /**
     * With the default ACCEPT_ALL, the reference diff for deletions is not computed at all. Any
     * other filter makes each deleted ref it rejects abort the pass.
     */
    private CommitFilter deletionFilter;

    /**
     * Defaults to true and only reaches CommitTranslator; it is independent of
     * rejectNonFastForward, which governs the traversal mode.
     */
    private boolean ignoreNonFastForward = true;
    /**
     * Used only by ConflictRule in the deletion rule list.
     */
    private boolean followFirstParent = false;
    private boolean keepGitCommitTime;
    private boolean retryOnConflict;
    private boolean createEmptySvnCommits;

    private RevisionPropertyMapping revisionPropertyMapping;
    private CommitMessageTemplate messageTemplate;
    private TranslationOptions translationOptions;
    /**
     * Raw list handed unchanged to CommitTranslator.
     */
    private List pendingMarks;

    /**
     * Defaults are REJECT_ALL for replacements, ACCEPT_ALL for deletions and no Git commit time;
     * the remaining flags keep their field initialisers.
     */
    public CommitBuildTask(GitSvnRepository context) {
        super(context);
        this.replacementFilter = CommitFilter.REJECT_ALL;
        this.deletionFilter = CommitFilter.ACCEPT_ALL;
        this.keepGitCommitTime = false;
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

    public IdentityResolver getIdentityResolver() {
        return identityResolver;
    }

    public void setIdentityResolver(IdentityResolver identityResolver) {
        this.identityResolver = identityResolver;
    }

    public void setAtticRefFactory(AtticRefFactory atticRefFactory) {
        this.atticRefFactory = atticRefFactory;
    }

    public RepositoryLayout getLayout() {
        return layout;
    }

    public void setLayout(RepositoryLayout layout) {
        this.layout = layout;
    }

    public SvnAuthProvider getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(SvnAuthProvider authProvider) {
        this.authProvider = authProvider;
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

    public boolean isFollowFirstParent() {
        return followFirstParent;
    }

    public void setFollowFirstParent(boolean followFirstParent) {
        this.followFirstParent = followFirstParent;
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

    public boolean isKeepGitCommitTime() {
        return keepGitCommitTime;
    }

    public void setKeepGitCommitTime(boolean keepGitCommitTime) {
        this.keepGitCommitTime = keepGitCommitTime;
    }

    public boolean isRetryOnConflict() {
        return retryOnConflict;
    }

    public void setRetryOnConflict(boolean retryOnConflict) {
        this.retryOnConflict = retryOnConflict;
    }

    public boolean isCreateEmptySvnCommits() {
        return createEmptySvnCommits;
    }

    public void setCreateEmptySvnCommits(boolean createEmptySvnCommits) {
        this.createEmptySvnCommits = createEmptySvnCommits;
    }

    public RevisionPropertyMapping getRevisionPropertyMapping() {
        return revisionPropertyMapping;
    }

    public void setRevisionPropertyMapping(RevisionPropertyMapping revisionPropertyMapping) {
        this.revisionPropertyMapping = revisionPropertyMapping;
    }

    public CommitMessageTemplate getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(CommitMessageTemplate messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public TranslationOptions getTranslationOptions() {
        return translationOptions;
    }

    public void setTranslationOptions(TranslationOptions translationOptions) {
        this.translationOptions = translationOptions;
    }

    public void setPendingMarks(List pendingMarks) {
        this.pendingMarks = pendingMarks;
    }

    /**
     * graphSource, graphFactory, identityResolver and atticRefFactory are required before the task runs.
     */
    protected void beginImpl() {
        // Besides these four checks, finishImpl also dereferences layout via
        // getLayout().hasShelves(), so layout must be set before the pass as well.
        com.miratra.svngitkit.core.internal.Log.check(graphSource);
        com.miratra.svngitkit.core.internal.Log.check(graphFactory);
        com.miratra.svngitkit.core.internal.Log.check(identityResolver);
        com.miratra.svngitkit.core.internal.Log.check(atticRefFactory);
    }

    /**
     * Order matters here: the lookup, sequencer and translator are created first, then the graph
     * is built, the filters are checked, the graph is traversed, and finally the plan/translate
     * loop runs.
     */
    protected void finishImpl(CommitOption state) {
        if (state == null) {
            // Substitutes CommitOption.DEFAULT so that checkCancelled and CommitTranslator always
            // receive a non-null option.
            state = CommitOption.DEFAULT;
        }

        // Created once and passed to the sequencer, the push processor and the planner, so all
        // three resolve pushed commits the same way.
        PushedCommitLookup lookup = createPushedResolver();
        SvnCommitSequencer taskSequencer = createTaskRunner(lookup);

        // Captures the current setter values and the option at this point; later setter calls do
        // not affect this pass.
        CommitTranslator commitTranslator = createCommitContext(state);

        // build graph
        RefSnapshot targetSource = getGraphFactory().createGraph(context);
        // Pairs graphSource with the freshly built target, plus the message-parsing strategies
        // from createCommitTasks.
        PushProcessor pushProcessor = createCommitGraph(targetSource, lookup);
        PushPlanner commitResolver = createTraversalState(lookup);

        // Reference comparison to the shared constant. Example: if the diff reports deleted refs
        // {A, B} and the filter accepts only A, deletedRefs is {B} and a DELETION exception names
        // B.
        if (deletionFilter != CommitFilter.ACCEPT_ALL) {
            ReferenceDiff diff = ReferenceDiff.compare(targetSource, graphSource);
            Set deletedRefs = filterBy(diff.getDeleted(), deletionFilter);
            if (!deletedRefs.isEmpty()) {
                throw new DisallowedRefUpdateException(RefUpdateKind.DELETION, layout, deletedRefs);
            }
        }

        Log.getInstance().logInfo("Started commit graph traversal.");
        // Traversal runs once; the loop below only refines the resulting plan through the planner.
        TranslationPlan traversal = pushProcessor.push(state, rejectNonFastForward ? PushMode.REJECT_NON_FAST_FORWARD_UPDATES : PushMode.IGNORE_NON_FAST_FORWARD_UPDATES).getPlan();
        Log.getInstance().logInfo("Completed commit graph traversal.");

        // Checked after traversal because the refs to push are only known from the plan.
        if (replacementFilter != CommitFilter.ACCEPT_ALL) {
            Set replacedRefs = filterBy(traversal.getRefsToPush(), replacementFilter);
            if (!replacedRefs.isEmpty()) {
                throw new DisallowedRefUpdateException(RefUpdateKind.REPLACEMENT, layout, replacedRefs);
            }
        }

        // Each iteration consumes one commit task. Its translated revision is fed to PushPlanner,
        // which returns the plan used for the next needsPlanning test. Cancellation is checked
        // between commits.
        while (taskSequencer.needsPlanning(traversal)) {
            state.checkCancelled();

            CommitTask commitTask = taskSequencer.nextCommit(traversal);
            // While needsPlanning is true, the sequencer is expected to produce a task, so null is
            // treated as an internal error.
            if (commitTask == null) {
                throw new InternalError("Commit task may not be null here, but it is");
            }

            // Logs every task at warn level using its short form.
            com.miratra.svngitkit.core.internal.Log.get().warn("Commit task: " + commitTask.toShortString());
            traversal = commitResolver.plan(traversal, commitTranslator.findRevision(commitTask));
        }
    }

    /**
     * Returns the refs the filter does not accept, in input order thanks to LinkedHashSet. Empty
     * input or ACCEPT_ALL returns an immutable empty set without calling the filter. Example: refs
     * [a, b, c] with a filter accepting only b gives [a, c].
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
     * Builds the strategy list for PushProcessor. ShelfStrategy and MergeMessageParser are always
     * present; the prefix, author and time matchers are added only when the layout has shelves, so
     * the list holds 2 or 5 entries.
     */
    private List createCommitTasks(RefSnapshot targetSource) {
        List result = new ArrayList();
        result.add(new ShelfStrategy(ReferenceDiff.compare(targetSource, getGraphSource()), getLayout()));
        result.add(new MergeMessageParser(getLayout()));

        if (getLayout().hasShelves()) {
            result.add(new MessagePrefixParser(getLayout()));
            result.add(new AuthorMatcher(identityResolver, getLayout()));
            result.add(new TimeMatcher(getLayout()));
        }

        return result;
    }

    /**
     * Three branch detectors in fixed order; they become the sequencer's commits list.
     */
    private List createDiffTasks() {
        return Arrays.asList(new BranchDetector[]{
                new SingleParentDetector(),
                new RootCommitDetector(),
                new ExtendedBranchDetector()});
    }

    /**
     * Five rules in fixed order; they become the sequencer's branches list.
     */
    private List createRefTasks() {
        return Arrays.asList(new Rule[]{
                new CategoryRule(),
                new SingleParentRule(getLayout()),
                new EdgeSumRule(),
                new ProfileRule(getLayout()),
                new BranchRule(getLayout())});
    }

    /**
     * A single rule; it becomes the sequencer's tags list.
     */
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
        return new PushedCommitResolver(context, getLayout());
    }

    private CommitTranslator createCommitContext(CommitOption state) {
        return new CommitTranslator(context, resolveRootRef(context), identityResolver,
                layout, atticRefFactory, ignoreNonFastForward, keepGitCommitTime, retryOnConflict, createEmptySvnCommits, revisionPropertyMapping, messageTemplate, getAuthProvider(),
                getTranslationOptions(), pendingMarks, state);
    }

    /**
     * Four ref rules; they become the sequencer's deletions list, and this is the only place
     * followFirstParent is used.
     */
    private List createGraphTasks() {
        return Arrays.asList(new RefRule[]{
                new ExistingRefRule(),
                new CaseConflictRule(),
                new IgnoredRefRule(),
                new ConflictRule(followFirstParent)});
    }

    /**
     * Assembles SequencerSettings from the four rule lists and shared collaborators. The lists
     * land under setters whose names differ from the factory methods: diff tasks go to commits,
     * ref tasks to branches, marker tasks to tags, and graph tasks to deletions.
     */
    private SvnCommitSequencer createTaskRunner(PushedCommitLookup lookup) {
        DefaultCommitReader entryReader = new DefaultCommitReader(context);
        // Local variable shadowing the field with the same value.
        IdentityResolver identityResolver = getIdentityResolver();

        // Built from the same SVN fetch state that CommitTranslator receives.
        MergeInfoFetcher mergeInfoFetcher = new MergeInfoFetcher(resolveRootRef(context), getAuthProvider());

        List commitTasks = createDiffTasks();
        List branchTasks = createRefTasks();
        List markerTasks = createMarkerTasks();
        List deletionTasks = createGraphTasks();

        SequencerSettings params = new SequencerSettings();
        params.setRepositoryInfo(entryReader);
        params.setCommitOptions(lookup);
        params.setConnector(identityResolver);
        params.setMergeInfoFetcher(mergeInfoFetcher);
        params.setCommits(commitTasks);
        params.setBranches(branchTasks);
        params.setTags(markerTasks);
        params.setDeletions(deletionTasks);
        params.setRepositoryProvider(getLayout());
        params.setSettings(getAuthProvider());

        return params.createSequencer();
    }

    /**
     * Looks up the fetch state of the remote configured for Location.SVN; called both for
     * CommitTranslator and for MergeInfoFetcher.
     */
    private static FetchState resolveRootRef(GitSvnRepository context) {
        return context.getFetchState(context.getRemoteConfig().getRemote(Location.SVN));
    }

}
