/*
 * Walks the commit graph in stages chosen by setType, reusing one JGit RevWalk whose commit pool
 * holds only CommitGraphNodeBuilder nodes. The pushable stage starts from commits of
 * walker.oldSnapshot and hides translated commits of walker.snapshot. It returns untranslated
 * commits, collecting translated parents as boundary nodes and hidden untranslated parents as
 * pending nodes. The skipped stages restart from the pending nodes, and the boundary stage
 * restarts from the boundary nodes. Between stages, resetRetain clears every flag except the
 * attribute, commit-info and per-tagged-commit flags, so per-node lookups are done once and
 * ancestry tags survive.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevFlagSet;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.TranslatorException;

class Strength extends RevWalk {

  /**
   * Starts as MERGE_BASE_WALK, for which setType reconfigures nothing; nextCommit picks its
   * behaviour from this field.
   */
  @NotNull
  private WalkType type = WalkType.MERGE_BASE_WALK;

  /**
   * Marks nodes whose attributes were initialised; it is retained across stage resets, so
   * initAttributes runs at most once per node.
   */
  @NotNull
  private final RevFlag attributesFlag;
  /**
   * Marks nodes whose SVN translation was looked up, retained across resets for the same reason.
   */
  @NotNull
  private final RevFlag pushInfoFlag;
  /**
   * Marks nodes already passed to notifyCommit; resetRetain does not keep it, so it is cleared at
   * each later stage setup.
   */
  @NotNull
  private final RevFlag committerFlag;
  /**
   * Set by nextSkipped on commits it drops; isSkippable reads it on their children.
   */
  @NotNull
  private final RevFlag unreachableFlag;

  /**
   * Holds one flag per commit tagged by markSkippedCommits. Because each flag is carried to
   * ancestors, a node holding a commit's flag is an ancestor of that commit.
   */
  @NotNull
  private final Map<CommitId, RevFlag> flagsByCommit;

  /**
   * Untranslated commits hidden from the walk that still need visiting; the skipped stages start
   * from them.
   */
  @NotNull
  private Map<CommitId, CommitGraphNodeBuilder> pendingNodes;
  /**
   * Translated parents of returned commits; the boundary stage starts from them and removes each
   * one as it is returned.
   */
  @NotNull
  Map<CommitId, CommitGraphNodeBuilder> boundaryNodes;
  final CommitWalker walker;

  Strength(CommitWalker walker, Repository db) {
    super(db);

    this.attributesFlag = newFlag("processed node attributes");
    this.pushInfoFlag = newFlag("processed pushed commit info");
    this.committerFlag = newFlag("processed committer");
    this.unreachableFlag = newFlag("unreachable");

    this.flagsByCommit = new HashMap<CommitId, RevFlag>();
    this.pendingNodes = new HashMap<CommitId, CommitGraphNodeBuilder>();
    this.boundaryNodes = new HashMap<CommitId, CommitGraphNodeBuilder>();

    this.walker = walker;
  }

  /**
   * The pushable, skipped and boundary setups reset the walk and mark new starts, so setType must
   * be called before a stage is iterated, not during it.
   */
  Strength setType(WalkType walkType) throws IOException {
    if (walkType != WalkType.MERGE_BASE_WALK) {
      if (walkType == WalkType.PUSHABLE_COMMITS_WALK) {
        configurePushableWalk();
      } else if (walkType == WalkType.SKIPPED_COMMITS_WALK) {
        configureSkippedWalk(true);
      } else if (walkType == WalkType.SKIPPED_COMMITS_WALK_LOAD_ALL) {
        configureSkippedWalk(false);
      } else {
        if (walkType != WalkType.BOUNDARY_COMMITS_WALK) {
          throw new GitKitException2("Unknown walk type " + walkType);
        }

        configureBoundaryWalk();
      }
    }
    type = walkType;
    return this;
  }

  private void configurePushableWalk() throws IOException {

    // resetRetain drops every other flag, including UNINTERESTING and earlier start marks, while
    // keeping the record of which nodes already have attributes and commit info.
    resetRetain(attributesFlag, pushInfoFlag);
    setRevFilter(new ReachabilityFilter(walker));
    sort(RevSort.TOPO);
    setRetainBody(false);
    // After the starts are marked, markSkippedCommits hides translated commits, so the walk stops
    // at them and their ancestors.
    markWalkStarts();

  }

  private void markWalkStarts() throws IOException {

    markPushableStarts();
    markSkippedCommits();

  }

  @Override
  public void markStart(RevCommit commit) throws IOException {
    super.markStart(commit);
  }

  @Override
  public void markUninteresting(RevCommit commit) throws IOException {
    super.markUninteresting(commit);
  }

  private void markPushableStarts() throws IOException {
    Iterator<CommitId> pushables = walker.oldSnapshot.getCommits().iterator();

    while (true) {
      CommitId pushable;
      boolean isStartPoint;
      do {
        if (!pushables.hasNext()) {
          return;
        }

        pushable = pushables.next();

        isStartPoint = false;

        // optional refs that pass the filter do not start the walk
        for (Ref2 r : walker.oldSnapshot.refsAt(pushable)) {
          // A commit with no refs at all is also passed over, since nothing sets the start-point
          // flag.
          if (!r.isShelf() || !walker.diff.isUnmodified(r)) {
            isStartPoint = true;
          }
        }
      } while (!isStartPoint);

      CommitGraphNodeBuilder node = parseNode(pushable.toObjectId());
      if (node == null) {
        throw new IOException("Missing commit object " + pushable.toString());
      }

      markStart(node);
    }
  }

  private void markSkippedCommits() throws IOException {
    List orderedSkipped = new LinkedList();
    Iterator skips = walker.snapshot.getCommits().iterator();

    while (skips.hasNext()) {
      CommitId skip = (CommitId) skips.next();

      Set skipRefs = walker.snapshot.refsAt(skip);
      boolean isStartPoint = false;
      boolean isSkip = false;

      for (Ref2 ref : (Set<Ref2>) skipRefs) {

        // isSkip needs a modified ref, while isStartPoint also accepts an unmodified ref that is
        // not a shelf.
        if (!walker.diff.isUnmodified(ref)) {
          isSkip = true;
        }

        if (!ref.isShelf() || !walker.diff.isUnmodified(ref)) {
          isStartPoint = true;
        }
      }

      if (!isStartPoint) {
        continue;
      }

      CommitGraphNodeBuilder node = parseNode(skip.toObjectId());
      if (node == null) {
        throw new IOException("Missing commit object " + skip.toString());
      }

      // Commits with modified refs go to the front so they get flags first if flag bits run out;
      // for example, snapshot order A (unmodified), B (modified) becomes B, A.
      if (isSkip) {
        orderedSkipped.add(0, skip);
      } else {
        orderedSkipped.add(skip);
      }

      ensureCommitInfo(node);
      // A translated commit is hidden together with its ancestors. An untranslated one is accepted
      // unless walker.fastForwardOnly is set, in which case it is an error.
      if (node.isTranslated()) {
        markUninteresting(node);
      } else if (walker.fastForwardOnly) {
        if (skipRefs.isEmpty()) {
          throw new IOException("Commit " + node.getCommitId() + " is not synchronized with SVN repository");
        }

        Ref2 ref = (Ref2) skipRefs.iterator().next();
        throw new IOException(ref.describe() + " unexpectedly refers to commit " + node.getCommitId()
                + " which is not synchronized with SVN repository");
      }
    }

    Iterator ordered = orderedSkipped.iterator();

    while (ordered.hasNext()) {
      CommitId skip = (CommitId) ordered.next();
      CommitGraphNodeBuilder node = parseNode(skip.toObjectId());
      if (node == null) {
        continue;
      }

      // Once allocation fails, the loop stops, and the rest of the list gets no flag.
      RevFlag flag = newFlagFor(skip);
      if (flag == null) {
        break;
      }

      // carry makes the walk copy this flag from each child to its parents as commits are
      // produced, so ancestors reached later hold it too.
      carry(flag);

      node.add(flag);
    }

  }

  // null if no further flag can be allocated
  @Nullable
  private RevFlag newFlagFor(@NotNull CommitId commitId) {
    try {
      RevFlag flag = newFlag(commitId.toString());
      if (flag != null) {
        flagsByCommit.put(commitId, flag);
      }

      return flag;
    } catch (Throwable t) {
      return null;
    }
  }

  private void configureSkippedWalk(boolean onlySkipAssociated) throws IOException {
    if (hasPending()) {
      // Retaining the per-commit flags keeps the ancestry tags gathered in the earlier walk for
      // markSkipped to read.
      resetRetain(buildRetainFlags());
      setRevFilter(new ReachabilityFilter(walker));
      sort(RevSort.TOPO);
      setRetainBody(false);
      markSkipped(onlySkipAssociated);
    }

  }

  private RevFlagSet buildRetainFlags() {
    RevFlagSet retain = new RevFlagSet(flagsByCommit.values());
    retain.add(attributesFlag);
    retain.add(pushInfoFlag);
    return retain;
  }

  private void markSkipped(boolean onlySkipAssociated) throws IOException {
    // Starts with every tagged commit and removes each one whose flag some untranslated pending
    // node holds. For example, with flags for A and B and a single pending node holding only A's
    // flag, B stays orphaned; when onlySkipAssociated is true, B and its ancestors are then
    // hidden.
    HashSet orphanFlagCommits = new HashSet(flagsByCommit.keySet());
    Iterator pendingIterator = pendingNodes.values().iterator();

    while (true) {
      CommitGraphNodeBuilder node;
      do {
        if (!pendingIterator.hasNext()) {
          if (onlySkipAssociated) {
            Iterator orphanIterator = orphanFlagCommits.iterator();

            while (orphanIterator.hasNext()) {
              CommitId orphanId = (CommitId) orphanIterator.next();
              node = parseNode(orphanId.toObjectId());
              if (node == null) {
                throw new IOException("Missing commit object " + orphanId.toString());
              }

              markUninteresting(node);
            }
          }

          return;
        }

        node = (CommitGraphNodeBuilder) pendingIterator.next();
        // Translated pending nodes are passed over without becoming starts.
        ensureCommitInfo(node);
      } while (node.isTranslated());

      markStart(node);
      Iterator flagEntries = flagsByCommit.entrySet().iterator();

      while (flagEntries.hasNext()) {
        Map.Entry entry = (Map.Entry) flagEntries.next();
        CommitId commitId = (CommitId) entry.getKey();
        if (node.has((RevFlag) entry.getValue())) {
          orphanFlagCommits.remove(commitId);
        }
      }
    }
  }

  private void configureBoundaryWalk() throws IOException {
    if (hasBoundary()) {
      resetRetain(buildRetainFlags());
      setRevFilter(new ReachabilityFilter(walker));
      sort(RevSort.TOPO);
      setRetainBody(false);
      markBoundaryParents();
    }

  }

  private void markBoundaryParents() throws IOException {
    Iterator boundaryIterator = boundaryNodes.values().iterator();

    while (boundaryIterator.hasNext()) {
      CommitGraphNodeBuilder boundaryNode = (CommitGraphNodeBuilder) boundaryIterator.next();
      markStart(boundaryNode);

      // Parents outside the set are hidden, so the walk returns only boundary nodes. For example,
      // with set {X, Y}, X's parent Y and Y's parent Z, Z is hidden and X and Y are returned.
      for (int i = 0; i < boundaryNode.getParentCount(); ++i) {
        CommitGraphNodeBuilder parent = (CommitGraphNodeBuilder) boundaryNode.getParent(i);
        if (!boundaryNodes.containsKey(parent.getCommitId())) {
          markUninteresting(parent);
        }
      }
    }

  }

  @Nullable
  public CommitGraphNodeBuilder nextCommit() throws IOException {
    CommitGraphNodeBuilder next;
    // This stage uses plain RevWalk order with no translation checks or bookkeeping.
    if (type == WalkType.MERGE_BASE_WALK) {
      next = (CommitGraphNodeBuilder) super.next();
    } else if (type == WalkType.PUSHABLE_COMMITS_WALK) {
      next = nextPushable();
    } else if (type == WalkType.SKIPPED_COMMITS_WALK || type == WalkType.SKIPPED_COMMITS_WALK_LOAD_ALL) {
      next = nextSkipped();
    } else {
      if (type != WalkType.BOUNDARY_COMMITS_WALK) {
        throw new GitKitException2("Unknown walk type " + type);
      }

      next = nextBoundary();
    }
    return next;
  }

  private CommitGraphNodeBuilder nextPushable() throws IOException {
    CommitGraphNodeBuilder commit;
    CommitGraphNodeBuilder parent;
    do {
      parent = (CommitGraphNodeBuilder) super.next();
      if (parent == null) {
        commit = null;
        break;
      }

      ensureCommitInfo(parent);
      // Translated commits are consumed here and never returned from this stage.
      if (!parent.isTranslated()) {
        commit = parent;
        break;
      }
    } while (true);

    if (commit == null) {
      return null;
    } else {
      // Parents feed the later stages: translated ones become boundary nodes, and untranslated
      // hidden ones become pending nodes for a skipped stage.
      for (int i = 0; i < commit.getParentCount(); ++i) {
        parent = (CommitGraphNodeBuilder) commit.getParent(i);
        ensureCommitInfo(parent);
        if (parent.isTranslated()) {
          addBoundary(parent);
        } else if (parent.has(RevFlag.UNINTERESTING)) {
          addPending(parent);
        }
      }

      // The returned commit leaves pending in case ensureMappedCommits or a child visited earlier
      // queued it.
      removePending(commit);

      return commit;
    }
  }

  private CommitGraphNodeBuilder nextSkipped() throws IOException {
    CommitGraphNodeBuilder commit;
    do {
      commit = (CommitGraphNodeBuilder) super.next();
      if (commit == null) {
        commit = null;
        break;
      }

      ensureCommitInfo(commit);
      if (!commit.isTranslated()) {
        // Translated commits are consumed silently. Untranslated ones that pass isSkippable are
        // tagged unreachable and not returned; TOPO order has already handled their children, so
        // the tag is in place before their parents are checked.
        if (isSkippable(commit)) {
          removePending(commit);
          commit.add(unreachableFlag);
        } else {
          break;
        }
      }
    } while (true);

    if (commit == null) {
      return null;
    } else {
      for (int i = 0; i < commit.getParentCount(); ++i) {
        CommitGraphNodeBuilder parentNode = (CommitGraphNodeBuilder) commit.getParent(i);
        ensureCommitInfo(parentNode);
        if (parentNode.isTranslated()) {
          addBoundary(parentNode);
        } else if (parentNode.has(RevFlag.UNINTERESTING)) {
          addPending(parentNode);
        }
      }

      removePending(commit);

      return commit;
    }
  }

  // skippable: no pushed refs point here and every child is translated or already unreachable
  private boolean isSkippable(CommitGraphNodeBuilder node) throws IOException {
    if (!walker.oldSnapshot.refsAt(node.getCommitId()).isEmpty()) {
      return false;
    } else {
      // A commit with no children counts as skippable when no ref in walker.oldSnapshot points at
      // it.
      Iterator childIterator = node.getChildNodes().iterator();

      CommitGraphNodeBuilder child;
      do {
        if (!childIterator.hasNext()) {
          return true;
        }

        child = (CommitGraphNodeBuilder) childIterator.next();
        ensureCommitInfo(child);
      } while (child.isTranslated() || child.has(unreachableFlag));

      return false;
    }
  }

  private CommitGraphNodeBuilder nextBoundary() throws IOException {
    CommitGraphNodeBuilder boundary = (CommitGraphNodeBuilder) super.next();
    if (boundary != null) {
      ensureCommitInfo(boundary);
      // A node enters the boundary set only because it was found translated, which this check
      // restates.
      Log.check(boundary.isTranslated(), "Boundary commit " + boundary.getCommitId() + " is not mapped to svn revision");
      // Removing returned nodes lets hasBoundary report whether any remain unwalked.
      removeBoundary(boundary);
    }

    return boundary;
  }

  void ensureAttributes(@NotNull CommitGraphNodeBuilder node) {
    if (!node.has(attributesFlag)) {
      try {
        node.initAttributes(walker.annotators);
      } finally {
        // Added in finally, so a failed initAttributes is not retried on later calls.
        node.add(attributesFlag);
      }
    }

  }

  private void ensureCommitInfo(@NotNull CommitGraphNodeBuilder node) throws IOException {
    if (!node.has(pushInfoFlag)) {
      CommitId id = node.getCommitId();

      // The flag is set even when resolution fails, so each node is resolved at most once. The
      // failure is logged and rethrown as IOException, the only checked type RevWalk iteration
      // declares.
      try {
        node.setTranslation(walker.refResolver.resolveRef(id));
      } catch (GitKitException2 e) {
        String message = "Failed to map commit " + id + " to SVN revision";
        Log2.getInstance().log(e, message);
        throw new IOException(message, e);
      } finally {
        node.add(pushInfoFlag);
      }

    }
  }

  /**
   * Hands each untranslated commit that has a committer to walker.commitHandler as a copy, once
   * while committerFlag stays set. A TranslatorException is wrapped twice so it can leave as an
   * IOException.
   */
  final void notifyCommit(@NotNull CommitGraphNodeBuilder node) throws IOException {
    if (!node.has(committerFlag)) {
      try {
        ensureCommitInfo(node);
        if (!node.isTranslated()) {
          PersonIdent committerIdent = node.getCommitterIdent();
          if (committerIdent != null) {
            walker.commitHandler.handleCommit(walker.context, node.copy(), committerIdent, null);
          }
        }
      } catch (TranslatorException e) {
        throw new TranslationException(new TranslatorCauseException(e));
      } finally {
        node.add(committerFlag);
      }
    }

  }

  /**
   * Queues as pending each start-point commit of walker.oldSnapshot that is hidden yet
   * untranslated, using the same start-point test as markPushableStarts. It reads UNINTERESTING
   * marks, so it finds nothing until markSkippedCommits has marked commits.
   */
  final void ensureMappedCommits() throws IOException {
    Iterator pushableIterator = walker.oldSnapshot.getCommits().iterator();

    while (true) {
      CommitId pushable;
      boolean isStartPoint;
      CommitGraphNodeBuilder node;
      do {
        do {
          if (!pushableIterator.hasNext()) {
            return;
          }

          pushable = (CommitId) pushableIterator.next();
          node = parseNode(pushable.toObjectId());
          if (node == null) {
            throw new IOException("Missing commit object " + pushable.toString());
          }

          Set pushableRefs = walker.oldSnapshot.refsAt(pushable);
          isStartPoint = false;
          Iterator refIterator = pushableRefs.iterator();

          while (refIterator.hasNext()) {
            Ref2 ref = (Ref2) refIterator.next();
            if (!ref.isShelf() || !walker.diff.isUnmodified(ref)) {
              isStartPoint = true;
            }
          }
        } while (!isStartPoint);

        ensureCommitInfo(node);
      } while (!node.has(RevFlag.UNINTERESTING) || node.isTranslated());

      addPending(node);
    }
  }

  private void addPending(@NotNull CommitGraphNodeBuilder node) {
    pendingNodes.put(node.getCommitId(), node);
  }

  private void removePending(@NotNull CommitGraphNodeBuilder node) {
    pendingNodes.remove(node.getCommitId());
  }

  public boolean hasPending() {
    return !pendingNodes.isEmpty();
  }

  private void addBoundary(@NotNull CommitGraphNodeBuilder node) {
    boundaryNodes.put(node.getCommitId(), node);
  }

  private void removeBoundary(@NotNull CommitGraphNodeBuilder node) {
    boundaryNodes.remove(node.getCommitId());
  }

  public boolean hasBoundary() {
    return !boundaryNodes.isEmpty();
  }

  public CommitGraphNodeBuilder lookupNode(AnyObjectId id) {
    return (CommitGraphNodeBuilder) super.lookupCommit(id);
  }

  public CommitGraphNodeBuilder parseNode(AnyObjectId id) throws IOException {
    return (CommitGraphNodeBuilder) super.parseCommit(id);
  }

  /**
   * Every commit the pool creates is a CommitGraphNodeBuilder, which is what makes the casts in
   * this class hold; an id that already is a node is reused as is.
   */
  protected CommitGraphNodeBuilder createNode(AnyObjectId id) {
    return id instanceof CommitGraphNodeBuilder ? (CommitGraphNodeBuilder) id : new CommitGraphNodeBuilder(id);
  }

  protected RevCommit createCommit(AnyObjectId id) {
    return createNode(id);
  }

  @Override
  public RevCommit parseCommit(AnyObjectId id) throws IOException {
    return parseNode(id);
  }

  @Override
  public RevCommit lookupCommit(AnyObjectId id) {
    return lookupNode(id);
  }

  /**
   * Routing next through nextCommit gives plain RevWalk iteration the current stage's filtering
   * and bookkeeping.
   */
  @Override
  @Nullable
  public RevCommit next() throws IOException {
    return nextCommit();
  }
}
