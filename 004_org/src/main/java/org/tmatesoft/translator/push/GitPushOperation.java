/*
 * Pushes the Git commit graph into SVN. Settings arrive through setters, and beginImpl then
 * asserts that the remote index, remote factory, authors resolver and attic ref factory are set.
 * finishImpl builds one pushed-ref resolver and shares it with a planner, a committer, a graph
 * translator and a result checker. It then turns the graph into ref updates and commits one
 * planned task at a time. Deletion and replacement filters can abort with
 * RejectedRefUpdateException before the commit loop starts, and each task result passes through
 * the checker before it reaches the task sink.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.model.MappingRecord;
import com.miratra.svngitkit.core.fetch.NotificationMessage;
import com.miratra.svngitkit.core.fetch.CommitOption;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.BaseEditor;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.internal.RefResolver;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.CommitHandler;
import org.tmatesoft.translator.repository.RevisionPropertyMapping;
import org.tmatesoft.translator.repository.TranslationOptions;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.chook.WorkspaceLayout;
import org.tmatesoft.translator.graph.PushMode;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.commit.CommitTask;
import org.tmatesoft.translator.commit.SvnCommitter;
import org.tmatesoft.translator.commit.TaskResult;
import org.tmatesoft.translator.config.CommitMessageTemplate;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.filter.RefFilter;
import org.tmatesoft.translator.push2.CommitPlanner;
import org.tmatesoft.translator.rules.EdgeCollectingRule;
import org.tmatesoft.translator.rules.LinkTypeRule;
import org.tmatesoft.translator.rules.RuleStep;
import org.tmatesoft.translator.rules.SameParentRule;
import org.tmatesoft.translator.rules.SetupStep;
import org.tmatesoft.translator.rules.SingleParentRule;
import org.tmatesoft.translator.rules.WeightedRule;

/**
 * {@code GitPushOperation} traverses the commit graph and commits the planned tasks into the SVN repository.
 */
public class GitPushOperation extends BaseEditor {

  /**
   * The empty braces make an anonymous subclass of NotificationMessage, and the text has one {0}
   * placeholder.
   */
  public static final NotificationMessage BUILT_DIFF_MESSAGE = new NotificationMessage("Built commit diff for {0}") {};
  private final RepositoryKey context;
  private final WorkspaceLayout workspaceLayout;
  private final GitSvnRepository repository;

  /**
   * Ref state stored before this push. finishImpl compares it with a freshly created remote to
   * find deleted refs and to weight shelves, and it passes both snapshots to the graph translator.
   */
  private RefIndex remote;
  /**
   * Creates the latest RefIndex once per finishImpl and is also handed to the result checker.
   */
  private RemoteProvider remoteFactory;
  /**
   * Shared by the committer, the AuthorAnnotator and the plan builder.
   */
  private IdentityResolver authorsResolver;
  private boolean mapGitCommitter;

  /**
   * Asserted in beginImpl and passed only to the committer.
   */
  private AtticRefFactory atticRefFactory;
  /**
   * Read when the preprocessors, rule steps, pushed-ref resolver, committer and plan builder are
   * built, and carried by both rejection exceptions.
   */
  private RepositoryLayout layout;
  /**
   * Used only by MergeMessageParser. setRefNameBinding is a second way to set it.
   */
  private RefResolver refNameResolver;
  private SvnAuthProvider authProvider;

  /**
   * Selects the PushMode given to the graph translator. With the default false,
   * IGNORE_NON_FAST_FORWARD_UPDATES is used.
   */
  private boolean rejectNonFastForward;
  private boolean allowInvalidCommitters;

  private CommitHandler commitHandler;
  private TaskConsumer taskSink;

  /**
   * Both filters are compared by identity with ACCEPT_ALL, so any other instance, even one that
   * accepts every ref, turns the matching check on.
   */
  private CommitFilter replacementFilter;
  private CommitFilter deletionFilter;

  private boolean cleanStaleRefLocks;
  /**
   * Only used to configure the ReachabilityFilter among the planner's ref filters.
   */
  private boolean followFirstParent;
  private boolean keepGitCommitTime;
  private boolean partialSync;
  private boolean createEmptySvnCommits;
  private boolean useSubGitLock;
  /**
   * These nullable settings stay null unless set and go straight to the SvnCommitter.
   */
  @Nullable
  private RevisionPropertyMapping revisionPropertyMapping;
  @Nullable
  private CommitMessageTemplate messageTemplate;
  @Nullable
  private TranslationOptions translationOptions;
  @Nullable
  private List<MappingRecord> exclusions;
  /**
   * Passed to PushResultChecker as it stands, so it is null if never set.
   */
  private SkippedCommitQueue skipQueue;

