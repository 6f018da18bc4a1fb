/*
 * Imports Subversion history into a Git repository, one batch of log entries at a time. finishImpl
 * loads the config flags and the remote's fetch state. fetchFrom and fetchUpTo then pick the
 * revision span, and fetchWithRetries drives runFetch under a retry policy, resuming from the last
 * stored revision after a network failure. runFetch builds an editor chain of path filters, a
 * replay editor, a file delta editor and either a gluing ChangeSetEditor or a per-revision
 * CommitEditor, then loops: collectBatch or collectBatchTree reads entries, applyBatch turns them
 * into an SVN update report, and the reached revision is stored. Settings are split between fields
 * of this object and the ConfigHandle inside the SyncOptions held in state, which setState and
 * setIdentityResolver replace.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.ErrorCode;
import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.NetworkException;
import com.miratra.svngitkit.core.internal.AtticRefFactory;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.CancellationChecker;
import com.miratra.svngitkit.core.internal.ChangedPath;
import com.miratra.svngitkit.core.internal.ChangedPaths;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitConfigFile;
import com.miratra.svngitkit.core.internal.GitRef;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.ReportBuilder;
import com.miratra.svngitkit.core.internal.RevisionEntry;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.cursor.BufferedLogSource;
import com.miratra.svngitkit.core.internal.cursor.PushbackIterator;
import com.miratra.svngitkit.core.internal.filter.CachingEditor;
import com.miratra.svngitkit.core.internal.filter.ChangeSetEditor;
import com.miratra.svngitkit.core.internal.filter.CommitEditor;
import com.miratra.svngitkit.core.internal.filter.ErrorTrappingEditor;
import com.miratra.svngitkit.core.internal.filter.DeltaEditor;
import com.miratra.svngitkit.core.internal.filter.EditorContext;
import com.miratra.svngitkit.core.internal.filter.EntryFilter;
import com.miratra.svngitkit.core.internal.filter.FileDeltaEditor;
import com.miratra.svngitkit.core.internal.filter.PathFilterEditor2;
import com.miratra.svngitkit.core.internal.filter.GitTreeEditor;
import com.miratra.svngitkit.core.internal.filter.RepositoryListener;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.filter.PathMatcher2;
import com.miratra.svngitkit.core.internal.filter.RegexPathFilter;
import com.miratra.svngitkit.core.internal.filter.ReplayEditor;
import com.miratra.svngitkit.core.internal.filter.PrefixedEditor;
import com.miratra.svngitkit.core.internal.filter.TreeEditor;
import com.miratra.svngitkit.core.internal.filter.UrlPrefixEditor;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRuleSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.util.SVNDebugLog;

/**
 * Runs a fetch as a BaseEditor: init assigns defaults, beginImpl checks the target revisions and
 * that the required collaborators are non-null, and finishImpl performs the whole fetch with the
 * configured options.
 */
public class RepositoryFetcher extends BaseEditor {

  /**
   * Marks an absent copy-from revision: isCopiedFromGlued ignores copies carrying it, and
   * collectChanges puts it in place of a revision when a copy source binding is missing.
   */
  public static final long NO_REVISION = -1;
  /**
   * collectRoot reports branches one by one only up to this count; with more than 16 it leaves the
   * report as the caller built it, with the single root entry.
   */
  public static final int MAX_DIRECTORY_PATHS = 16;
  /**
   * Key for the per-location config values (minimal revision, ignore regex, include and exclude
   * paths) and for the snapshot-layout check in isLayoutSupported.
   */
  private final Location repositoryKey;
  private final GitRepositoryWriter listener;
  /**
   * When non-null, finishImpl fetches this remote's state directly; otherwise it looks the remote
   * up by repositoryKey.
   */
  private final RemoteInfo sourceBranch;
  /**
   * Shared with the editors built in runFetch; the batch loop stops once its count exceeds
   * maxRevision.
   */
  private final PositionTracker revisionCounter;

  /**
   * Holds both the fetch settings (a ConfigHandle) and the identity resolver; setIdentityResolver
   * swaps in a new holder around the same settings object.
   */
  private SyncOptions state;

  private RevisionMappingListener revisionFilter;
  /**
   * -1 means not known yet. It is loaded from config in loadRepositoryState, filled by
   * updateMinimalRevision and raised after the first batch of a fetch; it also bounds the log
   * reads in resolveCopySources and the first-fetch test in runFetch.
   */
  private long minimalRevision;
  private PropertyRuleSet copier;
  private ProgressListener progressTracker;

  private AtticRefFactory branchFilter;
  private EntryFilter pathFilter;
  private int batchSize;
  private RepositoryListener lineEndings;
  private RevisionNoteStore ignoreRules;
  private RetryPolicy retryPolicy;
  private CopyListener mergeHandler;
  private CleanupListener pathTracker;
  private CommitMessageRewriter fetchOptions;
  /**
   * Head revision cached on first use by resolveBaseRevision, so the span check in fetchFrom and
   * every log read, across retries too, use the same head; -1 means not looked up yet.
   */
  private long latestRevision;
  /**
   * Upper bound on revisionCounter's count; the batch loop in runFetch continues while the count
   * is at most this.
   */
  private long maxRevision = Long.MAX_VALUE;
  /**
   * Passed to whichever of the ChangeSetEditor or CommitEditor runFetch builds.
   */
  private boolean deleted;
  /**
   * Passed to fetchChanges as preserveDepth: when true, added branch paths are reported at the
   * target revision with infinite depth and addCopyPaths runs; when false they go through
   * addLatestPath.
   */
  private boolean nested;
  private boolean includeLabels;
  private boolean includeProperties;
  private boolean includeExternals;
  private boolean includeMergeInfo;
  private boolean includeAll;

  /**
   * Fetches into a given remote; its location doubles as the config key.
   */
  public RepositoryFetcher(GitSvnRepository context, RemoteInfo sourceBranch, GitRepositoryWriter listener) {
    this(context, sourceBranch.getLocation(), sourceBranch, listener);
  }

  /**
   * Fetches whichever remote the config maps to this location, resolved in finishImpl.
   */
  public RepositoryFetcher(GitSvnRepository context, Location repositoryKey, GitRepositoryWriter listener) {
    this(context, repositoryKey, null, listener);
  }

  private RepositoryFetcher(GitSvnRepository context, Location repositoryKey, RemoteInfo sourceBranch, GitRepositoryWriter listener) {
    super(context);
    this.listener = listener;
    this.repositoryKey = repositoryKey;
    this.sourceBranch = sourceBranch;
    this.revisionCounter = new PositionTracker();

    // -1 makes resolveBaseRevision ask the fetch state for the head on first use.
    this.latestRevision = -1;
    this.retryPolicy = RetryPolicy.withAttempts(3);
    this.fetchOptions = CommitMessageRewriter.NOOP;

    this.deleted = true;
    this.batchSize = 100;
    this.nested = false;
  }

  @Override
  protected void beginImpl() {
    ConfigHandle settings = state.getSettings();
    // The target revision is either -1 for HEAD or a positive revision not below the minimal
    // target; target 50 with a minimal target of 60 fails here.
    Log.require(settings.getTargetRevision() == -1 || (settings.getTargetRevision() > 0));
    Log.require((settings.getTargetRevision() == -1) || (settings.getTargetRevision() >= settings.getTargetMinimalRevision()));
    Log.requireNotNull(revisionFilter);
    Log.requireNotNull(listener);
    Log.requireNotNull(copier);
    Log.requireNotNull(pathTracker);
    Log.requireNotNull(fetchOptions);
  }

  @Override
  public void finishImpl(final CommitOption option) {
    // Loaded first because fetchFrom and runFetch read the include flags and minimalRevision it
    // sets; every finishImpl reloads them.
    loadRepositoryState();
    final RemoteConfig remotes = context.getRemoteConfig();
    if (sourceBranch != null) {
      fetchFrom(context.getFetchState(sourceBranch), option);
    } else {
      final RemoteInfo remote = remotes.getRemote(this.repositoryKey);
      fetchFrom(context.getFetchState(remote), option);
    }
  }

  @Override
  protected void init() {
    // setState comes before the setters that write through state.getSettings(), and
    // setIdentityResolver after it, since it rebuilds state from the current settings.
    setState(SyncOptions.createDefault());
    setRevisionFilter(RevisionMappingListener.NOOP);
    setPropertyRules(PropertyRuleSet.NATIVE_EOL);
    setIdentityResolver(IdentityResolver.DEFAULT);
    setBranchFilter(AtticRefFactory.ATTIC_SVN_FACTORY);
    setPathFilter(EntryFilter.NONE);
    setLineEndings((RepositoryListener) null);
    setIgnoreRules(RevisionNoteStore.NO_NOTES);
    setRetryPolicy(RetryPolicy.DEFAULT);
    setMergeHandler((CopyListener) null);
    setPathTracker(CleanupListener.NOOP);
    setFetchOptions(CommitMessageRewriter.NOOP);
  }

  public void setState(SyncOptions state) {
    this.state = state;
  }

  public void setPropertyRules(PropertyRuleSet copier) {
    this.copier = copier;
  }

  public void setRevisionFilter(@NotNull RevisionMappingListener revisionFilter) {
    this.revisionFilter = revisionFilter;
  }

  /**
   * Like the other settings setters below, this writes into the ConfigHandle inside state, so a
   * later setState discards the value.
   */
  public void setLocalBranchToCheckout(Ref2 localBranch) {
    state.getSettings().setLocalBranchToCheckout(localBranch);
  }

  public void setBranchBindingToCheckout(BranchBinding branchBinding) {
    state.getSettings().setBranchBindingToCheckout(branchBinding);
  }

  public void setGlueFeature(boolean glueFeature) {
    state.getSettings().setGlueFeature(glueFeature);
  }

  public void setSendCopyFroms(boolean sendCopyFroms) {
    state.getSettings().setSendCopyFroms(sendCopyFroms);
  }

  public void setTargetRevision(long targetRevision) {
    state.getSettings().setTargetRevision(targetRevision);
  }

  public void setTargetMinimalRevision(long revision) {
    state.getSettings().setTargetMinimalRevision(revision);
  }

  public void setUseLastModifiedRevision(boolean useLastModifiedRevision) {
    state.getSettings().setUseLastModifiedRevision(useLastModifiedRevision);
  }

  public void setGitSvnCompatibleParentSearching(boolean gitSvnCompatibleParentSearching) {
    state.getSettings().setGitSvnCompatibleParentSearching(gitSvnCompatibleParentSearching);
  }

  public void setSkipUuidCheck(boolean skipUuidCheck) {
    state.getSettings().setSkipUuidCheck(skipUuidCheck);
  }

  public void setCreateEmptyDirectories(boolean createEmptyDirectories) {
    state.getSettings().setCreateEmptyDirectories(createEmptyDirectories);
  }

  public void setSubstituteMergeParents(Collection<CommitId> substituteMergeParents) {
    state.getSettings().setSubstituteMergeParents(substituteMergeParents);
  }

  public void setSubstituteRevision(long substituteRevision) {
    state.getSettings().setSubstituteRevision(substituteRevision);
  }

  /**
   * Receives onProgress(configured minimal revision, revision reached, head revision) once per
   * batch in runFetch; null disables it.
   */
  public void setRevisionListener(ProgressListener listener) {
    progressTracker = listener;
  }

  public void setIdentityResolver(IdentityResolver identityResolver) {
    // Keeps the existing settings object, so settings written before this call stay in effect.
    state = new SyncOptions(state.getSettings(), identityResolver);
  }

  public void setBranchFilter(AtticRefFactory branchFilter) {
    this.branchFilter = branchFilter;
  }

