package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevFlagSet;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * The RevWalk behind RefUpdateChecker. It makes CommitGraphBuilder commits and is switched from
 * stage to stage (see WalkType) by setWalkType: the merge base walk answers fast-forward checks;
 * the pushable walk goes from the commits of the first snapshot down to translated commits; the
 * skipped walk goes over the untranslated commits the pushable walk left (pending); the boundary
 * walk returns the translated parents where the walks stopped. Each commit's pushed commit is
 * looked up once, and the checker's matchers are bound once (FlagMarkingFilter). I/O failures
 * pass through unchecked to RefUpdateChecker's callers, which catch IOException.
 */
class SvnRevWalk extends RevWalk {

  /**
   * The merge base walk needs no setup, so a new walk can call next() straight away.
   */
  private WalkType walkType = WalkType.MERGE_BASE_WALK;

  /**
   * These three flags survive every resetRetain, so commits are not bound or resolved twice.
   */
  private final RevFlag matchersFlag;
  private final RevFlag pushedCommitFlag;
  private final RevFlag unreachableFlag;

  /**
   * One flag per flagged second-snapshot commit. RevWalk has a fixed number of flags, so not every
   * commit gets one.
   */
  private final Map<CommitId, RevFlag> skipFlags;
  private final Map<CommitId, CommitGraphBuilder> skippedCommits;
  final Map<CommitId, CommitGraphBuilder> boundaryCommits;
  final RefUpdateChecker checker;

  SvnRevWalk(RefUpdateChecker checker, Repository repository) {
    super(repository);
    this.checker = checker;
    this.matchersFlag = newFlag("bound matchers");
    this.pushedCommitFlag = newFlag("resolved pushed commit");
    this.unreachableFlag = newFlag("unreachable");
    this.skipFlags = new HashMap<CommitId, RevFlag>();
    this.skippedCommits = new HashMap<CommitId, CommitGraphBuilder>();
    this.boundaryCommits = new HashMap<CommitId, CommitGraphBuilder>();
  }

  /**
   * Lets the IOException thrown by the configure methods escape without being declared.
   */
  @SneakyThrows
  SvnRevWalk setWalkType(WalkType type) {
    if (type == WalkType.PUSHABLE_COMMITS_WALK) {
      configurePushableWalk();
    } else if (type == WalkType.SKIPPED_COMMITS_WALK) {
      configureSkippedWalk(true);
    } else if (type == WalkType.SKIPPED_COMMITS_WALK_LOAD_ALL) {
      configureSkippedWalk(false);
    } else if (type == WalkType.BOUNDARY_COMMITS_WALK) {
      configureBoundaryWalk();
    } else if (type != WalkType.MERGE_BASE_WALK) {
      throw new GitKitException2("Unknown walk type " + type);
    }
    walkType = type;
    return this;
  }

  private void configurePushableWalk() throws IOException {
    // Other flags are cleared, UNINTERESTING among them, so the merge base marks do not leak into
    // this stage.
    resetRetain(matchersFlag, pushedCommitFlag);
    setRevFilter(new FlagMarkingFilter(checker, matchersFlag));
    sort(RevSort.TOPO);
    // Only parents and flags are read, so commit bodies are not kept.
    setRetainBody(false);
    markPushableStarts();
    markSkippedStarts();
  }

  /**
   * A commit of the first snapshot starts the walk unless every ref on it is an unmodified shelf.
   */
  private boolean isStart(RefSnapshot snapshot, CommitId commitId) {
    for (RefKey ref : snapshot.getRefsAt(commitId)) {
      // A ref counts when it is not a shelf, or when the diff changes it.
      if (!ref.isShelf() || !checker.diff.isUnmodified(ref)) {
        return true;
      }
    }
    return false;
  }

  private void markPushableStarts() throws IOException {
    for (CommitId commitId : checker.remoteSnapshot.getCommitIds()) {
      if (!isStart(checker.remoteSnapshot, commitId)) {
        continue;
      }
      markStart(parseNode(commitId));
    }
  }

