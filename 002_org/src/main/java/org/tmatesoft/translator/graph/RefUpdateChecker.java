/*
 * Checks a set of reference updates against a repository and hands out the update's commits one at
 * a time. The constructor opens the repository and a single walk in merge-base mode.
 * getNonFastForwardRefs must run before the first nextCommit, because that call moves the walk
 * into pushable mode and clears the merge-base field. Later calls pass on to skipped and then
 * boundary modes, and each switch clears the previous mode's field. close disposes whichever walk
 * is left, then the repository.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;

public class RefUpdateChecker {  
  final PushedCommitLookup request;
  final List refs;
  final RefSnapshot remoteSnapshot;
  final RefSnapshot localSnapshot;
  final ReferenceDiff diff;
  final boolean forceUpdate;
  private Repository repository;
  private boolean ownsRepository;

  private SvnRevWalk mergeBaseWalk;
  private SvnRevWalk pushableWalk;
  private SvnRevWalk skippedWalk;
  private SvnRevWalk boundaryWalk;

  public RefUpdateChecker(GitSvnRepository context, PushedCommitLookup request, 
        List refs, RefSnapshot remote, RefSnapshot local, 
        ReferenceDiff diff, boolean forceUpdate) throws IOException {
    this.request = request;
    this.refs = refs;
    this.remoteSnapshot = remote;
    this.localSnapshot = local;
    this.diff = diff;
    this.forceUpdate = forceUpdate;
    this.ownsRepository = true;

    this.repository = context.openFileRepository();
    this.mergeBaseWalk = new SvnRevWalk(this, this.repository).
        setWalkType(WalkType.MERGE_BASE_WALK);
    this.pushableWalk = null;
    this.skippedWalk = null;
    this.boundaryWalk = null;
  }

  // Walks the pushable commits first, then the skipped ones, then the boundary commits.
  public CommitGraphBuilder nextCommit() {
    if (mergeBaseWalk != null) {
      // The first call leaves merge-base mode for pushable mode, so non-fast-forward checks are no
      // longer possible afterwards.
      pushableWalk = mergeBaseWalk.setWalkType(WalkType.PUSHABLE_COMMITS_WALK);
      mergeBaseWalk = null;
    }
    
    if (pushableWalk != null) {
      CommitGraphBuilder commit = pushableWalk.nextWalkCommit();
      if (commit != null) {
        return commit;
      }
      // Before moving on, the pushable walk marks commits as uninteresting, and the skipped pass
      // starts from that state.
      pushableWalk.markUninterestingCommits();
      skippedWalk = pushableWalk.setWalkType(WalkType.SKIPPED_COMMITS_WALK);
      pushableWalk = null;
    } 
    
    if (skippedWalk != null) {
      CommitGraphBuilder commit = skippedWalk.nextWalkCommit();
      if (commit != null) {
        return commit;
      }
      // When the skipped pass runs dry but skipped commits remain, it restarts in the same mode.
      // If that still yields nothing, it tries once more with load-all.
      if (skippedWalk.hasSkippedCommits()) {
        skippedWalk = skippedWalk.setWalkType(WalkType.SKIPPED_COMMITS_WALK);
        commit = skippedWalk.nextWalkCommit();
        if (commit == null) {
          skippedWalk = skippedWalk.setWalkType(
              WalkType.SKIPPED_COMMITS_WALK_LOAD_ALL);
          commit = skippedWalk.nextWalkCommit();
        }
      }
      if (commit != null) {
        return commit;
      }
      boundaryWalk = skippedWalk.setWalkType(WalkType.BOUNDARY_COMMITS_WALK);
      skippedWalk = null;
    }
    
    if (boundaryWalk != null) {
      CommitGraphBuilder commit = boundaryWalk.nextWalkCommit();
      if (commit != null) {
        return commit;
      }
      
      // Boundary commits left over after the pass trigger one restart, which must yield a commit
      // or the assertion fails.
      if (boundaryWalk.hasBoundaryCommits()) {
        boundaryWalk = boundaryWalk.setWalkType(WalkType.BOUNDARY_COMMITS_WALK);
        commit = boundaryWalk.nextWalkCommit();
        Log.assertNotNull(commit, "Failed to traverse boundary commits: " + 
            boundaryWalk.boundaryCommits.keySet());
      }
      // Returns null once the boundary pass is exhausted with none left. The boundary walk stays
      // set, so later calls simply ask it again.
      return commit;
    }
    return null;
  }

  public void close() {    
    if (mergeBaseWalk != null) {
      mergeBaseWalk.dispose();
    }
    if (pushableWalk != null) {
      pushableWalk.dispose();
    }
    if (skippedWalk != null) {
      skippedWalk.dispose();
    }
    if (boundaryWalk != null && boundaryWalk != pushableWalk) {
      boundaryWalk.dispose();
    }
    if (ownsRepository && repository != null) {
      repository.close();
    }
  }

  public Set getNonFastForwardRefs() throws IOException {
    if (mergeBaseWalk == null) {
      throw new GitKitException2(
          "Internal error: non-fast-forward update check can not be performed after commit graph traversal");
    }

    // Clears state left on this walk by earlier walking before the ancestry checks run.
    mergeBaseWalk.reset();

    final Set nonFastForward = new LinkedHashSet();
    for (Iterator iterator = diff.getModifications().entrySet().iterator(); iterator.hasNext();) {
      final Map.Entry entry = (Map.Entry)iterator.next();
      final RefKey key = (RefKey)entry.getKey();
      final ReferenceModification modification = (ReferenceModification)entry.getValue();

      // Deleted refs always count as non-fast-forward and added refs never do. Moved refs count
      // only when the old commit is not an ancestor of the new one.
      if (modification.isDeleted()) {
        nonFastForward.add(key);
      } else if (modification.isMoved() && !isFastForward(mergeBaseWalk, modification)) {
        nonFastForward.add(key);
      }
    }
    return nonFastForward;
  }

  private boolean isFastForward(RevWalk walk, ReferenceModification modification) throws IOException {
    // Both ids are set here, because the caller passes only moved modifications.
    final CommitId oldId = (CommitId)Log.notNull(modification.getOldCommit());
    final CommitId newId = (CommitId)Log.notNull(modification.getNewCommit());
    
    // JGit's isMergedInto tells whether the first commit is reachable from the second. For
    // example, old A and new B with A among B's ancestors is a fast-forward.
    return walk.isMergedInto(walk.parseCommit(oldId.toObjectId()),
            walk.parseCommit(newId.toObjectId()));
  }
}