  /**
   * Repository, context and workspace layout are fixed here. The other flags get defaults: invalid
   * committers are allowed, stale ref locks are cleaned, the lock is used and the committer is
   * mapped, while non-fast-forward rejection, first-parent following, Git commit times, partial
   * sync and empty commits start off.
   */
  public GitPushOperation(GitSvnRepository repository, RepositoryKey context, WorkspaceLayout workspaceLayout) {
    super(repository);
    this.repository = repository;
    this.context = context;
    this.workspaceLayout = workspaceLayout;
    this.rejectNonFastForward = false;
    this.allowInvalidCommitters = true;
    this.cleanStaleRefLocks = true;
    this.followFirstParent = false;
    mapGitCommitter = true;

    // With REJECT_ALL, every ref returned by getRefsToTranslate is refused, so a push that
    // translates any ref throws unless another filter is set. Deletions start unchecked.
    this.replacementFilter = CommitFilter.REJECT_ALL;
    this.deletionFilter = CommitFilter.ACCEPT_ALL;

    keepGitCommitTime = false;
    useSubGitLock = true;
  }

  public RefIndex getRemote() {
    return remote;
  }

  public void setRemote(RefIndex remote) {
    this.remote = remote;
  }

  public RemoteProvider getRemoteFactory() {
    return remoteFactory;
  }

  public void setRemoteFactory(RemoteProvider remoteFactory) {
    this.remoteFactory = remoteFactory;
  }

  public IdentityResolver getAuthorsResolver() {
    return authorsResolver;
  }

  public void setAuthorsResolver(IdentityResolver authorsResolver) {
    this.authorsResolver = authorsResolver;
  }

  public boolean isMapGitCommitter() {
    return mapGitCommitter;
  }