  /**
   * Commits of the second snapshot: translated ones stop the walk, an untranslated one fails a
   * fast-forward-only walk. Each gets its own flag, carried to the commits it reaches, modified
   * refs first.
   */
  private void markSkippedStarts() throws IOException {
    final List<CommitId> ordered = new LinkedList<CommitId>();
    for (CommitId commitId : checker.localSnapshot.getCommitIds()) {
      final Set<RefKey> refs = checker.localSnapshot.getRefsAt(commitId);
      boolean start = false;
      boolean modified = false;
      for (RefKey ref : refs) {
        // Both checks look at every ref on the commit, not only the first one.
        if (!checker.diff.isUnmodified(ref)) {
          modified = true;
        }
        if (!ref.isShelf() || !checker.diff.isUnmodified(ref)) {
          start = true;
        }
      }
      if (!start) {
        continue;
      }

      final CommitGraphBuilder commit = parseNode(commitId);
      // Modified commits go to the front, so they get flags first if flags run out.
      if (modified) {
        ordered.add(0, commitId);
      } else {
        ordered.add(commitId);
      }

      resolvePushedCommit(commit);
      if (commit.hasTranslation()) {
        // A translated commit stops the walk: nothing below it is returned.
        markUninteresting(commit);
      } else if (checker.forceUpdate) {
        if (refs.isEmpty()) {
          throw new IOException("Commit " + commit.getCommitId() + " is not synchronized with SVN repository");
        }
        // The message names only the first ref in the set's iteration order.
        final RefKey ref = refs.iterator().next();
        throw new IOException(ref.describe() + " unexpectedly refers to commit " + commit.getCommitId()
            + " which is not synchronized with SVN repository");
      }
    }

    for (CommitId commitId : ordered) {
      final CommitGraphBuilder commit = parseNode(commitId);
      final RevFlag flag = newSkipFlag(commitId);
      // All later commits, the unmodified ones, are left without a flag.
      if (flag == null) {
        // no more flags can be allocated
        break;
      }
      // carry must be set before walking, so each parent reached inherits the flag from its child.
      carry(flag);
      commit.add(flag);
    }
  }