  public void setPathFilter(EntryFilter pathFilter) {
    this.pathFilter = pathFilter;
  }

  /**
   * Passed to the log reader as its batch size and to RevisionFinder when it scans for corruption.
   */
  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  public void setNested(boolean nested) {
    this.nested = nested;
  }

  public void setLineEndings(RepositoryListener lineEndings) {
    this.lineEndings = lineEndings;
  }

  public void setIgnoreRules(RevisionNoteStore ignoreRules) {
    this.ignoreRules = ignoreRules;
  }

  public void setRetryPolicy(RetryPolicy retryPolicy) {
    this.retryPolicy = retryPolicy;
  }

  public void setMergeHandler(CopyListener mergeHandler) {
    this.mergeHandler = mergeHandler;
  }

  public void setPathTracker(CleanupListener pathTracker) {
    this.pathTracker = pathTracker;
  }

  public void setFetchOptions(CommitMessageRewriter fetchOptions) {
    this.fetchOptions = fetchOptions;
  }

  public void setMaxRevision(long maxRevision) {
    this.maxRevision = maxRevision;
  }

  public void setOptimizeMinimalRevisionFetch(boolean optimizeMinimalRevisionFetch) {
    state.getSettings().setOptimizeMinimalRevisionFetch(optimizeMinimalRevisionFetch);
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  /**
   * Reads the config file afresh on every fetch; the include flags choose the extra path filters
   * and are passed to every editor of the chain.
   */
  private void loadRepositoryState() {
    GitConfigFile config = context.getConfigFile();
    config.load();

    includeLabels = config.includeLabels();
    includeProperties = config.includeProperties();
    includeExternals = config.includeExternals();
    includeMergeInfo = config.includeMergeInfo();
    includeAll = config.includeAll();

    minimalRevision = config.getMinimalRevision(repositoryKey);
  }

  @SneakyThrows
  private void fetchFrom(FetchState metadata, CommitOption option) {
    final ConfigHandle state = this.state.getSettings();
    Log.getLogger().info("Fetching " + metadata.getRemote().getName() + " up to revision=" + (state
      .getTargetRevision() == -1 ? "HEAD" : state.getTargetRevision()));

    // Head revision of the remote, cached. With a head of 500: target -1 fetches to 500, target
    // 600 throws, target 300 fetches to 300.
    long latestUpstreamRevision = resolveBaseRevision(metadata);
    if (state.getTargetRevision() == -1) {
      fetchUpTo(latestUpstreamRevision, option, metadata);
    } else if (state.getTargetRevision() > latestUpstreamRevision) {
      throw new GitKitException2("Revision r" + state
        .getTargetRevision() + " is not present at " + metadata.getRootUrl());
    } else {
      fetchUpTo(state.getTargetRevision(), option, metadata);
    }
  }

  private long resolveBaseRevision(FetchState metadata) {
    if (latestRevision == -1) {
      latestRevision = metadata.getLatestRevision();
    }
    return latestRevision;
  }

  private void fetchUpTo(long desiredRevision, CommitOption option, FetchState metadata) {
    final ConfigHandle state = this.state.getSettings();
    long latestFetchedRevision = metadata.getLatestFetchedRevision();
    // -1 means nothing fetched yet; counting from 0 lets the log start at r1.
    if (latestFetchedRevision == -1) {
      latestFetchedRevision = 0;
    }
    // In a snapshot layout only the desired revision itself is read: the minimal target becomes
    // the desired revision, so start is one below it, and desired 500 gives start 499.
    if (isLayoutSupported()) {
      state.setTargetMinimalRevision(desiredRevision);
    } else {
      // Otherwise the minimal revision is looked up once and saved to config.
      updateMinimalRevision(metadata);
    }

    final long start;
    if (state.getTargetMinimalRevision() <= 0) {
      start = 0;
    } else {
      // One below the minimal target, because the log is read from the revision after the base: a
      // minimal target of 60 gives start 59, and the log begins at r60.
      start = state.getTargetMinimalRevision() - 1;
      // Reads and writes the config file of the repository layout, and saves only when the stored
      // value differs.
      final GitConfigFile repositoryState = new GitConfigFile(context.getLayout()
        .getConfigFile(), context);
      repositoryState.load();
      if (repositoryState.getMinimalRevision(metadata.getLocation()) != state.getTargetMinimalRevision()) {
        repositoryState.setMinimalRevision(metadata.getLocation(), state.getTargetMinimalRevision());
        repositoryState.save();
      }
    }

    // Whichever is later: with r120 fetched and start 59, fetching continues from 120.
    final long revision = Math.max(latestFetchedRevision, start);
    // Already up to date; a snapshot layout always refetches its single revision.
    if (revision >= desiredRevision && !isLayoutSupported()) {
      return;
    }
    // The last argument is true when the minimal revision moved past what was fetched, and
    // runFetch treats that like a first batch.
    fetchWithRetries(revision, desiredRevision, option, metadata, revision > latestFetchedRevision);
  }

  /**
   * Runs only while minimalRevision is unknown: takes the value from the fetch state, falls back
   * to the minimal target, and persists the result.
   */
  private void updateMinimalRevision(FetchState metadata) {
    final ConfigHandle state = this.state.getSettings();
    if (minimalRevision != -1) {
      return;
    }
    minimalRevision = metadata.getMinimalRevision();
    if (minimalRevision == -1) {
      minimalRevision = state.getTargetMinimalRevision();
    }
    saveMinimalRevision(metadata);
  }

  private void saveMinimalRevision(FetchState metadata) {
    final GitConfigFile repositoryState = new GitConfigFile(context.getLayout().getConfigFile(), context);
    repositoryState.load();
    if (repositoryState.getMinimalRevision(metadata.getLocation()) != minimalRevision) {
      repositoryState.setMinimalRevision(metadata.getLocation(), minimalRevision);
      repositoryState.save();
    }
  }

  @SneakyThrows
  private void fetchWithRetries(long source, long target, CommitOption option, FetchState metadata, final boolean wasRefetch) {
    // A null policy set through setRetryPolicy falls back to DEFAULT.
    RetryPolicy policy = retryPolicy == null ? RetryPolicy.DEFAULT : retryPolicy;
    // One-element arrays, so that the anonymous CommitOption below can update them across
    // attempts.
    final long[] previousProcessed = new long[] {0};
    final long[] processed = new long[] {0};
    final boolean[] fetched = new boolean[1];
    NetworkException error = null;
    policy.start();
    while (policy.canRetry()) {
      try {
        fetched[0] = false;
        runFetch(source, target, new CommitOption() {

          @Override
          public void onRange(long previousProcessedCount, long processedCount) {
            // Records that this attempt got through at least one batch, which changes how the
            // failure is counted below.
            fetched[0] = true;
            option.onRange(previousProcessed[0] + previousProcessedCount, previousProcessed[0] + processedCount);
            processed[0] = previousProcessedCount;
          }

          @Override
          public void onEntry(long revision, String operation, boolean changed, NotificationMessage message,
                              long currentRevision) {
            option.onEntry(revision, operation, changed, message, currentRevision);
          }

          @Override
          public void checkCancelled() {
            option.checkCancelled();
          }

        }, metadata, wasRefetch);
        // Success clears any error left by an earlier attempt before leaving the loop.
        error = null;
        break;
      } catch (final NetworkException e) {
        error = e;
      } catch (GitKitException2 e) {
        // Other failures go to handleFetchError, which inspects the cause chain and rethrows.
        handleFetchError(target, metadata, e, e, option);
        continue;
      }
      if (fetched[0]) {
        // An attempt that stored some batches is reported to the policy apart from one that made
        // no progress.
        policy.failedAfterProgress();
      } else {
        policy.failed();
      }
      if (policy.canRetry()) {
        Log.getLogger().warn("Temporary network problems, retrying", error);
      }
      // Folds this attempt's progress into the offset used by later attempts.
      previousProcessed[0] += processed[0];
      processed[0] = 0;
      // Resumes after the last batch stored by updateRevision, never before the previous start.
      source = Math.max(metadata.getLatestFetchedRevision(), source);
    }
    // Retries exhausted: the last network failure propagates.
    if (error != null) {
      throw error;
    }
  }

  @SneakyThrows
  private void handleFetchError(long target, FetchState metadata, Throwable error,
                                GitKitException2 original, @NotNull CommitOption option) {
    // A link in the cause chain carrying code MAYBE_ISSUE4129 triggers a scan of the repository
    // for the damaged revision; the scan reports progress through the same option.
    if (error instanceof GitKitException && ((GitKitException) error).getCode() == ErrorCode.MAYBE_ISSUE4129) {
      final long revision;
      try {
        option.onEntry(metadata.getLatestFetchedRevision(), "", false, new NotificationMessage("Error: potential corruption detected. Verifying repository..."), -1);
        revision = RevisionFinder.findRevisionInRepository(metadata, target, batchSize, option);
      } catch (GitKitException2 e) {
        // A failing scan is reported with the original failure kept as its cause.
        throw new GitKitException2(
          "An error occurred while checking, if Subversion repository is corrupted: " + e.getMessage(), original);
      }
      // A valid revision number from the scan means the damaged revision was located; otherwise
      // the walk down the chain continues.
      if (SVNRevision.isValidRevisionNumber(revision)) {
        throw new GitKitException(ErrorCode.ISSUE4129,
                                  "The Subversion repository is corrupted at revision r" + revision + " because of Subversion issue http://subversion.apache.org/docs/issue4129 .\n" +
                                    "To prevent this error in the futureupdate your Subversion server version to 1.7.5 or to 1.6.18.\n" +
                                    "To recover your repository perform svnadmin dump/load procedure:\n" +
                                    "$ svnadmin dump path/to/svn/repository > repo.dump\n" +
                                    "$ svnadmin create path/for/recovered/svn/repository\n" +
                                    "$ svnadmin load path/for/recovered/svn/repository < repo.dump\n" +
                                    "After that please re-clone the repository.",
                                  original);
      }
    }
    // Recurses down the cause chain; when the chain ends without a match, the original exception
    // is rethrown.
    final Throwable cause = error.getCause();
    if (cause != null) {
      handleFetchError(target, metadata, cause, original, option);
    } else {
      throw original;
    }
  }

  @SneakyThrows
  private void runFetch(long baseRevision, long headRevision, CommitOption option, FetchState metadata,
                        boolean wasRefetched) throws NetworkException, GitKitException2 {
    Log.require(headRevision >= 0);
    Log.require(baseRevision >= 0);
    long latestFetchedRevision = metadata.getLatestFetchedRevision();
    // With no known minimal revision the bound is r1, so a repository with nothing fetched (0)
    // counts as a first fetch; with minimal r200 and r150 fetched it does too.
    final boolean isFirstFetch = latestFetchedRevision < Math.max(1, minimalRevision);
    Log.getLogger().debug("Running fetch: " +
                            "baseRevision=" + baseRevision + ", " +
                            "targetRevision=" + headRevision + ", " +
                            "latestFetchedRevision=" + latestFetchedRevision + ", " +
                            "minimalRevision=" + minimalRevision + ", " +
                            "firstFetch=" + isFirstFetch);

    final ConfigHandle state = this.state.getSettings();
    // The repository UUID is checked against the stored one unless that check is skipped.
    if (!state.isSkipUuidCheck()) {
      metadata.verifyUuid();
    }
    CommitBuilders.prepare(metadata);
    final RemoteInfo remote = metadata.getRemote();
    final BranchInfo branchInfo = remote.getBranchInfo();
    // Collects the path filters and editors; the editors below take its combined path filter, and
    // it is closed in the finally block.
    PathFilterEditor2 chainBuilder =
      new PathFilterEditor2(metadata, remote.getBranchInfo(), option, revisionCounter);
    // Leaving this block with "break" skips the early return and continues with the initial checkout
    fetchLoop:
    {
      try {
        final String rootPath = metadata.getRootPath();
        final TreeEditor input;
        final ChangeSetEditor output;
        final EditorContext registrator;
        // In glue mode a single ChangeSetEditor registers entries and also receives the delta;
        // otherwise a GitTreeEditor registers and a CommitEditor built around it receives the
        // entries.
        if (state.isGlueFeature()) {
          input = null;
          output = new ChangeSetEditor(context, metadata, chainBuilder.getPathFilter(),
                                       state.isGitSvnCompatibleParentSearching(), includeLabels, includeProperties,
                                       includeExternals, includeAll, includeMergeInfo, rootPath, revisionCounter, deleted);
          registrator = output;
        } else {
          registrator = new GitTreeEditor(context, metadata, chainBuilder.getPathFilter(), includeLabels, includeProperties, includeExternals, includeAll);
          output = null;
          input = new CommitEditor(registrator, context, metadata, state.isGitSvnCompatibleParentSearching(),
                                   rootPath, includeMergeInfo, revisionCounter, deleted);
        }
        registrator.setPropertyRules(copier);
        // The substituted revision and merge parents apply only to the per-revision CommitEditor.
        if (!state.isGlueFeature()) {
          input.setPinnedRevision(state.getSubstituteRevision());
          input.setCommits(state.getSubstituteMergeParents());
        }
        // Optional filters follow the include flags; the dot-git, admin directory and submodule
        // filters always apply, followed by this location's ignore regex and include or exclude
        // lists.
        if (includeLabels) {
          chainBuilder.addFilter(PathFilter.gitIgnoreFilter);
        }
        if (includeProperties) {
          chainBuilder.addFilter(PathFilter.gitAttributesFilter);
        }
        if (includeExternals || includeAll) {
          chainBuilder.addFilter(PathFilter.gitSvnModulesFilter);
        }
        chainBuilder.addFilter(PathFilter.dotGitFilter);
        chainBuilder.addFilter(PathFilter.adminDirFilter);
        chainBuilder.addFilter(PathFilter.gitModulesFilter);
        if (includeAll) {
          chainBuilder.addFilter(PathFilter.gitSvnAttributesFilter);
        }
        chainBuilder.addFilter(new RegexPathFilter(context.getConfigFile()
                                                     .getIgnoreRegex(repositoryKey)));
        chainBuilder.addFilter(PathMatcher2
                                 .fromLists(context.getConfigFile().getIncludePaths(repositoryKey), context
                                   .getConfigFile().getExcludePaths(repositoryKey)));
        ReplayEditor replay =
          new ReplayEditor(registrator, context, metadata, chainBuilder.getPathFilter(),
                           includeLabels, includeProperties, includeExternals, includeAll);
        FileDeltaEditor fileEditor = new FileDeltaEditor(
          registrator,
          context,
          metadata,
          chainBuilder.getPathFilter(),
          option,
          revisionCounter,
          includeLabels,
          includeProperties,
          includeExternals,
          includeAll);
        // Replay is added before the glue or commit editor, and the file delta editor is set on
        // its own.
        chainBuilder.addEditor(replay);
        chainBuilder.setFileEditor(fileEditor);
        if (state.isGlueFeature()) {
          chainBuilder.addEditor(output);
        } else {
          chainBuilder.addEditor(input);
        }
        // The root path itself is reported only in a non-snapshot layout whose root maps to a
        // branch whose ref already exists.
        if (isLayoutSupported()) {
          chainBuilder.setIncludeRoot(false);
        } else {
          BranchBinding root = branchInfo.findBranch("");
          if (root != null && context.findRef(root.getRefName()) != null) {
            chainBuilder.setIncludeRoot(true);
          }
        }
        long latestMappedRevision = baseRevision;
        SVNRepository session = metadata.getRepository();
        session.setCanceller(new CancellationChecker(option));
        // The layout is probed at the revision after the base, capped at the head: base 120 with
        // head 500 gives r121, and base 500 with head 500 gives r500.
        long baseLayoutRevision = Math.min(baseRevision + 1, headRevision);

        // A null entry means the root does not exist at that revision.
        SVNDirEntry baseEntry = session.info("", baseLayoutRevision);
        if (baseEntry != null && baseEntry.getKind() == SVNNodeKind.FILE) {
          throw new GitKitException2("Cannot fetch " + metadata
            .getRootUrl() + " : it points to a file");
        }
        boolean baseLayoutAvailable = baseEntry != null;
        // Root missing at the base: if it is also missing at the head there is nothing to fetch,
        // and the return skips both the checkout and the stored revision.
        if (!baseLayoutAvailable) {
          SVNDirEntry headEntry = session.info("", headRevision);
          if (headEntry == null) {
            return;
          } else if (headEntry.getKind() == SVNNodeKind.FILE) {
            throw new GitKitException2("Cannot fetch " + metadata
              .getRootUrl() + " : it points to a file");
          }
        }

        // Treated as a first batch when nothing was fetched, when the minimal revision moved past
        // the fetched one, or when the layout is a snapshot.
        boolean firstBatch = isFirstFetch || wasRefetched || isLayoutSupported();

        // With useLastModifiedRevision on a first batch, the log starts at the root's last-changed
        // revision instead of the revision after the base.
        BufferedLogSource fetchRange = metadata.openLog(baseEntry != null && state.isUseLastModifiedRevision() && firstBatch ?
                                                                  baseEntry.getRevision() :
                                                                  baseLayoutRevision, headRevision, minimalRevision, resolveBaseRevision(metadata), this.state.getContext(),
                                                                firstBatch, batchSize);
        // While true, applyBatch reports the root as a whole at the target revision rather than as
        // a delta from the base; it is cleared after the first batch.
        boolean hasNoFirstLayoutEntry = !baseLayoutAvailable || firstBatch;
        PushbackIterator iterator = fetchRange.openBuffered();
        // Carries the span of revisions with unresolvable copy sources from one batch to the next.
        RevisionRange reportedDeletions = null;
        do {
          option.checkCancelled();
          BatchResult batch;
          if (state.isGlueFeature()) {
            batch = collectBatch(iterator, output, branchInfo, firstBatch, reportedDeletions, chainBuilder
                                   .getPathFilter(),
                                 option);
          } else {
            batch = collectBatchTree(iterator, input, branchInfo, firstBatch, reportedDeletions, chainBuilder
                                       .getPathFilter(),
                                     option);
          }
          // No further entry touches the layout, so this leaves the labelled block for the
          // checkout step.
          if (batch == null) {
            break fetchLoop;
          }
          // Outside snapshot layouts, a first batch raises the minimal revision to its first glued
          // revision: pending r56 gives minimal r57, saved only when positive.
          if ((minimalRevision < (batch.pendingRevision + 1)) && firstBatch && !isLayoutSupported()) {
            minimalRevision = batch.pendingRevision + 1;
            if (minimalRevision > 0) {
              saveMinimalRevision(metadata);
            }
          }

          reportedDeletions = batch.range;

          // The revision the batch is reported from: its last revision when reporting as a whole,
          // else the revision before the batch, else the last mapped revision.
          long currentRevision = hasNoFirstLayoutEntry ? batch.lastRevision :
                                 batch.pendingRevision != -1 ? batch.pendingRevision : latestMappedRevision;

          // Unresolved copies between this revision (excluded) and the head (included) turn off
          // the flag that reaches the update as its sendCopyFromArgs.
          if (reportedDeletions != null && new RevisionRange(currentRevision, RangeBound.EXCLUDING, headRevision, RangeBound.INCLUDING, Long.MAX_VALUE).overlaps(reportedDeletions)) {
            batch.reportable = false;
          }
          // Copy-from arguments are requested only when enabled in settings and the batch is
          // neither a first batch nor reported as a whole.
          batch.reportable = batch.reportable && state.isSendCopyFroms() && !hasNoFirstLayoutEntry && !firstBatch;
          // The reported range starts at the configured minimal revision, with -1 shown as 0.
          if (progressTracker != null) {
            long previousRevision = this.context
              .getConfigFile().getMinimalRevision(repositoryKey);
            if (previousRevision == -1) {
              previousRevision = 0;
            }
            progressTracker
              .onProgress(previousRevision, currentRevision, headRevision);
          }
          final long previousRevision = latestMappedRevision;
          // The editors see the last mapped revision as the base of this batch.
          chainBuilder.setRevision(latestMappedRevision);
          applyBatch(batch, metadata, branchInfo, chainBuilder, currentRevision, hasNoFirstLayoutEntry, rootPath, chainBuilder
            .getPathFilter(), this.nested, option);

          // In glue mode the glued revisions are written out before the next batch.
          flushChanges(output);

          firstBatch = false;
          hasNoFirstLayoutEntry = false;

          latestMappedRevision = batch.lastRevision;
          // Stored after every batch, so a retry in fetchWithRetries resumes from here.
          updateRevision(metadata, batch.lastRevision);

          // Drops the part of the span this batch covered: [130, 180] after a batch ending at r150
          // becomes [151, 180], and after one ending at r190 it is cleared.
          if (reportedDeletions != null) {
            if (reportedDeletions.getEnd() <= batch.lastRevision) {
              reportedDeletions = null;
            } else {
              reportedDeletions = new RevisionRange(
                Math.max(reportedDeletions.getStart(), batch.lastRevision + 1), RangeBound.INCLUDING, reportedDeletions
                .getEnd(), RangeBound.INCLUDING, Long.MAX_VALUE);
            }
          }

          // Progress as (revisions done, revisions in total) relative to the base: base 100, a
          // batch ending at r140 and head 300 give (40, 200).
          option.onRange(Math.max(0, batch.lastRevision - baseRevision), Math.max(0, headRevision - baseRevision));

          // Garbage collection runs only on a writable repository with no substituted parents or
          // revision, and with ignoreRules unset or NO_NOTES.
          if (!context.isReadOnly() && state.getSubstituteMergeParents() == null && state.getSubstituteRevision() == -1 && (ignoreRules == null || ignoreRules == RevisionNoteStore.NO_NOTES)) {
            pathTracker.runGarbageCollection(this.context.getExternalStorage(), previousRevision, batch.lastRevision, revisionCounter);
          }
        } while (revisionCounter.getCount() <= maxRevision);
      } catch (final SVNException e) {
        // SVN failures are converted by GitKitException2.fromSvn.
        throw GitKitException2.fromSvn(e);
      } finally {
        if (chainBuilder != null) {
          chainBuilder.close();
        }
      }
      // A normal end of the loop returns here, so the checkout below runs only after the break.
      return;
    }
    // Checks out the configured binding, or the layout's default branch when none is set.
    final BranchBinding copier = state.getBranchBindingToCheckout() == null ? branchInfo.getDefaultBranch() : state.getBranchBindingToCheckout();
    final Ref2 target = state.getLocalBranchToCheckout();
    // Only on a first fetch into a non-bare repository, and only when a local branch was chosen.
    if (isFirstFetch && copier != null && target != null && !context.isBare()) {
      checkoutBranch(context, repositoryKey, headRevision, target, copier, listener);
    }
    // Entries after the last batch touch nothing in the layout, so the head itself is stored as
    // fetched.
    updateRevision(metadata, headRevision);
  }

  /**
   * Snapshot layouts record fetched revisions through storeFetchedRevision; others move the
   * latest-fetched marker.
   */
  protected void updateRevision(FetchState metadata, long fetchedRevision) {
    if (isLayoutSupported()) {
      metadata.storeFetchedRevision(fetchedRevision);
    } else {
      metadata.setLatestFetchedRevision(fetchedRevision);
    }
  }

  private boolean isLayoutSupported() {
    return context.isSnapshot(repositoryKey);
  }

  /**
   * In per-revision mode the argument is null, and the glue check keeps it untouched.
   */
  private void flushChanges(ChangeSetEditor directEditor) {
    if (state.getSettings().isGlueFeature()) {
      directEditor.flush();
      // The next batch glues its own revisions, starting from none.
      directEditor.clearEntries();
    }
  }

  private void applyBatch(BatchResult batch, FetchState metadata, BranchInfo branchInfo, DeltaEditor editor,
                          long baseRevision, boolean hasNoFirstLayoutEntry, String rootPath, PathFilter pathChecker,
                          boolean nested, CommitOption option)
    throws GitKitException2, SVNException {
    try {
      // Per-branch fetching applies only when it is enabled, the minimal revision is above 1, the
      // batch is reported as a whole, and the layout is not a snapshot and has several branches;
      // when it finds no branches, fetchChanges runs instead.
      if (state.getSettings().isOptimizeMinimalRevisionFetch() && minimalRevision > 1 && hasNoFirstLayoutEntry && !isLayoutSupported() && !branchInfo
        .isSingleBranch()
          && fetchBranchesSeparately(metadata, branchInfo, editor, batch.reportable, batch.changes, batch.lastRevision, baseRevision, hasNoFirstLayoutEntry, rootPath, pathChecker, option)) {
        return;
      }
      fetchChanges(metadata, branchInfo, editor, batch.reportable, batch.changes, batch.lastRevision, baseRevision, hasNoFirstLayoutEntry, rootPath, pathChecker, nested, option);
    } catch (GitKitException2 e) {
      // A failed batch is discarded before the exception leaves, so its entries are not applied
      // later.
      batch.discard();
      throw e;
    } catch (SVNException e) {
      batch.discard();
      throw e;
    }
  }

  /**
   * Glues consecutive log entries into one batch for the ChangeSetEditor; the first unsuitable
   * entry is pushed back onto the iterator to open the next batch. Returns null when no entry
   * touched the layout.
   */
  private BatchResult collectBatch(PushbackIterator<RevisionEntry> iterator, ChangeSetEditor directEditor, BranchInfo branchInfo,
                                   boolean isFirstFetch, RevisionRange reportedDeletions,
                                   PathFilter pathChecker, CommitOption option) {
    boolean allowUseRef = true;
    boolean suitableChangesetNotFound = true;
    ChangedPaths includedChanges = new ChangedPaths();
    List<RevisionEntry> entries = new ArrayList<>();
    while (iterator.hasNext()) {
      option.checkCancelled();
      final RevisionEntry entry = iterator.next();
      Log.getLogger().debug("Processing log entry for r" + entry.getRevision());
      if (entry.hasUnresolvableCopySource()) {
        Log.getLogger().debug("The log entry has unresolvable copy source");
        // Widens the span of unresolvable copies to include this entry: [130, 130] and r140 give
        // [130, 140].
        if (reportedDeletions == null) {
          reportedDeletions = new RevisionRange(entry.getRevision(), RangeBound.INCLUDING, entry.getRevision(), RangeBound.INCLUDING, Long.MAX_VALUE);
        } else if (!reportedDeletions.contains(entry.getRevision())) {
          reportedDeletions = new RevisionRange(Math.min(reportedDeletions.getStart(), entry.getRevision()), RangeBound.INCLUDING, Math.max(reportedDeletions.getEnd(), entry.getRevision()), RangeBound.INCLUDING, Long.MAX_VALUE);
        }
      }
      if (RevisionFinder.hasChangesInLayout(entry, branchInfo) || isFirstFetch) {
        Log.getLogger().debug("The log entry has changes within layout \"" + branchInfo + "\"");
        suitableChangesetNotFound = false;
        boolean isSuitableEntry;
        // On a first batch only one entry is glued: the first is accepted while nothing is glued,
        // and the second is pushed back.
        if (isFirstFetch) {
          Log.getLogger().debug("\"First\" fetch");
          isSuitableEntry = directEditor.getGluedRevisions().length == 0;
        } else {
          Log.getLogger().debug("\"Normal\" fetch");
          isSuitableEntry = true;
        }
        if (isSuitableEntry) {
          Log.getLogger().debug("Checking that the log entry doesn't change any branch");
          // After the first entry, any entry touching a branch path itself ends the batch.
          isSuitableEntry = noBranchChange(includedChanges, entry, branchInfo);
        }
        if (isSuitableEntry) {
          Log.getLogger()
             .debug("Checking that the log entry is not copied from another glued revision");
          // An entry copying from a revision at or after the batch's first glued revision ends the
          // batch.
          isSuitableEntry = !isCopiedFromGlued(entries, entry);
        }
        if (isSuitableEntry) {
          Log.getLogger()
             .debug("Checking that the log entry change is distinguishable");
          // tryAdd refuses changes that cannot be told apart from those already glued.
          isSuitableEntry = includedChanges.tryAdd(entry);
        }
        if (isSuitableEntry) {
          Log.getLogger().debug("The log entry is good, take it");
          directEditor.addEntry(entry);
          entries.add(entry);
          // A single cross-branch copy in the batch turns the flag off for the whole batch.
          allowUseRef = allowUseRef && !hasCrossBranchChange(entry, branchInfo, pathChecker);
        } else {
          Log.getLogger().debug("The log entry is not good, postpone it");
          iterator.push(entry);
          break;
        }
        // Editor options are set again for every accepted entry.
        directEditor.setFirstFetch(isFirstFetch);
        directEditor.setLineEndings(lineEndings);
        directEditor.setBranchFilter(branchFilter);
        directEditor.setPathFilter(pathFilter);
        directEditor.setIgnoreRules(ignoreRules);
        directEditor.setFetchOptions(fetchOptions);
      } else {
        Log.getLogger().debug("The log entry doesn't for have changes within layout \"" + branchInfo + "\"");
      }
      // Matching paths are reported to mergeHandler for every entry consumed, including entries
      // outside the layout.
      RevisionFinder.reportMatchingPaths(branchInfo, entry, mergeHandler);
    }
    // Reached when no entry touched the layout before the log ran out.
    if (suitableChangesetNotFound) {
      return null;
    }
    long[] groupedNumbers = directEditor.getGluedRevisions();
    StringBuilder builder = new StringBuilder("Glued " + groupedNumbers.length + " revisions: ");
    for (int i = 0; i < groupedNumbers.length; ++i) {
      builder.append(groupedNumbers[i]);
      if (i != groupedNumbers.length - 1) {
        builder.append(',').append(' ');
      }
    }
    Log.getLogger().log(builder.toString());
    directEditor.setRevisionFilter(revisionFilter);

    boolean containsRootEntry = containsRootEntry(entries);
    // The pending revision is the one before the first glued revision, unless an entry changes the
    // root path, in which case it is -1; glued r57 and r58 give 56.
    return new BatchResult(this, allowUseRef, includedChanges.getLastRevision(), includedChanges, entries,
                           !containsRootEntry && groupedNumbers[0] > 0 ? groupedNumbers[0] - 1 : -1, reportedDeletions);
  }

  /**
   * With a batch starting at r57, an entry copying from r58 returns true, while a copy from r50
   * does not.
   */
  private boolean isCopiedFromGlued(List<RevisionEntry> entries, RevisionEntry entry) {
    if (entries.size() == 0) {
      return false;
    }
    final long startGluedRevision = entries.get(0).getRevision();
    final ChangedPaths paths = entry.getChangedPaths();
    for (String path : paths.getPaths()) {
      final ChangedPath changedPath = paths.get(path);
      if (changedPath.isCopied() && changedPath.getCopyFromPath() != null && changedPath.getCopyFromRevision() !=
                                                                            NO_REVISION && changedPath
            .getCopyFromRevision() >= startGluedRevision) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a batch holding just the next entry that touches the layout, or any entry on a first
   * batch; skipped entries before it still count toward allowUseRef and are reported to
   * mergeHandler. Returns null when the log runs out.
   */
  private BatchResult collectBatchTree(PushbackIterator<RevisionEntry> iterator, TreeEditor directEditor, BranchInfo branchInfo, boolean isFirstFetch,
                                       RevisionRange reportedDeletions,
                                       PathFilter pathChecker, CommitOption option) {
    boolean allowUseRef = true;
    while (iterator.hasNext()) {
      option.checkCancelled();
      final RevisionEntry entry = iterator.next();
      Log.getLogger().debug("Processing log entry for r" + entry.getRevision());
      boolean skip = !RevisionFinder.hasChangesInLayout(entry, branchInfo) && !isFirstFetch;
      allowUseRef = allowUseRef && !hasCrossBranchChange(entry, branchInfo, pathChecker);
      if (skip) {
        Log.getLogger().debug("The log entry doesn't for have changes within layout \"" + branchInfo + "\"");
      } else {
        directEditor.addEntry(entry);
        directEditor.setFirstFetch(isFirstFetch);
        directEditor.setBranchFilter(branchFilter);
        directEditor.setPathFilter(pathFilter);
        directEditor.setRevisionFilter(revisionFilter);
        directEditor.setLineEndings(lineEndings);
        directEditor.setIgnoreRules(ignoreRules);
        directEditor.setFetchOptions(fetchOptions);
      }
      RevisionFinder.reportMatchingPaths(branchInfo, entry, mergeHandler);
      if (!skip) {
        boolean containsRootEntry = hasRootCopy(entry);
        // The pending revision is the entry's revision minus one, so r57 gives 56; it is -1 when
        // the entry changes the root path or is r0.
        return new BatchResult(this, allowUseRef, entry.getRevision(), entry.getChangedPaths(), Collections.singletonList(entry),
                               !containsRootEntry && entry.getRevision() > 0 ? entry.getRevision() - 1 : -1, reportedDeletions);
      }
    }
    return null;
  }

  /**
   * The first entry of a batch is always accepted; later ones are refused when any changed path is
   * itself a branch path.
   */
  private boolean noBranchChange(ChangedPaths includedChanges, RevisionEntry entry, BranchInfo branchInfo) {
    if (includedChanges.isEmpty()) {
      return true;
    }
    for (String orfan : entry.getChangedPaths().getPaths()) {
      if (branchInfo.findBranch(orfan) != null) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when one of the changed paths is the empty root path.
   */
  private boolean hasRootCopy(@NotNull RevisionEntry entry) {
    for (String path : entry.getChangedPaths().getPaths()) {
      if (path.length() == 0) {
        return true;
      }
    }
    return false;
  }

  private boolean containsRootEntry(@NotNull Collection<RevisionEntry> entries) {
    for (RevisionEntry entry : entries) {
      if (hasRootCopy(entry)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Points the local branch at the commit of the bound remote ref, moves HEAD onto it, records
   * tracking, then writes the working tree through the listener.
   */
  @SneakyThrows
  static void checkoutBranch(@NotNull GitSvnRepository context, @NotNull Location repositoryKey, long revision,
                             @NotNull Ref2 target, @NotNull BranchBinding copier,
                             @NotNull GitRepositoryWriter listener) {
    Log.getLogger().info("Checking out " + copier.getRefName() + " as " + target + " to the working tree");
    RefUpdate2.setRefKeepLog(context, target, context.findCommit(copier.getRefName()), true);
    RefUpdate2.pointHeadTo(context, target);
    Log.getLogger().info("Setting  " + target + " to track " + copier.getRefName());
    context.setBranchTracking(target, repositoryKey, copier);
    try {
      listener.commitTree(context, GitRef.DEFAULT, true);
    } catch (IOException e) {
      throw GitKitException2.fromIO(e);
    }
  }

  /**
   * Builds one update report for a batch and runs it. The root is reported at the target when
   * reporting as a whole, with collectRoot adding per-branch entries, and at the base otherwise,
   * with collectChanges adding the structural changes. Each copied branch found along the way is
   * then fetched by its own switch.
   */
  private void fetchChanges(FetchState metadata, BranchInfo branchInfo, DeltaEditor editor,
                            boolean getContents, ChangedPaths changedPaths,
                            long targetRevision,
                            long baseRevision, boolean hasNoFirstLayoutEntry, @NotNull String rootPath,
                            PathFilter pathChecker,
                            boolean nested, CommitOption option)
    throws GitKitException2, SVNException {
    ReportBuilder reporter = new ReportBuilder();
    reporter.addPathWithDepth("", hasNoFirstLayoutEntry ? targetRevision : baseRevision, hasNoFirstLayoutEntry, SVNDepth.INFINITY);
    Set<ChangedPath> copiedBranches = new HashSet<>();
    Set<ChangedPath> deletedBranches = new HashSet<>();

    if (!hasNoFirstLayoutEntry) {
      reporter = collectChanges(metadata, branchInfo, reporter, copiedBranches, deletedBranches, targetRevision, baseRevision, changedPaths, true, pathChecker, nested);
    } else {
      reporter = collectRoot(metadata, branchInfo, reporter, targetRevision);
    }
    // Paths in the update are relative to the root URL, so a non-empty root path is prefixed back
    // on.
    DeltaEditor suitableEditor = rootPath.length() == 0 ? editor : new UrlPrefixEditor(editor, rootPath);
    updateEditor(metadata, suitableEditor, getContents, deletedBranches, targetRevision, reporter, option);

    for (ChangedPath path : copiedBranches) {
      switchBranch(metadata, editor, reporter, targetRevision, path.getPath(), path.getCopyFromPath(), path.getCopyFromRevision(), option);
    }
  }

  /**
   * Lists the branches at the target, updates the first one in full, then brings in each other
   * branch by switching from an already fetched branch, chosen by nextPair from the copy sources.
   * Returns false when no branch exists, so the caller uses fetchChanges instead.
   */
  private boolean fetchBranchesSeparately(FetchState metadata, BranchInfo branchInfo, DeltaEditor editor,
                                          boolean getContents,
                                          ChangedPaths changedPaths,
                                          long targetRevision, long baseRevision,
                                          boolean hasNoFirstLayoutEntry,
                                          @NotNull String rootPath,
                                          PathFilter pathChecker,
                                          CommitOption option) throws SVNException, GitKitException2 {
    List<String> availableBranches = listBranches(metadata, branchInfo, targetRevision);
    if (availableBranches == null || availableBranches.size() == 0) {
      return false;
    }
    String firstBranch = availableBranches.get(0);
    fetchSingleBranch(metadata, editor, getContents, targetRevision, option, firstBranch);

    final Map<String, String> originBranches = new HashMap<>();
    final Map<String, Long> originRevisions = new HashMap<>();
    // Also drops from availableBranches every branch whose log read fails authentication.
    resolveCopySources(metadata, availableBranches, targetRevision, originBranches, originRevisions);
    final Set<String> fetchedBranches = new HashSet<>();
    fetchedBranches.add(firstBranch);

    final ReportBuilder reporter = new ReportBuilder();
    // The latest-revision marker is held while the extra branches are switched, and enabled again
    // afterwards.
    metadata.setUpdateLatest(false);
    // Each pass fetches one more branch, and nextPair returns a pair while any remains, so all
    // listed branches are fetched.
    for (int i = 1; i < availableBranches.size(); ++i) {
      BranchPair branchPair = nextPair(firstBranch, availableBranches, fetchedBranches, originBranches, originRevisions);
      if (branchPair == null) {
        break;
      }
      switchBranch(metadata, editor, reporter, targetRevision, branchPair.key, branchPair.value, targetRevision, option);
      fetchedBranches.add(branchPair.key);
    }
    metadata.setUpdateLatest(true);
    Log.requireEquals(fetchedBranches.size(), availableBranches.size());
    return true;
  }

  // Picks a pending branch together with an already fetched branch to switch from
  private BranchPair pickBranchPair(List<String> availableBranches, Set<String> fetchedBranches,
                                    Map<String, String> originBranches, Map<String, Long> originRevisions,
                                    boolean useFallbackBranch, boolean collectNearest) {
    String nextBranch = null;
    String nextOriginBranch = null;
    long minRevisionsDelta = Long.MAX_VALUE;
    for (String currentBranch : availableBranches) {
      if (fetchedBranches.contains(currentBranch)) {
        continue;
      }
      final String originBranch = originBranches.get(currentBranch);
      final Long originRevision = originRevisions.get(currentBranch);
      if (originBranch == null || originRevision == null) {
        continue;
      }
      for (Map.Entry<String, Long> entry : originRevisions.entrySet()) {
        final String key = entry.getKey();
        final Long value = entry.getValue();
        // With useFallbackBranch, only fetched branches copied from the same origin are
        // candidates.
        if (useFallbackBranch && !originBranch.equals(originBranches.get(key))) {
          continue;
        }
        if (!fetchedBranches.contains(key)) {
          continue;
        }
        // Distance between the two copy revisions; with collectNearest the smallest wins. A
        // pending b copied at r300, with fetched c at r280 and d at r100, is paired with c, 20
        // apart.
        long delta = value == null ? Long.MAX_VALUE : Math.abs(originRevision.intValue() - value.intValue());
        if (collectNearest && delta >= minRevisionsDelta) {
          continue;
        }
        nextBranch = currentBranch;
        nextOriginBranch = key;
        minRevisionsDelta = delta;
      }
      // Without collectNearest, the first pending branch whose origin is already fetched is paired
      // directly with that origin.
      if (!collectNearest && fetchedBranches.contains(originBranch)) {
        return new BranchPair(currentBranch, originBranch);
      }
    }
    if (nextBranch != null) {
      return new BranchPair(nextBranch, nextOriginBranch);
    }
    return null;
  }

  private BranchPair nextPair(String firstBranch, List<String> availableBranches, Set<String> fetchedBranches, Map<String, String> originBranches,
                              Map<String, Long> originRevisions) {
    // Tries the strictest pairing first: the nearest fetched sibling of the same origin, then the
    // origin itself, then the nearest fetched branch of any origin, and finally any pending branch
    // paired with the first branch.
    BranchPair branchPair = pickBranchPair(availableBranches, fetchedBranches, originBranches, originRevisions, true, true);
    if (branchPair != null) {
      return branchPair;
    }
    branchPair = pickBranchPair(availableBranches, fetchedBranches, originBranches, originRevisions, true, false);
    if (branchPair != null) {
      return branchPair;
    }
    branchPair = pickBranchPair(availableBranches, fetchedBranches, originBranches, originRevisions, false, true);
    if (branchPair != null) {
      return branchPair;
    }
    for (String currentBranch : availableBranches) {
      if (fetchedBranches.contains(currentBranch)) {
        continue;
      }
      return new BranchPair(currentBranch, firstBranch);
    }
    return null;
  }

  private void resolveCopySources(final FetchState metadata, List<String> availableBranches, long currentRevision,
                                  Map<String, String> originBranches,
                                  Map<String, Long> originRevisions) throws SVNException, GitKitException2 {
    final String rootPath = metadata.getRootPath();
    final Set<String> hiddenBranches = new HashSet<>();
    final SVNRepository session = metadata.getRepository();
    for (String currentBranch : availableBranches) {
      final List<SVNLogEntry> firstRevision = new ArrayList<>();
      try {
        // Reads only the branch's first log entry from max(1, minimalRevision), with changed paths
        // and stopping at copies, to find where the branch was copied from.
        session.log(new String[] {currentBranch}, Math.max(1, minimalRevision), currentRevision, true, true, 1,
                    new ISVNLogEntryHandler() {

                      @Override
                      public void handleLogEntry(SVNLogEntry logEntry) {
                        firstRevision.add(logEntry);
                      }

                    });
      } catch (SVNAuthenticationException e) {
        Log.getLogger().info("Branch \"" + currentBranch + "\" is not available, skip it");
        hiddenBranches.add(currentBranch);
      }
      if (firstRevision.size() == 0) {
        continue;
      }
      final SVNLogEntry logEntry = firstRevision.get(0);

      // Log paths are absolute, hence the leading slash; the entry has to change the branch
      // directory itself.
      final SVNLogEntryPath path = (SVNLogEntryPath) logEntry.getChangedPaths().get("/" + PathUtils.join(rootPath, currentBranch));
      if (path == null) {
        continue;
      }
      final String copyPath = path.getCopyPath();
      if (copyPath == null) {
        continue;
      }
      // Strips the leading slash; copies from outside the root are ignored.
      final String relCopyPath = copyPath.substring("/".length());
      if (!PathUtils.isInside(relCopyPath, rootPath, true)) {
        continue;
      }
      // Stored relative to the root, like the branch names in availableBranches.
      final String originBranch = PathUtils.relativize(rootPath, relCopyPath);
      originRevisions.put(currentBranch, path.getCopyRevision());
      originBranches.put(currentBranch, originBranch);
    }
    if (hiddenBranches.size() > 0) {

      for (String hiddenBranch : hiddenBranches) {
        availableBranches.remove(hiddenBranch);
        originBranches.remove(hiddenBranch);
        originRevisions.remove(hiddenBranch);
      }

      String fallbackBranch = null;
      final BranchBinding binding = metadata.getRemote().getBranchInfo().getDefaultBranch();
      if (binding != null) {
        fallbackBranch = binding.getPath();
      }
      if (fallbackBranch != null && availableBranches.contains(fallbackBranch)) {
        fallbackBranch = null;
      }
      if (fallbackBranch == null) {
        fallbackBranch = availableBranches.get(0);
      }

      // Branches copied from a dropped branch get fallbackBranch as their origin.
      for (Map.Entry<String, String> entry : originBranches.entrySet()) {
        if (hiddenBranches.contains(entry.getValue())) {
          entry.setValue(fallbackBranch);
        }
      }
    }
  }

  /**
   * Reports the ancestors of the branch at the current revision and the branch itself through
   * addLatestPath, then runs one update with no deleted branches.
   */
  private void fetchSingleBranch(FetchState metadata, DeltaEditor editor, boolean getContents,
                                 long currentRevision,
                                 CommitOption option, String firstBranch) throws SVNException, GitKitException2 {
    ReportBuilder reporter = new ReportBuilder();
    Collection<String> splitted = PathUtils.getParents(firstBranch, 0, false);
    for (String path : splitted) {
      reporter.addPath(path, currentRevision);
    }
    reporter.addLatestPath(firstBranch);
    updateEditor(metadata, editor, getContents, Collections
      .<ChangedPath>emptySet(), currentRevision, reporter, option);
  }

  /**
   * Wraps the editor in a CachingEditor seeded with the deleted branches, then in error trapping
   * and cancellation, and runs one update to currentRevision with the prepared report.
   */
  private void updateEditor(FetchState metadata, DeltaEditor editor, boolean getContents,
                            Set<ChangedPath> deletedBranches,
                            long currentRevision, ReportBuilder reporter, CommitOption option)
    throws SVNException, GitKitException2 {
    reporter.setLogger(Log.getLogger());

    CachingEditor filter = new CachingEditor(editor);
    for (ChangedPath deletedBranch : deletedBranches) {
      filter.addChange(deletedBranch);
    }
    ISVNEditor suitableEditor = SVNCancellableEditor.newInstance(
      new ErrorTrappingEditor(filter), new CancellationChecker(option), SVNDebugLog.getDefaultLog());
    metadata.getRepository().update(currentRevision, null, SVNDepth.INFINITY, getContents, reporter, suitableEditor);
  }

  /**
   * Turns one batch's layout-level changes into report entries and two side lists: branches to
   * delete, and branches to fetch by switching from a copy source. appliedChanges records the
   * action taken for each branch path (A, D, R or M) for addCopyPaths.
   */
  private ReportBuilder collectChanges(@NotNull FetchState metadata, @NotNull BranchInfo branchInfo,
                                       @NotNull ReportBuilder reporter,
                                       @NotNull Set<ChangedPath> copiedBranches,
                                       @NotNull Set<ChangedPath> deletedBranches,
                                       long targetRevision,
                                       long baseRevision, @NotNull ChangedPaths changedPaths,
                                       boolean useCopySources, @Nullable PathFilter pathChecker,
                                       boolean preserveDepth)
    throws GitKitException2 {
    List<String> availableBranches = null;
    Map<String, Character> appliedChanges = new HashMap<>();
    ChangedPaths changedBranches = new ChangedPaths();
    // filterPaths keeps the changes on the layout itself and puts changes inside branches into
    // changedBranches; collapse then drops any change below a replaced, deleted or copied
    // ancestor.
    Set<ChangedPath> structuralChanges = collapse(filterPaths(changedPaths, branchInfo, changedBranches));

    // Ancestors of every structural change and of every branch path are reported at the target
    // revision.
    for (ChangedPath changedPath : structuralChanges) {
      if (!isStructural(changedPath) && branchInfo.findBranch(changedPath.getPath()) == null) {
        continue;
      }
      Collection<String> splitted = PathUtils.getParents(changedPath.getPath(), 0, false);
      for (String path : splitted) {
        reporter.addPath(path, targetRevision);
      }
    }
    // A deleted branch is deleted as is; a deleted directory above branches expands to every
    // branch it held at the base revision.
    for (ChangedPath changedPath : structuralChanges) {
      if (changedPath.isDeleted()) {
        BranchBinding matchedBinding = branchInfo.findBranch(changedPath.getPath());
        if (matchedBinding != null) {
          deletedBranches.add(changedPath);
          appliedChanges.put(changedPath.getPath(), 'D');
          continue;
        }
        try {
          List<String> hrefs = listBranchesUnder(metadata, branchInfo, changedPath.getPath(), baseRevision);
          if (hrefs != null) {
            for (String path : hrefs) {
              deletedBranches.add(new ChangedPath(path, baseRevision, 'D', false));
              appliedChanges.put(path, 'D');
            }
          }
        } catch (SVNException e) {
          throw GitKitException2.fromSvn(e);
        }
      }
    }
    // Next come the structural changes to directories above branches.
    for (ChangedPath changedPath : structuralChanges) {
      if (!isStructural(changedPath) || changedPath.isDeleted() || branchInfo.findBranch(changedPath.getPath()) != null) {
        continue;
      }

      if (!changedPath.isAdded() && !changedPath.isModified()) {
        // A replaced directory is compared by its branches: with {a, b} under it at the base and
        // {b, c} at the target, a is deleted, c is added and b survives.
        if (changedPath.isReplaced()) {
          try {
            final Set<String> baseBranches = new HashSet<>(listBranchesUnder(metadata, branchInfo, changedPath
                                                                               .getPath(),
                                                                             baseRevision));
            final Set<String> targetBranches = new HashSet<>(listBranchesUnder(metadata, branchInfo, changedPath
                                                                                 .getPath(),
                                                                               targetRevision));

            final Set<String> deletedCopiedBranches = new HashSet<>(baseBranches.size());
            final Set<String> addedBranches = new HashSet<>(targetBranches.size());
            final Set<String> survivedBranches = new HashSet<>(baseBranches.size());

            deletedCopiedBranches.addAll(baseBranches);
            deletedCopiedBranches.removeAll(targetBranches);

            addedBranches.addAll(targetBranches);
            addedBranches.removeAll(baseBranches);

            survivedBranches.addAll(baseBranches);
            survivedBranches.removeAll(deletedCopiedBranches);

            for (String deletedPath : deletedCopiedBranches) {
              deletedBranches.add(new ChangedPath(deletedPath, baseRevision, 'D', false));
              appliedChanges.put(deletedPath, 'D');
            }

            // Branches added by the replace are copied from the first branch the directory held
            // before, or else from the last branch of the whole layout at the base.
            String copySource = null;
            if (useCopySources) {
              if (baseBranches.size() > 0) {
                copySource = baseBranches.iterator().next();
              }
              if (copySource == null) {
                if (availableBranches == null) {
                  availableBranches = listBranches(metadata, branchInfo, baseRevision);
                }
                if (availableBranches.size() > 0) {
                  copySource = availableBranches.get(availableBranches.size() - 1);
                }
              }
            }

            // Without a copy source, added branches are reported in full at the target.
            if (copySource == null) {
              for (String copiedPath : addedBranches) {
                for (String p : PathUtils.getParents(copiedPath, PathUtils
                                                                   .getSegmentCount(changedPath.getPath()), false)) {
                  reporter.addPath(p, targetRevision);
                }
                if (preserveDepth) {
                  reporter.addPathWithDepth(copiedPath, targetRevision,
                                            true, SVNDepth.INFINITY);
                } else {
                  reporter.addLatestPath(copiedPath);
                }
                appliedChanges.put(copiedPath, 'A');
              }
            } else {
              BranchBinding pattern = branchInfo.findBranch(copySource);
              Log.requireNotNull(pattern);

              for (String copiedPath : addedBranches) {
                long revision = pattern != null ? targetRevision : NO_REVISION;
                String copyPattern = pattern != null ? pattern.getPath() : null;

                copiedBranches.add(new ChangedPath(copiedPath, revision, copyPattern, baseRevision, 'A', false));
                appliedChanges.put(copiedPath, 'A');
              }
            }

            // Surviving branches are reported at the base, so only their differences arrive.
            for (String copiedPath : survivedBranches) {
              for (String p : PathUtils.getParents(copiedPath, PathUtils
                                                                 .getSegmentCount(changedPath.getPath()), false)) {
                reporter.addPath(p, targetRevision);
              }
              reporter.addPath(copiedPath, baseRevision);
              appliedChanges.put(copiedPath, 'R');
            }
          } catch (SVNException e) {
            throw GitKitException2.fromSvn(e);
          }
        }
        // Other kinds of change to such a directory need nothing further here.
        continue;
      }

      Log.requireNotNull(Boolean.valueOf(changedPath.isCopied()));

      try {
        // For a copied or added directory above branches, each branch under it at the target is
        // fetched as a switch from the matching branch under the copy source, when that is a
        // directory at the copy revision. Copying tags from branches at r50 makes tags/x a switch
        // from branches/x at r50.
        List<String> hrefs = listBranchesUnder(metadata, branchInfo, changedPath.getPath(), targetRevision);
        if (hrefs != null) {
          for (String path : hrefs) {
            BranchBinding copySourceBinding = null;
            if (changedPath.hasCopyFrom()) {
              String relativePath = PathUtils.relativize(changedPath.getPath(), path);
              copySourceBinding = branchInfo.findBranch(PathUtils.join(changedPath.getCopyFromPath(), relativePath));
            }
            long copyRevision = changedPath.getCopyFromRevision();
            if (copySourceBinding != null && !isDirectory(metadata, copySourceBinding.getPath(), copyRevision)) {
              copySourceBinding = null;
            }
            // Otherwise the last branch of the layout at the base serves as the copy source.
            if (copySourceBinding == null && useCopySources) {
              if (availableBranches == null) {
                availableBranches = listBranches(metadata, branchInfo, baseRevision);
              }
              if (availableBranches.size() > 0) {
                copySourceBinding = branchInfo.findBranch(availableBranches.get(availableBranches.size() - 1));
                copyRevision = baseRevision;
              }
            }
            if (copySourceBinding != null) {
              copiedBranches.add(new ChangedPath(path, copySourceBinding != null ? targetRevision : NO_REVISION, copySourceBinding != null ? copySourceBinding
                .getPath() : null, copyRevision, 'A', false));
              appliedChanges.put(path, 'A');
              continue;
            }
            // With no source, the branch is reported in full at the target.
            Collection<String> pieces = PathUtils.getParents(path, PathUtils.getSegmentCount(changedPath.getPath()), false);
            for (String subpath : pieces) {
              reporter.addPath(subpath, targetRevision);
            }
            if (preserveDepth) {
              reporter
                .addPathWithDepth(path, targetRevision, true, SVNDepth.INFINITY);
            } else {
              reporter.addLatestPath(path);
            }
            appliedChanges.put(path, 'A');
          }
        }
      } catch (SVNException e) {
        throw GitKitException2.fromSvn(e);
      }
    }
    // Last come the changes to branch paths themselves.
    for (ChangedPath changedPath : structuralChanges) {

      BranchBinding matchedBinding = branchInfo.findBranch(changedPath.getPath());
      if (matchedBinding == null) {
        continue;
      }

      boolean isStructuralChange = isStructural(changedPath);
      if (isStructuralChange) {
        if (changedPath.isDeleted()) {
          deletedBranches.add(changedPath);
          appliedChanges.put(changedPath.getPath(), 'D');
        } else if (changedPath.isAdded() || changedPath.isModified()) {

          // A branch copied from another branch is fetched by switching from that branch.
          boolean inlineCopy = changedPath.hasCopyFrom();
          if (inlineCopy) {
            inlineCopy = branchInfo.findBranch(changedPath.getCopyFromPath()) != null;
          }
          if (inlineCopy) {
            copiedBranches.add(changedPath);
          } else {
            try {
              String copySource = null;
              // A plain new branch directory is treated as a copy of the last existing branch at
              // the base, so the switch sends only differences; with no branch there, it is
              // reported in full.
              if (useCopySources && isDirectory(metadata, changedPath.getPath(), targetRevision)) {
                if (availableBranches == null) {
                  availableBranches = listBranches(metadata, branchInfo, baseRevision);
                }
                if (availableBranches.size() > 0) {
                  copySource = availableBranches.get(availableBranches.size() - 1);
                }
              }
              if (copySource != null) {
                BranchBinding copyPattern = branchInfo.findBranch(copySource);
                Log.requireNotNull(copyPattern);

                long revision = copyPattern != null ? targetRevision : NO_REVISION;
                String copyPatternPath = copyPattern != null ? copyPattern
                  .getPath() : null;

                copiedBranches.add(new ChangedPath(changedPath.getPath(), revision, copyPatternPath, baseRevision, 'A', false));
                appliedChanges.put(changedPath.getPath(), 'A');
              } else {
                if (preserveDepth) {
                  reporter.addPathWithDepth(changedPath.getPath(), targetRevision,
                                            true, SVNDepth.INFINITY);
                } else {
                  reporter.addLatestPath(changedPath.getPath());
                }
                appliedChanges.put(changedPath.getPath(), 'A');
              }
            } catch (SVNException e) {
              throw GitKitException2.fromSvn(e);
            }
          }
        } else if (changedPath.isReplaced()) {
          // A replaced branch is reported at the base revision.
          reporter.addPath(changedPath.getPath(), baseRevision);
          appliedChanges.put(changedPath.getPath(), 'R');
        }
      } else if (changedPath.isAdded()) {
        // A non-structural addition gets the same treatment as a plain new branch above.
        try {
          String copySource = null;
          if (useCopySources && isDirectory(metadata, changedPath.getPath(), targetRevision)) {
            if (availableBranches == null) {
              availableBranches = listBranches(metadata, branchInfo, baseRevision);
            }
            if (availableBranches.size() > 0) {
              copySource = availableBranches.get(availableBranches.size() - 1);
            }
          }
          if (copySource != null) {
            BranchBinding barrel = branchInfo.findBranch(copySource);
            Log.requireNotNull(barrel);

            long base = barrel != null ? targetRevision : NO_REVISION;
            String barrelPath = barrel != null ? barrel.getPath() : null;

            copiedBranches.add(new ChangedPath(changedPath.getPath(), base, barrelPath, baseRevision, 'A', false));
            appliedChanges.put(changedPath.getPath(), 'A');
          } else {
            if (preserveDepth) {
              reporter.addPathWithDepth(changedPath.getPath(), targetRevision,
                                        true, SVNDepth.INFINITY);
            } else {
              reporter.addLatestPath(changedPath.getPath());
            }
            appliedChanges.put(changedPath.getPath(), 'A');
          }
        } catch (SVNException e) {
          throw GitKitException2.fromSvn(e);
        }
      } else if (changedPath.isModified()) {
        // A modified branch is reported at the base, so only its changes arrive.
        reporter.addPath(changedPath.getPath(), baseRevision);
        appliedChanges.put(changedPath.getPath(), 'M');
      }
    }
    if (preserveDepth) {
      // Ignored directories inside changed branches are handled only when preserveDepth is set.
      addCopyPaths(branchInfo, reporter, targetRevision, baseRevision, changedBranches, appliedChanges, copiedBranches, pathChecker);
    }
    return reporter;
  }

  /**
   * Handles changes inside a branch that was added, replaced or modified in this batch and is not
   * fetched by switching. It finds the topmost ignored directory holding the change, reports the
   * directories above it, and excludes that directory from the report; skippedPaths stops later
   * paths under an excluded directory from adding it twice.
   */
  private void addCopyPaths(@NotNull BranchInfo branchInfo, @NotNull ReportBuilder reporter,
                            long targetRevision, long baseRevision, @NotNull ChangedPaths changedPaths,
                            @NotNull Map<String, Character> processedPaths, @NotNull Set<ChangedPath> copiedBranches,
                            @NotNull PathFilter pathChecker) {
    final Set<String> skippedPaths = new HashSet<>();
    final List<String> filteredPaths = new ArrayList<String>(changedPaths.getPaths());
    // Parents sort before their children, so an excluded directory is recorded before any path
    // beneath it.
    Collections.sort(filteredPaths, SVNPathUtil.PATH_COMPARATOR);
    nextPath:
    for (String filteredPath : filteredPaths) {
      BranchBinding filteredBinding = branchInfo.findEnclosingBranch(filteredPath);
      if (filteredBinding == null || filteredBinding.getPath().equals(filteredPath)) {
        continue;
      }

      String copyPath = filteredBinding.getPath();
      for (ChangedPath copiedPath : copiedBranches) {
        if (copiedPath.getPath().equals(copyPath)) {
          continue nextPath;
        }
      }
      Character operation = processedPaths.get(copyPath);
      if (operation == null) {
        continue;
      }
      // Deleted branches and deleted paths need no exclusion.
      if (operation.charValue() == 'D') {
        continue;
      }
      if (changedPaths.get(filteredPath).isDeleted()) {
        continue;
      }
      for (String intermediatePath : PathUtils.getParents(filteredPath, PathUtils
                                                                          .getSegmentCount(copyPath) + 1, false)) {
        if (skippedPaths.contains(intermediatePath)) {
          continue nextPath;
        }
      }

      String sourceParentPath = filteredBinding.getRelativePath(filteredPath);

      // Only ignored paths are handled here; all others arrive through the normal update.
      if (!pathChecker.isIgnored(filteredBinding, sourceParentPath, true)) {
        continue;
      }
      // Walk up to the topmost ignored directory
      String originPath = sourceParentPath;
      // A change at trunk/build/out/x, with build, build/out and build/out/x ignored, walks up to
      // build, so trunk/build is excluded.
      while (true) {
        String parentPath = PathUtils.getParentPath(originPath);
        if (parentPath.isEmpty() || !pathChecker.isIgnored(filteredBinding, parentPath, true)) {
          break;
        }
        originPath = parentPath;
      }

      String copySourcePath = PathUtils.join(copyPath, originPath);
      // In an added branch every reported directory is fetched fresh at the target; otherwise
      // directories are reported at the base until one that was added or copied, and from there on
      // they are fetched fresh.
      boolean isReplaced = operation.charValue() == 'A';

      for (String path : PathUtils.getParents(copySourcePath, PathUtils
                                                                .getSegmentCount(copyPath) + 1, false)) {
        if (isReplaced) {
          reporter.addPathWithDepth(path, targetRevision, true, SVNDepth.INFINITY);
        } else {
          ChangedPath changedPath = changedPaths.get(path);
          if (changedPath == null || (!changedPath.isAdded() && (!changedPath
            .isModified() || changedPath.getCopyFromPath() == null))) {
            reporter.addPath(path, baseRevision);
          } else {
            isReplaced = true;
            reporter.addPathWithDepth(path, targetRevision, true, SVNDepth.INFINITY);
          }
        }
      }
      // The ignored directory itself is excluded from the update.
      reporter.addPathWithDepth(copySourcePath, targetRevision, false, SVNDepth.EXCLUDE);
      skippedPaths.add(copySourcePath);
    }
  }

  /**
   * Lists the branches under the root at the current revision and, for 1 to 16 of them, reports
   * the root and then each branch with infinite depth; with none, or with more, the report is left
   * unchanged.
   */
  private ReportBuilder collectRoot(FetchState metadata, BranchInfo branchInfo, ReportBuilder reporter,
                                    long currentRevision) throws SVNException, GitKitException2 {
    List<String> availableBranches = listBranchesUnder(metadata, branchInfo, "", currentRevision);
    if (availableBranches == null || availableBranches.size() == 0) {
      return reporter;
    }
    if (availableBranches.size() > MAX_DIRECTORY_PATHS) {
      return reporter;
    }
    reporter.addPathWithDepth("", currentRevision, false, SVNDepth.INFINITY);
    for (String branch : availableBranches) {
      reporter.addPathWithDepth(branch, currentRevision, true, SVNDepth.INFINITY);
    }
    return reporter;
  }

  /**
   * Splits the changes. A path matching the layout is returned as is; a path inside a branch goes
   * to copyPaths, and the branch itself is returned as a modification when it was not changed
   * already. A lone change to trunk/src/A.java yields trunk as M and puts the file in copyPaths.
   */
  @NotNull
  private static ChangedPaths filterPaths(@NotNull ChangedPaths changedPaths, @NotNull BranchInfo branchInfo, @NotNull ChangedPaths copyPaths) {
    ChangedPaths changedBranches;
    changedBranches = new ChangedPaths();
    for (String changedPath : changedPaths.getPaths()) {

      final ChangedPath changedResource = changedPaths.get(changedPath);
      if (branchInfo.matchesLayout(changedPath, false)) {
        changedBranches.add(changedResource);
        continue;
      }
      BranchBinding barrel = branchInfo.findEnclosingBranch(changedPath);
      if (barrel != null) {

        if (changedPaths.get(barrel.getPath()) == null) {
          changedBranches.add(new ChangedPath(barrel.getPath(), changedResource.getCopySourceRevision(), 'M', false));
        }

        copyPaths.add(changedResource);
      }
    }
    return changedBranches;
  }

  @NotNull
  private static Set<ChangedPath> collapse(@NotNull ChangedPaths changedPaths) {
    Map<String, ChangedPath> collapsedPaths = new HashMap<>();
    nextPath:
    for (String changedPath : changedPaths.getPaths()) {

      ChangedPath changedResource = changedPaths.get(changedPath);
      for (String path : PathUtils.getParents(changedPath, 0, false)) {

        ChangedPath cachedChange = collapsedPaths.get(path);
        if (cachedChange != null && isStructural(cachedChange)) {
          continue nextPath;
        }
      }
      collapsedPaths.put(changedPath, changedResource);
      if (isStructural(changedResource)) {
        for (Iterator<Map.Entry<String, ChangedPath>> iterator = collapsedPaths
          .entrySet()
          .iterator(); iterator.hasNext(); ) {
          Map.Entry<String, ChangedPath> entry = iterator.next();
          if (PathUtils.isInside(entry.getKey(), changedPath, true)) {
            iterator.remove();
          }
        }
      }
    }
    return new HashSet<>(collapsedPaths.values());
  }

  /**
   * Replaced, deleted or copied paths change the tree's shape; plain additions and modifications
   * do not.
   */
  private static boolean isStructural(@NotNull ChangedPath changedPath) {
    return changedPath.isReplaced() || changedPath.isDeleted() || changedPath
      .isCopied();
  }

  /**
   * A changed path outside every branch but on the layout reports its ancestors. Unless it sits
   * under a copied parent, it then expands an exact-layout deletion into branch deletions or
   * reports a copy. A path inside a branch reports that branch as deleted, as copied from another
   * branch (excluded and fetched by switching), as added (latest) or at the base.
   */
  private ReportBuilder collectEntryChanges(FetchState metadata, BranchInfo branchInfo, ReportBuilder reporter,
                                            Set<ChangedPath> copiedBranches,
                                            Set<ChangedPath> deletedBranches,
                                            long targetRevision, long baseRevision, ChangedPaths changedPaths)
    throws GitKitException2 {
    String originPath;
    for (String changedPath : changedPaths.getPaths()) {

      final BranchBinding barrel = branchInfo.findEnclosingBranch(changedPath);
      if (barrel == null) {
        if (branchInfo.matchesLayout(changedPath, false)) {
          if (!markAncestors(reporter, targetRevision, changedPaths, changedPath)) {
            ChangedPath changedResourceFrom = changedPaths.get(changedPath);
            if (insideExactBranch(changedPath, changedResourceFrom, branchInfo)) {
              try {
                for (String path : listBranchesUnder(metadata, branchInfo, changedPath,
                                                     baseRevision)) {
                  deletedBranches.add(new ChangedPath(path, baseRevision,
                                                      'D', false));
                }
                continue;
              } catch (SVNException e) {
                throw GitKitException2.fromSvn(e);
              }
            }
            if (changedResourceFrom.isCopied()) {
              if (changedResourceFrom.isAdded() || changedResourceFrom.isModified()) {
                if (changedPath.length() > 0) {
                  reporter.addLatestPath(changedPath);
                }
              } else if (changedResourceFrom.isReplaced()) {
                reporter.addPath(changedPath, baseRevision);
              }
            }
          }
        }
        continue;
      }

      originPath = barrel.getPath();
      // A branch at the root path stops the loop for all remaining paths.
      if (originPath.length() == 0) {
        break;
      }

      final ChangedPath changedResource = changedPaths.get(originPath);
      if (markAncestors(reporter, targetRevision, changedPaths, originPath)) {
        continue;
      }

      if (changedResource != null && changedResource.isDeleted()) {
        deletedBranches.add(changedResource);
      } else if (changedResource != null && changedResource.isAdded()) {
        boolean inlineCopy = changedResource.hasCopyFrom();
        if (inlineCopy) {
          inlineCopy = branchInfo.findBranch(changedResource.getCopyFromPath()) != null;
        }
        if (inlineCopy) {
          reporter.addPathWithDepth(originPath, targetRevision, false, SVNDepth.EXCLUDE);
          copiedBranches.add(changedResource);
        } else {
          reporter.addLatestPath(originPath);
        }
      } else {
        reporter.addPath(originPath, baseRevision);
      }
    }

    return reporter;
  }

  /**
   * Only deletions of a path matching the layout exactly count.
   */
  private boolean insideExactBranch(@NotNull String changedBranch, @NotNull ChangedPath changedPath, @NotNull BranchInfo branchInfo) {
    return changedPath.isDeleted() && branchInfo.matchesLayout(changedBranch, true);
  }

  /**
   * Reports each ancestor at startRevision, stopping at the first one copied by addition or
   * modification; it returns true in that case, and the ancestors reported before it stay in the
   * report.
   */
  private boolean markAncestors(ReportBuilder reporter, long startRevision, ChangedPaths changedPaths, String changedPath) {
    boolean crossCopy = false;
    for (String originPathParent : PathUtils.getParents(changedPath, 0, false)) {

      final ChangedPath parentOrigin = changedPaths.get(originPathParent);
      if (parentOrigin != null && parentOrigin.isCopied() && (parentOrigin
        .isAdded() || parentOrigin.isModified())) {
        crossCopy = true;
        break;
      }
      reporter.addPath(originPathParent, startRevision);
    }
    return crossCopy;
  }

  /**
   * Any failure counts as not a directory, after a warning.
   */
  private boolean isDirectoryAt(FetchState metadata, String path, long startRevision) {
    try {
      return metadata.getRepository().checkPath(path, startRevision) == SVNNodeKind.DIR;
    } catch (SVNException e) {
      Log.getLogger()
         .warn("Unable to check whether " + path + " is a file or directory: " + e.getMessage(), e);
      return false;
    } catch (GitKitException2 e) {
      Log.getLogger()
         .warn("Unable to check whether " + path + " is a file or directory: " + e.getMessage(), e);
      return false;
    }
  }

  /**
   * Fetches a copied branch as a switch: the report describes the copy source at copyRevision, and
   * a session opened at the copy source is updated to the new branch's URL at targetRevision, so
   * only differences are sent. The prefixed editor places the result under originPath, and the
   * CachingEditor is told it is a pending copy.
   */
  private void switchBranch(FetchState metadata, DeltaEditor rootDeltaEditor, ReportBuilder reporter,
                            long targetRevision,
                            String originPath, String copyPath, long copyRevision,
                            CommitOption option) throws SVNException, GitKitException2 {
    Log.requireNotNull(copyPath);
    reporter.reset();
    reporter.addPathWithDepth("", copyRevision, false, SVNDepth.INFINITY);
    CachingEditor treeWalker = new CachingEditor(rootDeltaEditor);
    PrefixedEditor parentNamesHolder = new PrefixedEditor(treeWalker, originPath);
    ISVNEditor suitableEditor = SVNCancellableEditor.newInstance(new ErrorTrappingEditor(parentNamesHolder), new CancellationChecker(option), SVNDebugLog.getDefaultLog());
    treeWalker.addPending(originPath, false, true, copyPath, copyRevision);
    RepositoryLocation location = metadata.getUrl().appendPathWithFlag(originPath, false);
    SVNRepository session = metadata.openRepository(copyPath, true);
    session.setCanceller(new CancellationChecker(option));
    reporter.setLogger(Log.getLogger());
    Log.getLogger().log("Switch from " + session.getLocation() + " to " + location);
    try {
      session.update(location.toSvnUrl(), targetRevision, null, SVNDepth.INFINITY, reporter, suitableEditor);
    } catch (SVNException ex) {
      // A path syntax error is tolerated only when the copy source is not a directory at the copy
      // revision; every other failure propagates.
      if (ex.getErrorMessage().getErrorCode() != SVNErrorCode.FS_PATH_SYNTAX || isDirectoryAt(metadata, copyPath, copyRevision)) {
        throw ex;
      }
    }
  }

  /**
   * True when the entry cannot be applied as branch-local copies. That is the case for an
   * unresolvable copy source, a copy from outside every branch, a copy from a branch root to a
   * non-branch path, a copy to outside every branch, or a copy whose source is excluded or lies
   * under an ignored directory.
   */
  private boolean hasCrossBranchChange(RevisionEntry entry, BranchInfo branchInfo, PathFilter pathChecker) {
    if (entry.hasUnresolvableCopySource()) {
      return true;
    }
    final ChangedPaths mappedFiles = entry.getChangedPaths();
    for (String mappedFile : mappedFiles.getPaths()) {
      final String copy = mappedFiles.get(mappedFile).getCopyFromPath();
      if (copy == null) {
        continue;
      }
      BranchBinding sourceBinding = branchInfo.findEnclosingBranch(copy);
      if (sourceBinding == null) {
        return true;
      }
      if (branchInfo.findBranch(copy) != null && branchInfo.findBranch(mappedFile) == null) {
        return true;
      }
      BranchBinding targetBinding = branchInfo.findEnclosingBranch(mappedFile);
      if (targetBinding == null) {
        return true;
      }
      String renamedPath = sourceBinding.getRelativePath(copy);
      if (pathChecker.isExcluded(sourceBinding, renamedPath, true)) {
        return true;
      }
      for (String ancestor : PathUtils.getParents(renamedPath, 1, false)) {
        if (pathChecker.isIgnored(sourceBinding, ancestor, false)) {
          return true;
        }
      }
    }
    return false;
  }

  @Nullable
  private static List<String> listBranches(@NotNull FetchState metadata, @NotNull BranchInfo branchInfo, long startRevision)
    throws SVNException, GitKitException2 {
    return listBranchesUnder(metadata, branchInfo, "", startRevision);
  }

  /**
   * Walks directories breadth first from path at startRevision, collecting every branch path and
   * descending only into directories that match the layout; the list is empty when path is not a
   * directory there.
   */
  @NotNull
  private static List<String> listBranchesUnder(@NotNull FetchState metadata, @NotNull BranchInfo branchInfo, String path, long startRevision)
    throws SVNException, GitKitException2 {
    Queue<String> queue = new LinkedList<>();
    List<String> branches = new ArrayList<>();
    if (isDirectory(metadata, path, startRevision)) {
      queue.add(path);
    }
    while (queue.size() > 0) {
      for (String subPath : listSubdirectories(metadata, queue.remove(), startRevision)) {
        if (branchInfo.findBranch(subPath) != null) {
          branches.add(subPath);
        }
        if (branchInfo.matchesLayout(subPath, true)) {
          queue.add(subPath);
        }
      }
    }
    return branches;
  }

  private static boolean isDirectory(FetchState metadata, String path, long startRevision)
    throws SVNException, GitKitException2 {
    return metadata.getRepository().checkPath(path, startRevision) == SVNNodeKind.DIR;
  }

  @NotNull
  @SneakyThrows
  private static List<String> listSubdirectories(FetchState metadata, String path, long startRevision) {
    List<String> subPaths = new ArrayList<>();
    SVNRepository session = metadata.getRepository();
    try {
      Log.getLogger().info("Getting content of \"" + path + "\" directory at revision " + startRevision);
      @SuppressWarnings("unchecked")
      Collection<SVNDirEntry> entries = session.getDir(path, startRevision, null, (Collection) null);
      if (entries != null) {
        for (SVNDirEntry entry : entries) {
          if (entry.getKind() == SVNNodeKind.DIR) {
            subPaths.add(PathUtils.join(path, entry.getRelativePath()));
          }
        }
      }
    } catch (SVNException e) {
      if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
        return Collections.emptyList();
      } else {
        throw GitKitException2.fromSvn(e);
      }
    }
    return subPaths;
  }

  /**
   * Progress of a fetch as the translator's sync reads it: a Git garbage collection is due (every
   * 128th mapped revision, as the 002 twin's ProgressCallback counts), and at least one revision
   * was fetched.
   */
  public interface FetchListener {
    void onGcRequired();

    void onFetched();
  }

  /**
   * The revision filter for a FetchListener (006 TranslationLocation's name for it).
   */
  public void setListener(@NotNull final FetchListener fetchListener) {
    setRevisionFilter(new RevisionMappingListener() {
      @Override
      public void onRevisionMapped(CommitId gitHead, BranchBinding remote, long svnRev) {
        // r256 gives 256 & 127 = 0 and asks for a collection; r257 gives 1 and does not.
        if ((svnRev & 0x7F) == 0) {
          fetchListener.onGcRequired();
        }
        fetchListener.onFetched();
      }
    });
  }

  /**
   * Moves and deletes the refs the fetch writes only while each still points where the strategy
   * expects (006 TranslationLocation: the value its RefUpdater read before the fetch), so a ref
   * changed meanwhile by someone else is not overwritten: the update fails instead. A ref the
   * strategy expects nothing of is written as without a strategy.
   */
  public void setRefStrategy(@NotNull final com.miratra.svngitkit.core.internal.fetch.RefStrategy strategy) {
    setLineEndings(new RepositoryListener() {
      @Override
      public void updateRef(GitSvnRepository repository, Ref2 ref, CommitId newCommit, boolean ignoreUnmergedWarning) {
        // The ref is compared with the commit the strategy expected before it is moved.
        moveRef(repository, ref, newCommit, strategy.getExpectedCommit(ref), ignoreUnmergedWarning);
      }

      @Override
      public void deleteRef(GitSvnRepository repository, Ref2 ref) {
        // Deletion passes no new commit and always forces.
        moveRef(repository, ref, null, strategy.getExpectedCommit(ref), true);
      }
    });
  }

  @SneakyThrows
  private static void moveRef(@NotNull GitSvnRepository repository, @NotNull Ref2 ref, @Nullable CommitId newCommit,
                              @Nullable CommitId expected, boolean force) {
    // With no expected commit, the ref is set as usual, keeping its log.
    if (expected == null) {
      RefUpdate2.setRefKeepLog(repository, ref, newCommit, force);
      return;
    }
    try {
      final org.eclipse.jgit.lib.RefUpdate update = repository.getRepository()
          .updateRef(repository.getUrlProviderChecked().toPath(ref).getName());
      // JGit compares the ref with this value under its lock, so a ref moved elsewhere yields a
      // lock failure instead of being overwritten.
      update.setExpectedOldObjectId(expected.getObjectId());
      final org.eclipse.jgit.lib.RefUpdate.Result result;
      if (newCommit == null) {
        update.setForceUpdate(true);
        result = update.delete();
      } else {
        update.setNewObjectId(newCommit.getObjectId());
        result = update.forceUpdate();
      }
      // Any other result, such as a lock failure or a rejection, becomes an IOException wrapped in
      // GitKitException2.
      switch (result) {
        case NEW:
        case FORCED:
        case FAST_FORWARD:
        case NO_CHANGE:
          return;
        default:
          throw new java.io.IOException("Could not update '" + ref + "' to " + newCommit + ": expected it at " + expected + " (" + result + ")");
      }
    } catch (java.io.IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  /**
   * Sends the fetch's progress (the revision reached of the head revision) to the logger (006
   * TranslationLocation: the verbose or the debug log).
   */
  public void setLogger(@NotNull final com.miratra.svngitkit.core.internal.fetch.FetchLogger logger) {
    setRevisionListener(new ProgressListener() {
      @Override
      public void onProgress(long svnEndRevision, long svnRealEndRevision, long curSvnRev) {
        // A minimal revision of 100, r150 reached and head 500 log "Fetched revision 150 of 500
        // (from revision 100)".
        logger.log("Fetched revision " + svnRealEndRevision + " of " + curSvnRev + " (from revision " + svnEndRevision + ")");
      }
    });
  }

  /**
   * 006 TranslationLocation's name of setNested: branch paths added or copied in a revision (a new
   * tag is such a copy) are reported at the target revision in full instead of as missing. The
   * 002 twin SyncLocation sets the same slot (its setFetchNotes(true)).
   */
  public void setFetchTags(boolean fetchTags) {
    setNested(fetchTags);
  }
}