  public void setMapGitCommitter(boolean mapGitCommitter) {
    this.mapGitCommitter = mapGitCommitter;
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

  public RefResolver getRefNameResolver() {
    return refNameResolver;
  }

  public void setRefNameResolver(RefResolver refNameResolver) {
    this.refNameResolver = refNameResolver;
  }

  public SvnAuthProvider getAuthProvider() {
    return authProvider;
  }

  public void setAuthProvider(SvnAuthProvider authProvider) {
    this.authProvider = authProvider;
  }

  public SkippedCommitQueue getSkipQueue() {
    return skipQueue;
  }

  public void setSkipQueue(SkippedCommitQueue skipQueue) {
    this.skipQueue = skipQueue;
  }

  /**
   * Falls back to CommitHandler.NONE, so the graph translator never receives null.
   */
  @NotNull
  public CommitHandler getCommitHandler() {
    if (commitHandler == null) {
      return CommitHandler.NONE;
    }

    return commitHandler;
  }

  public void setCommitHandler(CommitHandler commitHandler) {
    this.commitHandler = commitHandler;
  }

  /**
   * Falls back to TaskConsumer.NOOP, so finishImpl hands over each result without a null check.
   */
  @NotNull
  public TaskConsumer getTaskSink() {
    if (taskSink == null) {
      return TaskConsumer.NOOP;
    }

    return taskSink;
  }

  public void setTaskSink(TaskConsumer taskSink) {
    this.taskSink = taskSink;
  }

  public boolean isRejectNonFastForward() {
    return rejectNonFastForward;
  }

  public void setRejectNonFastForward(boolean rejectNonFastForward) {
    this.rejectNonFastForward = rejectNonFastForward;
  }

  public boolean isCleanStaleRefLocks() {
    return cleanStaleRefLocks;
  }

  public void setCleanStaleRefLocks(boolean cleanStaleRefLocks) {
    this.cleanStaleRefLocks = cleanStaleRefLocks;
  }

  public boolean isAllowInvalidCommitters() {
    return allowInvalidCommitters;
  }

  public void setAllowInvalidCommitters(boolean allowInvalidCommitters) {
    this.allowInvalidCommitters = allowInvalidCommitters;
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

  public boolean isPartialSync() {
    return partialSync;
  }

  public void setPartialSync(boolean partialSync) {
    this.partialSync = partialSync;
  }

  public boolean isCreateEmptySvnCommits() {
    return createEmptySvnCommits;
  }

  public void setCreateEmptySvnCommits(boolean createEmptySvnCommits) {
    this.createEmptySvnCommits = createEmptySvnCommits;
  }

  public void setUseSubGitLock(boolean useSubGitLock) {
    this.useSubGitLock = useSubGitLock;
  }

  @Nullable
  public RevisionPropertyMapping getRevisionPropertyMapping() {
    return revisionPropertyMapping;
  }

  public void setRevisionPropertyMapping(@Nullable RevisionPropertyMapping revisionPropertyMapping) {
    this.revisionPropertyMapping = revisionPropertyMapping;
  }

  @Nullable
  public CommitMessageTemplate getMessageTemplate() {
    return messageTemplate;
  }

  public void setMessageTemplate(@Nullable CommitMessageTemplate messageTemplate) {
    this.messageTemplate = messageTemplate;
  }

  @Nullable
  public TranslationOptions getTranslationOptions() {
    return translationOptions;
  }

  public void setTranslationOptions(@Nullable TranslationOptions translationOptions) {
    this.translationOptions = translationOptions;
  }

  public void setExclusions(@Nullable List<MappingRecord> exclusions) {
    this.exclusions = exclusions;
  }

  /**
   * Asserts that these four are set. The layout, which finishImpl also dereferences, is not
   * checked here and must be set separately.
   */
  @Override
  protected void beginImpl() {
    Log.assertNotNull(remote);
    Log.assertNotNull(remoteFactory);
    Log.assertNotNull(authorsResolver);
    Log.assertNotNull(atticRefFactory);
  }

  @Override
  protected void finishImpl(CommitOption reporter) {
    // A null reporter becomes CommitOption.NOOP, so checkCancelled and the committer always get a
    // reporter.
    if (reporter == null) {
      reporter = CommitOption.NOOP;
    }

    // One resolver instance feeds the planner, the translator and the checker, so all three
    // resolve pushed refs the same way.
    final PushedRefResolver pushedRefResolver = createBranchResolver();
    final CommitPlanner planner = createPlanner(pushedRefResolver);
    final SvnCommitter committer = createSvnCommitter(reporter);
    // Taken once. The deletion check and the shelf weighting in the preprocessors both compare
    // this snapshot with the stored remote.
    final RefIndex latestRemote = getRemoteFactory().createRemote(repository);
    final GraphTranslator graphTranslator = createGraphTranslator(latestRemote, pushedRefResolver);
    final PushResultChecker resultChecker = createResultChecker(pushedRefResolver);


    // Runs before the graph traversal, so a rejected deletion aborts before any translation work.
    if (deletionFilter != CommitFilter.ACCEPT_ALL) {
      // Only the refs deleted since the stored remote state are checked.
      final Set<Ref2> scope = RefChanges.compare(latestRemote, getRemote()).getDeleted();
      final Set<Ref2> rejectedDeletions = findRejectedRefs(scope, deletionFilter);
      if (!rejectedDeletions.isEmpty()) {
        throw new RejectedRefUpdateException(RejectionKind.DELETION, layout, rejectedDeletions);
      }
    }


    Log2.getInstance().info("Started commit graph traversal.");
    final TranslationResult translation = graphTranslator.translate(reporter,
        rejectNonFastForward ? PushMode.REJECT_NON_FAST_FORWARD_UPDATES :
            PushMode.IGNORE_NON_FAST_FORWARD_UPDATES);
    final RefUpdates updates = translation.getRefUpdates();
    Log2.getInstance().info("Completed commit graph traversal.");


    // Runs after the traversal, because only its result names the refs to translate, and before
    // the first commit task.
    if (replacementFilter != CommitFilter.ACCEPT_ALL) {
      final Set<Ref2> scope = updates.getRefsToTranslate();
      final Set<Ref2> rejectedReplacements = findRejectedRefs(scope, replacementFilter);
      if (!rejectedReplacements.isEmpty()) {
        throw new RejectedRefUpdateException(RejectionKind.REPLACEMENT, layout, rejectedReplacements);
      }
    }

    RefUpdates refUpdates = updates;
    // Each pass plans one task, commits it and replaces refUpdates with the checker's output, so
    // the next plan and the next hasMore call see the effect of the last commit.
    for (; planner.hasMore(refUpdates);) {
      // Cancellation is checked once per task, before that task is planned.
      reporter.checkCancelled();
      final CommitTask task = planner.plan(refUpdates);
      // Once hasMore returned true a task is expected, and a null one is raised as an
      // InternalError instead of being skipped.
      if (task == null) {
        throw new InternalError("Commit task may not be null here, but it is");
      }

      Log.getLogger().debug("Commit task: " + task.toShortString());
      final TaskResult result = committer.commitTask(task);
      // The checker receives the committed result and returns the ref updates that the next
      // iteration plans from.
      refUpdates = resultChecker.prepare(refUpdates, result);
      // The sink sees each result only after the checker has processed it.
      getTaskSink().accept(result);
    }

  }

  /**
   * Returns the refs from {@code refs} that the filter does not accept.
   *
   * @param refs refs to inspect
   * @param filter filter to apply; {@link CommitFilter#ACCEPT_ALL} rejects nothing
   * @return refs failing the check
   */
  @NotNull
  private Set<Ref2> findRejectedRefs(@NotNull Set<Ref2> refs, @NotNull CommitFilter filter) {
    // An empty scope or the ACCEPT_ALL instance returns an immutable empty set without calling the
    // filter.
    if (refs.isEmpty() || filter == CommitFilter.ACCEPT_ALL) {
      return Collections.emptySet();
    }

    // A LinkedHashSet keeps the input's iteration order for the refs reported in the exception.
    final Set<Ref2> rejected = new LinkedHashSet<Ref2>();
    for (final Ref2 ref : refs) {
      if (!filter.accepts(ref)) {
        rejected.add(ref);
      }
    }

    return rejected;
  }

  /**
   * Builds annotators in list order: shelf weighting, then merge-message parsing, then message
   * prefix, author and date-range annotators only when the layout has a shelf.
   */
  private List<org.tmatesoft.translator.merge.Annotator> createPreprocessors(RefIndex latestRemote) {
    final List<org.tmatesoft.translator.merge.Annotator> preprocessors = new ArrayList<org.tmatesoft.translator.merge.Annotator>();
    // The latest-versus-stored comparison is computed again here rather than shared with the
    // deletion check.
    preprocessors.add(new org.tmatesoft.translator.merge.ShelfWeighting(RefChanges.compare(latestRemote, getRemote()), getLayout()));
    preprocessors.add(new org.tmatesoft.translator.merge.MergeMessageParser(getLayout(), getRefNameResolver()));

    if (getLayout().hasShelf()) {
      preprocessors.add(new org.tmatesoft.translator.merge.MessagePrefixParser(getLayout()));
      preprocessors.add(new org.tmatesoft.translator.merge.AuthorAnnotator(authorsResolver, getLayout()));
      preprocessors.add(new org.tmatesoft.translator.merge.DateRangePolicy(getLayout()));
    }
    return preprocessors;
  }

  /**
   * Arrays.asList returns a fixed-size list, and the cast on the first element makes the inferred
   * element type CandidateFinder.
   */
  private List<org.tmatesoft.translator.branchdetect.CandidateFinder> createChangeProcessors() {
    return Arrays.asList(
        (org.tmatesoft.translator.branchdetect.CandidateFinder) new org.tmatesoft.translator.branchdetect.SingleParentResolver(),
        new org.tmatesoft.translator.branchdetect.FirstParentResolver(),
        new org.tmatesoft.translator.branchdetect.UniqueBranchResolver());
  }

  /**
   * Five rule steps in a fixed order, three of which read the layout.
   */
  private List<RuleStep> createRuleSteps() {
    return Arrays.asList(
        new LinkTypeRule(),
        new SingleParentRule(getLayout()),
        new EdgeCollectingRule(),
        new WeightedRule(getLayout()),
        new org.tmatesoft.translator.rules.BranchRule(getLayout())
    );
  }

  /**
   * A single setup step in an immutable list.
   */
  private List<SetupStep> createSetupSteps() {
    return Collections.<SetupStep>singletonList(new SameParentRule());
  }

  /**
   * Resolves pushed refs from the repository's commit metadata relative to the remote, using the
   * layout to build bindings.
   */
  private PushedRefResolver createBranchResolver() {
    return new RootRelativeRefResolver(repository, getLayout());
  }

  private PushResultChecker createResultChecker(PushedRefResolver pushedRefResolver) {
    return new PushResultChecker(repository, pushedRefResolver, remoteFactory, getSkipQueue());
  }

  private GraphTranslator createGraphTranslator(RefIndex latestRemote, PushedRefResolver pushedRefResolver) {
    return new GraphTranslator(context, repository, getCommitHandler(), pushedRefResolver, createPreprocessors(latestRemote), getRemote(), latestRemote);
  }

  /**
   * Hands the committer the default-remote fetch state and the remaining flags and settings.
   * rejectNonFastForward, followFirstParent and mapGitCommitter are not among them.
   */
  private SvnCommitter createSvnCommitter(@NotNull CommitOption reporter) {
    return new SvnCommitter(repository, resolveDefaultBranch(repository), context, workspaceLayout,
        authorsResolver, layout, atticRefFactory,
        allowInvalidCommitters, cleanStaleRefLocks, keepGitCommitTime, partialSync, createEmptySvnCommits, useSubGitLock,
        revisionPropertyMapping,
        messageTemplate,
        getAuthProvider(),
        getTranslationOptions(),
        exclusions,
        reporter) ;
  }

  /**
   * Four ref filters, of which only the reachability filter takes a setting, followFirstParent.
   */
  private List<RefFilter> createRefFilters() {
    return Arrays.asList(new RefFilter[]{
        new org.tmatesoft.translator.filter.ExcludedRefFilter(),
        new org.tmatesoft.translator.filter.CaseClashFilter(),
        new org.tmatesoft.translator.filter.FlaggedTipFilter(),
        new org.tmatesoft.translator.filter.ReachabilityFilter(followFirstParent)
    });
  }

  /**
   * Wires a PlanBuilder from a new SyncEngine over the repository, the shared pushed-ref resolver,
   * the default-remote fetch state, the four freshly built lists and the layout. Both the plan
   * options and the builder receive the auth provider.
   */
  private CommitPlanner createPlanner(PushedRefResolver pushedRefResolver) {
    final SyncEngine syncEngine = new SyncEngine(repository);
    final org.tmatesoft.translator.push2.PlanOptions planOptions = new org.tmatesoft.translator.push2.PlanOptions(
        resolveDefaultBranch(repository), getAuthProvider());
    final List<org.tmatesoft.translator.branchdetect.CandidateFinder> changeProcessors = createChangeProcessors();
    final List<RuleStep> refListeners = createRuleSteps();
    final List<SetupStep> commitHooks = createSetupSteps();
    final List<RefFilter> commitFilters = createRefFilters();

    final org.tmatesoft.translator.push2.PlanBuilder planBuilder = new org.tmatesoft.translator.push2.PlanBuilder();
    planBuilder.setEngine(syncEngine);
    planBuilder.setRefResolver(pushedRefResolver);
    planBuilder.setAuthorsResolver(getAuthorsResolver());
    // The mapGitCommitter flag is passed on to the plan builder as sendAll.
    planBuilder.setSendAll(isMapGitCommitter());
    planBuilder.setOptions(planOptions);
    planBuilder.setChangeProcessors(changeProcessors);
    planBuilder.setRefListeners(refListeners);
    planBuilder.setCommitHooks(commitHooks);
    planBuilder.setCommitFilters(commitFilters);
    planBuilder.setRepository(getLayout());
    planBuilder.setAuthProvider(getAuthProvider());
    return planBuilder.build();
  }

  /**
   * The fetch state of the default remote (Location.SVN), as the repository caches it.
   */
  private static FetchState resolveDefaultBranch(GitSvnRepository repository) {
    // Called twice per finishImpl, once for the committer and once for the plan options, and each
    // call asks the repository again.
    return repository.getFetchState(repository.getRemoteConfig().getRemote(Location.SVN));
  }

  /**
   * The ref-name codec of the pushed location (006 TranslationLocation): the merge message parser
   * resolves a branch named in a merge message by decoding that name with it, as
   * TranslationLocation.mapToGitRef does.
   */
  public void setRefNameBinding(@NotNull final com.miratra.svngitkit.core.internal.RefNameCodec codec) {
    // Overwrites any resolver set through setRefNameResolver. resolve uses only the incoming name,
    // wraps it as a BranchName and lets the codec map it.
    setRefNameResolver(new RefResolver(null) {
      @Override
      public com.miratra.svngitkit.core.fetch.Ref2 resolve(final com.miratra.svngitkit.core.fetch.Ref2 name) {
        return codec.fromPath(com.miratra.svngitkit.core.fetch.BranchName.of(name.getName()));
      }
    });
  }
}