  private RevFlag newSkipFlag(CommitId commitId) {
    try {
      // newFlag throws IllegalArgumentException when the walk has no free flags left.
      final RevFlag flag = newFlag(commitId.toString());
      skipFlags.put(commitId, flag);
      return flag;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private void configureSkippedWalk(boolean onlyFlagged) throws IOException {
    // With no skipped commits, the walk is left as the previous stage ended it.
    if (hasSkippedCommits()) {
      // Keeping the skip flags preserves which second-snapshot commits each commit was reached
      // from.
      resetRetain(retainedFlags());
      setRevFilter(new FlagMarkingFilter(checker, matchersFlag));
      sort(RevSort.TOPO);
      setRetainBody(false);
      markSkipped(onlyFlagged);
    }
  }

  private RevFlagSet retainedFlags() {
    final RevFlagSet retain = new RevFlagSet(skipFlags.values());
    retain.add(matchersFlag);
    retain.add(pushedCommitFlag);
    return retain;
  }

  /**
   * Starts from the untranslated skipped commits. With onlyFlagged, the flagged second-snapshot
   * commits that no skipped commit carries are marked uninteresting.
   */
  private void markSkipped(boolean onlyFlagged) throws IOException {
    // Every flagged commit starts here. Those whose flag shows up on some skipped start are
    // removed below.
    final Set<CommitId> unreached = new HashSet<CommitId>(skipFlags.keySet());
    for (CommitGraphBuilder commit : skippedCommits.values()) {
      resolvePushedCommit(commit);
      if (commit.hasTranslation()) {
        continue;
      }
      markStart(commit);
      for (Map.Entry<CommitId, RevFlag> entry : skipFlags.entrySet()) {
        // A skipped commit carries this flag only when the pushable walk reached it from that
        // commit.
        if (commit.has(entry.getValue())) {
          unreached.remove(entry.getKey());
        }
      }
    }
    // In SKIPPED_COMMITS_WALK_LOAD_ALL these commits stay interesting, and the walk goes past
    // them.
    if (onlyFlagged) {
      for (CommitId commitId : unreached) {
        markUninteresting(parseNode(commitId));
      }
    }
  }

  private void configureBoundaryWalk() throws IOException {
    if (hasBoundaryCommits()) {
      resetRetain(retainedFlags());
      setRevFilter(new FlagMarkingFilter(checker, matchersFlag));
      sort(RevSort.TOPO);
      setRetainBody(false);
      for (CommitGraphBuilder boundary : boundaryCommits.values()) {
        markStart(boundary);
        // Marking non-boundary parents uninteresting makes the walk yield boundary commits and
        // stop one step below them.
        for (int i = 0; i < boundary.getParentCount(); i++) {
          final CommitGraphBuilder parent = (CommitGraphBuilder) boundary.getParent(i);
          if (!boundaryCommits.containsKey(parent.getCommitId())) {
            markUninteresting(parent);
          }
        }
      }
    }
  }

  /**
   * The next commit of the current stage, or null when the stage is done.
   */
  @SneakyThrows
  CommitGraphBuilder nextWalkCommit() {
    if (walkType == WalkType.MERGE_BASE_WALK) {
      return (CommitGraphBuilder) super.next();
    } else if (walkType == WalkType.PUSHABLE_COMMITS_WALK) {
      return nextPushable();
    } else if (walkType == WalkType.SKIPPED_COMMITS_WALK || walkType == WalkType.SKIPPED_COMMITS_WALK_LOAD_ALL) {
      return nextSkipped();
    } else if (walkType == WalkType.BOUNDARY_COMMITS_WALK) {
      return nextBoundary();
    }
    throw new GitKitException2("Unknown walk type " + walkType);
  }

  private CommitGraphBuilder nextPushable() throws IOException {
    CommitGraphBuilder commit;
    // Translated commits are passed over, so only untranslated ones are returned.
    do {
      commit = (CommitGraphBuilder) super.next();
      if (commit == null) {
        return null;
      }
      resolvePushedCommit(commit);
    } while (commit.hasTranslation());

    collectParents(commit);
    return commit;
  }

  private CommitGraphBuilder nextSkipped() throws IOException {
    CommitGraphBuilder commit;
    while (true) {
      commit = (CommitGraphBuilder) super.next();
      if (commit == null) {
        return null;
      }
      resolvePushedCommit(commit);
      if (commit.hasTranslation()) {
        continue;
      }
      // TOPO order returns every child before its parent, so a child's unreachable flag is set
      // before its parent is checked.
      if (!isUnreachable(commit)) {
        break;
      }
      // An unreachable commit is dropped silently, and its parents are not collected.
      skippedCommits.remove(commit.getCommitId());
      commit.add(unreachableFlag);
    }

    collectParents(commit);
    return commit;
  }

  /**
   * Translated parents become boundary commits, untranslated parents the walk did not reach become
   * skipped commits, and the commit itself is no longer skipped.
   */
  private void collectParents(CommitGraphBuilder commit) throws IOException {
    for (int i = 0; i < commit.getParentCount(); i++) {
      final CommitGraphBuilder parent = (CommitGraphBuilder) commit.getParent(i);
      resolvePushedCommit(parent);
      if (parent.hasTranslation()) {
        boundaryCommits.put(parent.getCommitId(), parent);
      } else if (parent.has(RevFlag.UNINTERESTING)) {
        skippedCommits.put(parent.getCommitId(), parent);
      }
    }
    // The commit is being returned now, so it is no longer pending.
    skippedCommits.remove(commit.getCommitId());
  }

  /**
   * No ref of the first snapshot points here and every child is translated or itself unreachable.
   */
  private boolean isUnreachable(CommitGraphBuilder commit) throws IOException {
    if (!checker.remoteSnapshot.getRefsAt(commit.getCommitId()).isEmpty()) {
      return false;
    }
    for (CommitGraphBuilder child : commit.getChildNodes()) {
      resolvePushedCommit(child);
      // Relies on TOPO order: each child was already resolved and flagged earlier in this walk.
      if (!child.hasTranslation() && !child.has(unreachableFlag)) {
        return false;
      }
    }
    return true;
  }

  private CommitGraphBuilder nextBoundary() throws IOException {
    final CommitGraphBuilder boundary = (CommitGraphBuilder) super.next();
    if (boundary != null) {
      resolvePushedCommit(boundary);
      Log.check(boundary.hasTranslation(), "Boundary commit " + boundary.getCommitId() + " is not mapped to svn revision");
      // Removing returned commits lets hasBoundaryCommits turn false once all of them are walked.
      boundaryCommits.remove(boundary.getCommitId());
    }
    return boundary;
  }

  private void resolvePushedCommit(CommitGraphBuilder commit) throws IOException {
    // The flag means resolve was already tried, so checker.request.resolve runs at most once per
    // commit.
    if (commit.has(pushedCommitFlag)) {
      return;
    }
    final CommitId commitId = commit.getCommitId();
    try {
      // resolve reports failures as GitKitException2. Here they become IOException for
      // RefUpdateChecker's callers.
      commit.setPushedCommit(checker.request.resolve(commitId));
    } catch (GitKitException2 e) {
      throw new IOException("Failed to map commit " + commitId + " to SVN revision", e);
    } finally {
      // The flag is added even when resolve fails, so a failed commit is never tried again.
      commit.add(pushedCommitFlag);
    }
  }

  /**
   * After the pushable stage: the commits of the first snapshot that the walk left out
   * (uninteresting) and that are not translated become skipped commits.
   */
  @SneakyThrows
  void markUninterestingCommits() {
    for (CommitId commitId : checker.remoteSnapshot.getCommitIds()) {
      if (!isStart(checker.remoteSnapshot, commitId)) {
        continue;
      }
      final CommitGraphBuilder commit = parseNode(commitId);
      resolvePushedCommit(commit);
      if (commit.has(RevFlag.UNINTERESTING) && !commit.hasTranslation()) {
        skippedCommits.put(commit.getCommitId(), commit);
      }
    }
  }

  boolean hasSkippedCommits() {
    return !skippedCommits.isEmpty();
  }

  boolean hasBoundaryCommits() {
    return !boundaryCommits.isEmpty();
  }

  private CommitGraphBuilder parseNode(CommitId commitId) throws IOException {
    // The cast holds because createCommit makes every commit of this walk.
    final CommitGraphBuilder commit = (CommitGraphBuilder) parseCommit(commitId.toObjectId());
    if (commit == null) {
      throw new IOException("Missing commit object " + commitId);
    }
    return commit;
  }

  @Override
  protected RevCommit createCommit(AnyObjectId id) {
    // The CommitGraphBuilder casts throughout this class rely on this override.
    return new CommitGraphBuilder(id);
  }
}
