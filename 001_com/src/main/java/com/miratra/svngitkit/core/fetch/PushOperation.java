/*
 * Pushes local Git branches and tags to their SVN remotes, and offers static helpers that check a
 * ref's remote presence and find commits that change .gitattributes or .gitignore patterns.
 * Callers set flags (init() holds the defaults), register refs with addBranch and addTag, then
 * call finish. finishImpl validates HEAD, resolves HEAD's tracking binding and rejects duplicate
 * targets before pushing branches, then tags. Each ref's SVN binding and location goes into
 * branchTargets, which newPushContext reads to build a PushTask carrying the current flags. Commit
 * results from every task and from the PushPlanner are folded into commitSet and commitMap.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.FlaggedException;
import com.miratra.svngitkit.core.internal.BranchInfo;
import com.miratra.svngitkit.core.internal.CommitHistory;
import com.miratra.svngitkit.core.internal.FetchState;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.Pushable;
import com.miratra.svngitkit.core.internal.RemoteConfig;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.internal.autoprops.PropertyProvider;
import com.miratra.svngitkit.core.internal.cursor.EntryIterator;
import com.miratra.svngitkit.core.internal.ignore.AttributeFile;
import com.miratra.svngitkit.core.internal.ignore.IgnoreFile;
import com.miratra.svngitkit.core.internal.ignore.IgnoreLoader;
import com.miratra.svngitkit.core.internal.ignore.IgnorePattern;
import com.miratra.svngitkit.core.internal.ignore.Line;
import com.miratra.svngitkit.core.internal.ignore.PatternKind;
import com.miratra.svngitkit.core.internal.ignore.Section;
import com.miratra.svngitkit.core.internal.properties.PropertiesManager;
import com.miratra.svngitkit.core.internal.properties.TreeNodeEditor;
import com.miratra.svngitkit.core.internal.properties.TreeWalker;
import com.miratra.svngitkit.core.internal.properties.WorkItem;
import com.miratra.svngitkit.core.internal.push.CommitList;
import com.miratra.svngitkit.core.internal.push.PushPlanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

public class PushOperation extends BaseEditor implements Pushable {
  /**
   * Static, so one value is shared by every instance; setRemoteName writes it and getRemoteName
   * reads it.
   */
  private static String remoteName;

  /**
   * Branches from addBranch; pushBranches removes those it pushes directly, so the PushPlanner
   * only receives the rest.
   */
  private final List<Ref2> branches;
  /**
   * Tags from addTag, pushed one at a time after all branches.
   */
  private final List<Ref2> tags;
  /**
   * Per ref, the SVN binding and remote location to push to; an entry must exist before
   * newPushContext is called for that ref, because it dereferences the entry.
   */
  private final Map<Ref2, EntryPair> branchTargets;
  /**
   * Per-branch depth from setBranchDepth, handed unchanged to the PushPlanner.
   */
  private final Map<Ref2, Integer> branchDepths;
  /**
   * Writer passed to every PushTask; beginImpl requires it to be set.
   */
  private final GitRepositoryWriter options;
  private RevisionImportListener repoCache;
  private boolean force;
  private boolean createBranch;
  private boolean keepLocal;
  private BranchBinding headBranch;
  private Location headRemote;
  private boolean followTags;
  private boolean detached;

  private Collection<Ref2> refFilter;
  private boolean failFast;
  private boolean verifyLayout;
  private PropertyProvider mode;
  private boolean updateLocal;
  private IdentityResolver strategy;
  private boolean remoteCheck;
  private boolean deleteOnPush;
  private boolean checkLocal;
  /**
   * Null unless setProgressTracker(true); one instance is shared by every PushTask built
   * afterwards.
   */
  private CommitList progressTracker;
  /**
   * Original commit id to rewritten id, across all pushes of this operation; mergeMaps keeps
   * chains collapsed, so A→B followed by B→C is stored as A→C.
   */
  private final Map<CommitId, CommitId> commitMap;
  /**
   * Commits created by the pushes, reported through their original ids where commitMap knows one.
   */
  private final Set<CommitId> commitSet;

  public static void setRemoteName(String remoteName) {
    PushOperation.remoteName = remoteName;
  }

  protected static String getRemoteName() {
    return remoteName;
  }

  /**
   * True only when ref's history resolves to a fetched branch other than excludedRef, and that branch's
   * SVN path exists at HEAD revision on its remote. Any missing link in that chain yields false
   * instead of throwing.
   */
  public static boolean hasRemoteRef(GitSvnRepository repository, Ref2 ref, Ref2 excludedRef) {
    // The chain runs head commit, then fetched branch binding, then remote; a break at any step
    // returns false before SVN is contacted.
    CommitHistory history = repository.getHistory(ref);
    history.walkHistory();
    if (history.hasNoHeadCommit()) {
      return false;
    }
    BranchBinding binding = history.getBranch();
    if (binding == null) {
      return false;
    }
    if (binding.getGitReference().equals(excludedRef)) {
      return false;
    }
    RemoteInfo remote = history.getRemote();
    if (remote == null) {
      return false;
    }
    FetchState state = repository.getFetchState(remote);
    SVNRepository svnRepository = state.getSvnRepository();
    try {
      // The shared SVN connection is pointed at the remote's root so the binding's pattern is
      // resolved against it; revision -1 asks for HEAD, and SVN errors propagate wrapped in
      // GitKitException2.
      svnRepository.setLocation(remote.getUrl().toUrl(), false);
      return svnRepository.info(binding.getSvnPattern(), -1) != null;
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  /**
   * Returns the first commit, in walkCommits order, whose .gitattributes or .gitignore patterns
   * change, or null when none does or text properties are disabled.
   */
  public static CommitId resolveRemoteCommit(@NotNull final GitSvnRepository repository, @NotNull final Ref2 ref) {
    // A one-element array lets the anonymous visitor store its result, since it can only capture
    // final locals.
    final CommitId[] cs = {null};
    try {
      // the visitor stops the walk at the first change
      walkCommits(repository, ref, new CommitVisitor() {
        @Override
        public void onPatternChange(@NotNull CommitId commitId, @NotNull PatternKind patternKind, @Nullable Section section, @Nullable Section section2, @NotNull List<Line> list, @NotNull List<Line> list2) {
          cs[0] = commitId;
          throw new CancelledException();
        }
      });
    } catch (CancelledException e) {
    }
    // Still null if the walk ended without any pattern change.
    return cs[0];
  }

  /**
   * Does nothing unless the repository's autocrlf mode enables text properties.
   */
  public static void walkCommits(@NotNull GitSvnRepository repository, @NotNull Ref2 ref, @NotNull CommitVisitor commitVisitor) {
    if (!PropertiesManager.hasTextProperties(repository.getAutocrlfMode())) {
      return;
    }

    final List<ObjectId> commits = new ArrayList<ObjectId>();
    final CommitHistory l = repository.getHistory(ref);
    final EntryIterator entryIterator = l.iterate();
    while (entryIterator.hasNext()) {
      // The iterator yields plain objects; each is cast to a commit, so a non-commit entry would
      // fail here.
      final RevCommit revCommit = (RevCommit) entryIterator.next();
      commits.add(revCommit);
    }
    // The head commit is appended last so the final iterated commit has a partner. Example:
    // iterated c1, c2 and head h give two diffs, c1 against c2 and c2 against h; with no iterated
    // commits the list is just [h] and no diff runs.
    commits.add(l.getHeadCommit());

    // Element i is the new side and element i+1 the old side, and any change is reported under
    // commit i's id.
    for (int i = 0; i < commits.size() - 1; i++) {
      final RevCommit revCommit1 = (RevCommit) commits.get(i);
      final RevCommit revCommit2 = (RevCommit) commits.get(i + 1);
      final CommitId newTree = CommitId.ofNonZero(revCommit1.getTree().getId());
      // A null head commit leaves the old side empty, so every file in commit i counts as added.
      final CommitId oldTree = revCommit2 == null ? null : CommitId.ofNonZero(revCommit2.getTree().getId());
      walkDiff(repository, oldTree, newTree, commitVisitor, CommitId.of(revCommit1.getId()));
    }
  }

  /**
   * Only the collections are created here; the flag defaults are set in init().
   */
  public PushOperation(GitSvnRepository repository, GitRepositoryWriter options) {
    super(repository);
    this.options = options;
    this.branches = new ArrayList<Ref2>();
    this.tags = new ArrayList<Ref2>();
    branchTargets = new HashMap<Ref2, EntryPair>();
    branchDepths = new HashMap<Ref2, Integer>();
    progressTracker = null;
    commitMap = new HashMap<CommitId, CommitId>();
    commitSet = new HashSet<CommitId>();
  }

  /**
   * Returns the live map, so later pushes through this instance change what the caller holds.
   */
  public Map<CommitId, CommitId> getCommitMap() {
    return commitMap;
  }

  /**
   * Returns the live set, not a copy.
   */
  public Set<CommitId> getCommitSet() {
    return commitSet;
  }

  /**
   * Order matters: resolveHead must set headBranch before checkDuplicateTargets reads it for HEAD,
   * and before resolveBranches copies it into branchTargets.
   */
  @Override
  protected void finishImpl(CommitOption commitOption) {
    validateNoHead();
    resolveHead();
    checkDuplicateTargets();
    pushRefs(commitOption);
  }

  /**
   * Branches are pushed before tags. Failures are gathered only when failFast is off; with it on,
   * the first failure propagates immediately.
   */
  private void pushRefs(CommitOption commitOption) {
    Map<Ref2, GitKitException2> failures = new HashMap<Ref2, GitKitException2>();
    prepareRefs(commitOption, failures);
    pushTags(commitOption, failures);
    if (!failFast && failures.size() > 0) {
      reportFailures(failures);
    }
  }

  /**
   * A single failure is rethrown as it is. Several are combined into one exception: a header line,
   * then one "ref : message" line per ref.
   */
  private void reportFailures(Map<Ref2, GitKitException2> failures) {
    if (failures.size() == 1) {
      throw (GitKitException2) firstValue(failures);
    }
    final StringBuilder sb = new StringBuilder();
    sb.append("Unable to push the following references:\n");
    for (Map.Entry<Ref2, GitKitException2> refGitKitException2Entry : failures.entrySet()) {
      final Ref2 ref = refGitKitException2Entry.getKey();
      final GitKitException2 gitKitException2 = refGitKitException2Entry.getValue();
      sb.append(ref);
      sb.append(" : ");
      sb.append(gitKitException2.getMessage());
      sb.append('\n');
    }
    throw new GitKitException2(sb.toString());
  }


  /**
   * Log.check guards against an empty map; the caller casts the returned Object back to
   * GitKitException2.
   */
  private Object firstValue(Map<Ref2, GitKitException2> failures) {
    final Iterator<GitKitException2> iterator = failures.values().iterator();
    Log.check(iterator.hasNext());
    return iterator.next();
  }

  /**
   * resolveBranches must fill branchTargets for every branch before pushBranches or the planner
   * builds a PushTask for it.
   */
  private void prepareRefs(CommitOption commitOption, @Nullable Map<Ref2, GitKitException2> failures) {
    resolveBranches();
    pushBranches(commitOption);
    pushCommits(commitOption, failures);
  }

  /**
   * Only FlaggedException is collected; any other exception leaves the loop and the remaining tags
   * are not pushed.
   */
  private void pushTags(CommitOption commitOption, @Nullable Map<Ref2, GitKitException2> failures) {
    for (Ref2 ref : tags) {
      try {
        pushTag(ref, commitOption);
      } catch (FlaggedException e) {
        if (failFast) {
          throw e;
        }
        if (failures != null) {
          failures.put(ref, e);
        }
        Log.getLogger().warn("Unable to push tag " + ref + ": " + e.getMessage() + "; continuing with other tags (if any)", e);
      }
    }
  }

  /**
   * The tag is pushed under the remote layout's tags spec, which must be a wildcard that expands
   * with the tag name. It must point to a fetched commit on a known branch, and its SVN commit
   * message is derived from the tag.
   */
  private void pushTag(Ref2 ref, CommitOption commitOption) {
    final CommitHistory history = context.getHistory(ref);
    history.walkHistory();
    final RemoteInfo remote = history.requireRemote();

    final BranchBinding trackedBranch = remote.getLayout().getTagsRef();
    if (trackedBranch == null) {
      throw new GitKitException2("Tags are not supported by repository layout of remote " + remote.getLocation());
    }

    if (!trackedBranch.isWildcard()) {
      throw new GitKitException2("Tags spec " + trackedBranch + " is not a wildcard, check layout of remote " +
          remote.getLocation());
    }

    final BranchBinding binding = findTrackedSpec(ref, trackedBranch);
    if (binding == null) {
      throw new GitKitException2("Unable to push tag " + ref + ": it points to a commit " +
          "that contradicts the repository layout");
    }

    final CommitId sourceCommit = context.findCommitId(ref, false);
    if (sourceCommit == null) {
      throw new GitKitException2("Unable to resolve tag " + ref);
    }
    final BranchBinding branch = history.getBranch();
    if (branch == null) {
      throw new GitKitException2("Unable to push tag " + ref + ": it points to no fetched commit");
    }
    final String msg = buildTagMessage(ref, sourceCommit, branch.getSvnPattern(), history.getRevisionNumber());
    // Must be recorded before newPushContext, which looks the ref up in branchTargets.
    branchTargets.put(ref, new EntryPair(binding, remote.getLocation()));

    final PushTask pushTask = newPushContext(ref);
    pushTask.setMessage(msg);
    pushTask.setAutoCreate(false);
    // Set after newPushContext copied the force flag, so tags are always forced whatever setForce
    // said, and never auto-created.
    pushTask.setForce(true);
    pushTask.pushWith(commitOption);
    mergeCommits(commitSet, pushTask.getCommitSet());
    mergeMaps(commitMap, pushTask.getCommitMap());
  }

  /**
   * Annotated tags keep their full message. Lightweight tags get a generated one: pattern "trunk"
   * at revision 42 gives "Added a tag for /trunk:42" plus a newline. The RevWalk is disposed on
   * every path.
   */
  @NotNull
  private String buildTagMessage(Ref2 ref, CommitId commit, String svnPattern, long revision) {
    final RevWalk walk = new RevWalk(context.getRepository());
    try {
      final String fullMessage = readTagMessage(ref, commit, walk);
      if (fullMessage != null) {
        return fullMessage;
      } else {
        return "Added a tag for /" + svnPattern + ":" + revision + '\n';
      }
    } catch (MissingObjectException e) {
      throw GitKitException2.wrap(e);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      walk.dispose();
    }
  }

  /**
   * Parsing the ref's target tells the two tag kinds apart: a commit means a lightweight tag
   * (null), while a tag object has its body parsed for the message. Trees or blobs are rejected.
   */
  @Nullable
  private String readTagMessage(Ref2 ref, CommitId commit, RevWalk walk) throws IOException {
    final RevObject revObject = walk.parseAny(commit.getObjectId());
    if (revObject.getType() == Constants.OBJ_COMMIT) {
      return null;  // Lightweight tag.
    }
    if (revObject.getType() == Constants.OBJ_TAG) {
      walk.parseBody(revObject);
      Log.check(revObject instanceof RevTag);
      return ((RevTag) revObject).getFullMessage();
    }
    throw new GitKitException2(ref + " is neither tag or commit");
  }

  /**
   * Non-HEAD branches are mapped from their tracked ref to a remote location and the layout
   * binding matching that ref, failing if either is missing; HEAD reuses what resolveHead found.
   */
  private void resolveBranches() {
    for (Ref2 ref : branches) {
      final RemoteConfig cfg = context.getRemoteConfig();
      Location remote;
      BranchBinding branch;
      if (!ref.equals(Ref2.head)) {
        Ref2 trackedBranch = context.findRef(ref);
        remote = context.getRefLocation(ref);
        if (remote == null) {
          throw new GitKitException2("Can't resolve remote for branch " + ref);
        }
        branch = cfg.getRemoteInfo(remote).getLayout().findMatching(trackedBranch);
        if (branch == null) {
          throw new GitKitException2("Bad layout");
        }
      } else {
        branch = headBranch;
        remote = headRemote;
      }
      branchTargets.put(ref, new EntryPair(branch, remote));
    }
  }

  /**
   * setFollowTags(true) also sets detached, so this check only fails if detached was cleared
   * afterwards.
   */
  @Override
  protected void beginImpl() {
    Log.check(options);
    if (followTags) {
      Log.check(detached);
    }
  }

  /**
   * The task gets a snapshot of the flags as they are now; changing a setter later does not affect
   * tasks already built.
   */
  @Override
  public PushTask newPushContext(Ref2 ref) {
    final EntryPair pair = branchTargets.get(ref);
    PushTask pushTask = new PushTask(context, options);
    pushTask.setRef(ref);
    pushTask.setRemoteCheck(isRemoteCheck());
    // Throws NullPointerException when the ref has no branchTargets entry.
    pushTask.setRevision(pair.revision);
    pushTask.setForce(force);
    pushTask.setCreateBranch(createBranch);
    pushTask.setLocation(pair.location);
    pushTask.setRefFilter(refFilter);
    pushTask.setRepoCache(repoCache);
    pushTask.setKeepLocal(keepLocal);
    pushTask.setFollowTags(followTags);
    pushTask.setDetached(detached);
    pushTask.setMode(mode);
    pushTask.setUpdateLocal(updateLocal);
    pushTask.setStrategy(strategy);
    pushTask.setDeleteOnPush(isDeleteOnPush());
    pushTask.setVerifyLayout(verifyLayout);
    pushTask.setProgressTracker(progressTracker);
    // From here on keepLocal is true, so only the first task built by this operation sees the
    // caller's keepLocal value.
    setKeepLocal(true);
    return pushTask;
  }

  @Override
  public void finish(CommitOption option) {
    super.finish(option);
  }

  /**
   * Remote check, fail-fast, local update and layout checks are on; force, keepLocal, followTags,
   * deletion and checkLocal are off. createBranch and detached are not touched here.
   */
  @Override
  protected void init() {
    setDeleteOnPush(false);
    setRemoteCheck(true);
    setForce(false);
    setKeepLocal(false);
    setFollowTags(false);
    setMode(PropertyProvider.PASSTHROUGH);
    setFailFast(true);
    setUpdateLocal(true);
    setStrategy(IdentityResolver.DEFAULT);
    setRefFilter(null);
    setCheckLocal(false);
    setVerifyLayout(true);
  }

  public void setRepoCache(RevisionImportListener repoCache) {
    this.repoCache = repoCache;
  }

  public void setRemoteCheck(boolean remoteCheck) {
    this.remoteCheck = remoteCheck;
  }

  public void setKeepLocal(boolean keepLocal) {
    this.keepLocal = keepLocal;
  }

  public void setForce(boolean force) {
    this.force = force;
  }

  public void setCreateBranch(boolean createBranch) {
    this.createBranch = createBranch;
  }

  public void setDetached(boolean detached) {
    this.detached = detached;
  }

  /**
   * Turning follow-tags on also turns detached on, which beginImpl requires; turning it off leaves
   * detached as it was.
   */
  public void setFollowTags(boolean followTags) {
    this.followTags = followTags;
    if (followTags) {
      setDetached(followTags);
    }
  }

  public void setFailFast(boolean failFast) {
    this.failFast = failFast;
  }

  public void setMode(PropertyProvider mode) {
    this.mode = mode;
  }

  public void setUpdateLocal(boolean updateLocal) {
    this.updateLocal = updateLocal;
  }

  public void setStrategy(IdentityResolver strategy) {
    this.strategy = strategy;
  }

  public void setRefFilter(@Nullable Collection<Ref2> refFilter) {
    this.refFilter = refFilter;
  }

  public void setCheckLocal(boolean checkLocal) {
    this.checkLocal = checkLocal;
  }

  /**
   * Each true call replaces the tracker with a fresh CommitList; false drops it.
   */
  public void setProgressTracker(boolean tracker) {
    progressTracker = tracker ? new CommitList() : null;
  }

  /**
   * Unless checkLocal is set, the tag's commit must be known to the commit handler, that is,
   * already fetched; otherwise it is rejected before being queued.
   */
  public void addTag(Ref2 ref) throws GitKitException2 {
    if (!checkLocal) {
      final CommitId commitId = context.getCommitId(ref);
      if (context.getCommitHandler().findCommit(commitId) == null) {
        throw new GitKitException2("Cannot push tag " + ref + ": it points to a local commit");
      }
    }
    tags.add(ref);
  }

  /**
   * HEAD is always accepted; other branches must be tracked. Adding the same branch twice is
   * allowed here, but checkDuplicateTargets later rejects it as two branches tracking one remote
   * branch.
   */
  public void addBranch(Ref2 ref) throws GitKitException2 {
    if (!ref.equals(Ref2.head) && !context.isTracked(ref)) {
      throw new GitKitException2("Branch '" + ref + "' has not been configured yet.");
    }
    branches.add(ref);
  }

  /**
   * A later call for the same ref overwrites the earlier depth.
   */
  public void setBranchDepth(Ref2 ref, int depth) {
    branchDepths.put(ref, depth);
  }

  public void setDeleteOnPush(boolean deleteOnPush) {
    this.deleteOnPush = deleteOnPush;
  }

  public boolean isRemoteCheck() {
    return remoteCheck;
  }

  public boolean isDeleteOnPush() {
    return deleteOnPush;
  }

  public void setVerifyLayout(boolean verifyLayout) {
    this.verifyLayout = verifyLayout;
  }

  /**
   * Returns null when the tag name does not fit the wildcard spec, which pushTag turns into a
   * layout error.
   */
  private BranchBinding findTrackedSpec(Ref2 ref, BranchBinding trackedBranch) {
    return trackedBranch.expandWildcards(ref.getTagName());
  }

  /**
   * A branch whose history walk returns 0 is handled here and removed from the list; a positive
   * result leaves it for the PushPlanner.
   */
  private void pushBranches(CommitOption commitOption) {
    Iterator<Ref2> iterator = branches.iterator();
    while (iterator.hasNext()) {
      Ref2 branch = iterator.next();
      boolean pushBranch = true;
      final CommitHistory l = context.getHistory(branch);
      if (l.walkHistory() > 0) {
        // the branch stays in the list and is pushed by the push planner
        pushBranch = false;
      }

      if (pushBranch) {
        // With remote check on the branch is always pushed; with it off, it is pushed only when
        // its SVN path does not exist yet. Either way it is then removed.
        if (isRemoteCheck() || !remoteBranchExists(branch)) {
          final PushTask branchPush = newPushContext(branch);
          branchPush.setForce(force);
          branchPush.pushBranch(commitOption);
          mergeCommits(commitSet, branchPush.getCommitSet());
          mergeMaps(commitMap, branchPush.getCommitMap());
        }

        iterator.remove();
      }
    }
  }

  /**
   * Checks the branch's SVN path at HEAD (revision -1); a null or NONE kind means the path is
   * absent.
   */
  private boolean remoteBranchExists(@NotNull Ref2 branch) {
    final Location remote = context.getRefLocation(branch);
    if (remote == null) {
      throw new GitKitException2("Unable to push " + branch + ": unable to resolve its remote section");
    }
    final RemoteInfo remoteInfo = context.getRemoteConfig().getRemoteInfo(remote);
    final FetchState fetch = context.getFetchState(remoteInfo);
    final String path = remoteBranchPath(branch, remoteInfo);
    final SVNRepository svnRepository = fetch.getSvnRepository();
    try {
      final SVNNodeKind kind = svnRepository.checkPath(path, -1);
      return kind != null && kind != SVNNodeKind.NONE;
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  /**
   * Fails when no layout binding matches the branch's tracked ref.
   */
  @NotNull
  private String remoteBranchPath(@NotNull Ref2 branch, @NotNull RemoteInfo remoteInfo) throws GitKitException2 {
    final BranchInfo layout = remoteInfo.getLayout();
    final Ref2 trackedBranch = context.findRef(branch);
    final BranchBinding binding = layout.findMatching(trackedBranch);
    if (binding == null) {
      throw new GitKitException2("Unable to push " + branch +
          ": its tracked branch " + trackedBranch + " contradicts the layout");
    }
    return binding.getSvnPattern();
  }

  /**
   * Only branches left by pushBranches reach the planner. It receives this object as the Pushable,
   * so it builds its tasks through newPushContext, and it orders them when checkLocal is set.
   */
  private void pushCommits(CommitOption commitOption, Map<Ref2, GitKitException2> failures) {
    PushPlanner l = new PushPlanner(context, branches, branchDepths);
    l.setOrdered(checkLocal);
    l.push(this, failFast, followTags, commitOption, failures);
    mergeCommits(commitSet, l.getNewCommits());
    mergeMaps(commitMap, l.getRewrittenCommits());
  }

  /**
   * Runs before anything is resolved or pushed, so a forbidden HEAD push fails with no side
   * effects.
   */
  private void validateNoHead() {
    if ((force || createBranch) && branches.contains(Ref2.head)) {
      throw new GitKitException2("Replacing existing commit with HEAD or creating branch from HEAD is not allowed");
    }
  }

  /**
   * Only runs when HEAD was added; HEAD needs a head commit and a remote, and the binding found
   * here becomes HEAD's push target.
   */
  private void resolveHead() {
    if (branches.contains(Ref2.head)) {
      final CommitHistory l = context.getHistory(Ref2.head);
      l.walkHistory();
      final RemoteInfo remote = l.getRemote();

      if (l.hasNoHeadCommit() || remote == null) {
        throw new GitKitException2("Cannot derive tracking branch for HEAD from the history");
      } else {
        headRemote = remote.getLocation();
        headBranch = l.getBranch();
      }
    }
  }

  /**
   * Maps each tracked remote ref to the first local branch using it. Example: local a and b both
   * tracking the same remote branch make b find a and fail. A branch with no tracked ref fails
   * too.
   */
  private void checkDuplicateTargets() {
    Map<Ref2, Ref2> tracks = new HashMap<Ref2, Ref2>();
    for (Ref2 branch : branches) {
      Ref2 track;
      if (branch != Ref2.head) {
        track = context.findRef(branch);
      } else {
        // headBranch is set, since resolveHead ran first and throws rather than leave it unset for
        // HEAD.
        track = headBranch.getGitReference();
      }
      if (track != null) {
        Ref2 dup = tracks.get(track);
        if (dup != null) {
          throw new GitKitException2("Pushing of two local branches " +
              branch + " and " + dup + " that track the same remote branch " + track + " is not allowed in a single push operation");
        }
        tracks.put(track, branch);
      } else {
        throw new GitKitException2("Cannot push branch " + branch + " that doesn't track any remote branch");
      }
    }
  }

  /**
   * Null when the history has no head commit or no remote.
   */
  private RemoteInfo getRemoteFor(Ref2 ref) {
    final CommitHistory l = context.getHistory(ref);
    l.walkHistory();
    if (l.hasNoHeadCommit()) {
      return null;
    }
    return l.getRemote();
  }


  /**
   * A new commit that is already the rewritten value in commitMap is reported by its original key.
   * Example: commitMap {A→B} and src {B, C} add A and C to dst. Each element scans all of
   * commitMap.
   */
  private void mergeCommits(Set<CommitId> dst, Set<CommitId> src) {
    for (CommitId commitId : src) {
      boolean found = false;
      for (Map.Entry<CommitId, CommitId> commitIdCommitIdEntry : commitMap.entrySet()) {
        if (commitIdCommitIdEntry.getValue().equals(commitId)) {
          dst.add(commitIdCommitIdEntry.getKey());
          found = true;
          break;
        }
      }
      if (!found) {
        dst.add(commitId);
      }
    }
  }

  /**
   * Example: dst {A→B}, src {B→C, D→E}. New keys are {B, D} minus dst's values {B}, leaving {D}.
   * The loop rewrites A→B to A→C, then D→E is added, giving {A→C, D→E}.
   */
  private void mergeMaps(Map<CommitId, CommitId> dst, Map<CommitId, CommitId> src) {
    // Existing commits are being rewritten in commitMap.
    final Set<CommitId> some = new HashSet<CommitId>();
    // Computed before the values are rewritten, so keys that only extend an existing chain, like B
    // here, are not added as separate entries.
    some.addAll(src.keySet());
    some.removeAll(dst.values());

    for (Map.Entry<CommitId, CommitId> o : dst.entrySet()) {
      final CommitId n = src.get(o.getValue());
      if (n != null) {
        o.setValue(n);
      }
    }

    for (CommitId k : some) {
      dst.put(k, src.get(k));
    }
  }

  /**
   * Compares two trees, slot 0 old and slot 1 new; a null side becomes a no-op item, so all
   * entries on the other side appear added or removed.
   */
  private static void walkDiff(@NotNull GitSvnRepository repository, @Nullable CommitId oldCommit, @Nullable CommitId newCommit, @NotNull final CommitVisitor visitor, @NotNull final CommitId commitId) {
    final TreeWalker treeWalker = new TreeWalker();
    treeWalker.addItem(oldCommit == null ? WorkItem.NO_OP : new TreeNodeEditor(repository, oldCommit));
    treeWalker.addItem(newCommit == null ? WorkItem.NO_OP : new TreeNodeEditor(repository, newCommit));
    treeWalker.setMode(ChangeFilter.DEFAULT);
    treeWalker.setStrategy(new DiffListener() {
      @Override
      public void onEntry(FileChange change) {
        TreeNode oldNode = change.getNode(0);
        TreeNode newNode = change.getNode(1);
        // For an added file the old node is absent, so the path comes from the new node.
        String path = oldNode.isAbsent() ? newNode.getPath() : oldNode.getPath();
        final GitSvnSettings autocrlfMode = repository.getAutocrlfMode();
        // Only paths exactly equal to ".gitattributes" or ".gitignore" are examined, each only
        // when its setting in the autocrlf mode is enabled.
        if (".gitattributes".equals(path) && (autocrlfMode.isGitAttributesEnabled() || autocrlfMode.isGitSvnAttributesEnabled())) {
          final CommitId oldId = oldNode.getId();
          final CommitId newId = newNode.getId();
          // A missing blob id on either side becomes a null section, which notifyChanges treats as
          // an empty list.
          final AttributeFile o = oldId == null ? null : IgnoreLoader.parseAttributes(change.getPath(), repository.loadBlob(oldId), repository.getCommitHandlerOrNull());
          final AttributeFile n = newId == null ? null : IgnoreLoader.parseAttributes(change.getPath(), repository.loadBlob(newId), repository.getCommitHandlerOrNull());
          notifyChanges(PatternKind.GIT_ATTRIBUTES, o, n, visitor, commitId);
        } else if (".gitignore".equals(path) && autocrlfMode.isGitIgnoreEnabled()) {
          final CommitId oldId = oldNode.getId();
          final CommitId newId = newNode.getId();
          final IgnoreFile o = oldId == null ? null : IgnoreLoader.parseIgnore(change.getPath(), repository.loadBlob(oldId), repository.getCommitHandlerOrNull());
          final IgnoreFile n = newId == null ? null : IgnoreLoader.parseIgnore(change.getPath(), repository.loadBlob(newId), repository.getCommitHandlerOrNull());
          notifyChanges(PatternKind.GIT_IGNORE, o, n, visitor, commitId);
        }
      }

      @Override
      public void onIgnore(FileChange change) {
      }
    });
    try {
      treeWalker.walk();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // The walk's callbacks throw IOException and SVNException undeclared (@SneakyThrows).
      throw GitKitException2.wrap(e);
    }
  }

  /**
   * The visitor is called only when the kind-filtered lines differ; it receives the unfiltered
   * sections together with the filtered lists.
   */
  static void notifyChanges(@NotNull PatternKind kind, @Nullable Section oldSection, @Nullable Section newSection, @NotNull CommitVisitor visitor, @NotNull CommitId commitId) {
    Log.check(visitor);
    final List<Line> o = oldSection == null ? Collections.<Line>emptyList() : oldSection.getEntries();
    final List<Line> n = newSection == null ? Collections.<Line>emptyList() : newSection.getEntries();
    final List<Line> oldAttributes = filterByKind(kind, o);
    final List<Line> newAttributes = filterByKind(kind, n);
    if (!sameAttributes(oldAttributes, newAttributes)) {
      visitor.onPatternChange(commitId, kind, oldSection, newSection, oldAttributes, newAttributes);
    }
  }

  /**
   * Comparison is positional by key: old [a, b] against new [b, a] counts as a change.
   */
  private static boolean sameAttributes(@NotNull List<Line> oldAttributes, @NotNull List<Line> newAttributes) {
    if (oldAttributes.size() != newAttributes.size()) {
      return false;
    }
    for (int i = 0, size = oldAttributes.size(); i < size; i++) {
      if (!oldAttributes.get(i).sameKey(newAttributes.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Lines without a pattern are dropped. For attributes, directory-matching patterns are dropped;
   * for ignore files, patterns whose parentMatches() is true are dropped. Any other kind keeps
   * every patterned line.
   */
  @NotNull
  private static List<Line> filterByKind(@NotNull PatternKind kind, @NotNull List<Line> list) {
    final List<Line> ret = new ArrayList<Line>();
    for (Line line : list) {
      final IgnorePattern pattern = line.getPattern();
      if (pattern == null) {
        continue;
      }

      boolean accepted = true;

      switch (kind) {
        case GIT_ATTRIBUTES:
          accepted = !pattern.matchesDirectory();
          break;
        case GIT_IGNORE:
          accepted = !pattern.parentMatches();
          break;
      }

      if (!accepted) {
        continue;
      }

      ret.add(line);
    }
    return ret;
  }

}
