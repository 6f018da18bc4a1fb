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

  @NotNull
  private WalkType type = WalkType.MERGE_BASE_WALK;

  @NotNull
  private final RevFlag attributesFlag;
  @NotNull
  private final RevFlag pushInfoFlag;
  @NotNull
  private final RevFlag committerFlag;
  @NotNull
  private final RevFlag unreachableFlag;

  @NotNull
  private final Map<CommitId, RevFlag> flagsByRef;

  @NotNull
  private Map<CommitId, CommitGraphNodeBuilder> pendingNodes;
  @NotNull
  Map<CommitId, CommitGraphNodeBuilder> boundaryNodes;
  final CommitWalker walker;

  Strength(CommitWalker walker, Repository db) {
    super(db);

    this.attributesFlag = newFlag("processed node attributes");
    this.pushInfoFlag = newFlag("processed pushed commit info");
    this.committerFlag = newFlag("processed committer");
    this.unreachableFlag = newFlag("unreachable");

    this.flagsByRef = new HashMap<CommitId, RevFlag>();
    this.pendingNodes = new HashMap<CommitId, CommitGraphNodeBuilder>();
    this.boundaryNodes = new HashMap<CommitId, CommitGraphNodeBuilder>();

    this.walker = walker;
  }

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

    resetRetain(attributesFlag, pushInfoFlag);
    setRevFilter(new ReachabilityFilter(walker));
    sort(RevSort.TOPO);
    setRetainBody(false);
    markWalkStarts();

  }

  private void markWalkStarts() throws IOException {

    markPushableStarts();
    markSkippedCommits();

  }

  @Override
  public void markStart(RevCommit c) throws IOException {
    super.markStart(c);
  }

  @Override
  public void markUninteresting(RevCommit b) throws IOException {
    super.markUninteresting(b);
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
          if (!r.isShelf() || !walker.diff.isUnmodified(r)) {
            isStartPoint = true;
          }
        }
      } while (!isStartPoint);

      CommitGraphNodeBuilder p = parseNode(pushable.toObjectId());
      if (p == null) {
        throw new IOException("Missing commit object " + pushable.toString());
      }

      markStart(p);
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

      for (Ref2 R : (Set<Ref2>) skipRefs) {

        if (!walker.diff.isUnmodified(R)) {
          isSkip = true;
        }

        if (!R.isShelf() || !walker.diff.isUnmodified(R)) {
          isStartPoint = true;
        }
      }

      if (!isStartPoint) {
        continue;
      }

      CommitGraphNodeBuilder s = parseNode(skip.toObjectId());
      if (s == null) {
        throw new IOException("Missing commit object " + skip.toString());
      }

      if (isSkip) {
        orderedSkipped.add(0, skip);
      } else {
        orderedSkipped.add(skip);
      }

      ensureCommitInfo(s);
      if (s.isTranslated()) {
        markUninteresting(s);
      } else if (walker.fastForwardOnly) {
        if (skipRefs.isEmpty()) {
          throw new IOException("Commit " + s.getCommitId() + " is not synchronized with SVN repository");
        }

        Ref2 R = (Ref2) skipRefs.iterator().next();
        throw new IOException(R.describe() + " unexpectedly refers to commit " + s.getCommitId()
                + " which is not synchronized with SVN repository");
      }
    }

    Iterator ordered = orderedSkipped.iterator();

    while (ordered.hasNext()) {
      CommitId skip = (CommitId) ordered.next();
      CommitGraphNodeBuilder s = parseNode(skip.toObjectId());
      if (s == null) {
        continue;
      }

      RevFlag flag = newFlagFor(skip);
      if (flag == null) {
        break;
      }

      carry(flag);

      s.add(flag);
    }

  }

  // null if no further flag can be allocated
  @Nullable
  private RevFlag newFlagFor(@NotNull CommitId ref) {
    try {
      RevFlag e = newFlag(ref.toString());
      if (e != null) {
        flagsByRef.put(ref, e);
      }

      return e;
    } catch (Throwable t) {
      return null;
    }
  }

  private void configureSkippedWalk(boolean onlySkipAssociated) throws IOException {
    if (hasPending()) {
      resetRetain(buildRetainFlags());
      setRevFilter(new ReachabilityFilter(walker));
      sort(RevSort.TOPO);
      setRetainBody(false);
      markSkipped(onlySkipAssociated);
    }

  }

  private RevFlagSet buildRetainFlags() {
    RevFlagSet retain = new RevFlagSet(flagsByRef.values());
    retain.add(attributesFlag);
    retain.add(pushInfoFlag);
    return retain;
  }

  private void markSkipped(boolean onlySkipAssociated) throws IOException {
    HashSet orphanFlagRefs = new HashSet(flagsByRef.keySet());
    Iterator pendingIterator = pendingNodes.values().iterator();

    while (true) {
      CommitGraphNodeBuilder id;
      do {
        if (!pendingIterator.hasNext()) {
          if (onlySkipAssociated) {
            Iterator orphanIterator = orphanFlagRefs.iterator();

            while (orphanIterator.hasNext()) {
              CommitId orphanRef = (CommitId) orphanIterator.next();
              id = parseNode(orphanRef.toObjectId());
              if (id == null) {
                throw new IOException("Missing commit object " + orphanRef.toString());
              }

              markUninteresting(id);
            }
          }

          return;
        }

        id = (CommitGraphNodeBuilder) pendingIterator.next();
        ensureCommitInfo(id);
      } while (id.isTranslated());

      markStart(id);
      Iterator flagEntries = flagsByRef.entrySet().iterator();

      while (flagEntries.hasNext()) {
        Map.Entry entry = (Map.Entry) flagEntries.next();
        CommitId ref = (CommitId) entry.getKey();
        if (id.has((RevFlag) entry.getValue())) {
          orphanFlagRefs.remove(ref);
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
    CommitGraphNodeBuilder initAnyEntries;
    CommitGraphNodeBuilder parent;
    do {
      parent = (CommitGraphNodeBuilder) super.next();
      if (parent == null) {
        initAnyEntries = null;
        break;
      }

      ensureCommitInfo(parent);
      if (!parent.isTranslated()) {
        initAnyEntries = parent;
        break;
      }
    } while (true);

    if (initAnyEntries == null) {
      return null;
    } else {
      for (int i = 0; i < initAnyEntries.getParentCount(); ++i) {
        parent = (CommitGraphNodeBuilder) initAnyEntries.getParent(i);
        ensureCommitInfo(parent);
        if (parent.isTranslated()) {
          addBoundary(parent);
        } else if (parent.has(RevFlag.UNINTERESTING)) {
          addPending(parent);
        }
      }

      removePending(initAnyEntries);

      return initAnyEntries;
    }
  }

  private CommitGraphNodeBuilder nextSkipped() throws IOException {
    CommitGraphNodeBuilder parent;
    do {
      parent = (CommitGraphNodeBuilder) super.next();
      if (parent == null) {
        parent = null;
        break;
      }

      ensureCommitInfo(parent);
      if (!parent.isTranslated()) {
        if (isSkippable(parent)) {
          removePending(parent);
          parent.add(unreachableFlag);
        } else {
          break;
        }
      }
    } while (true);

    if (parent == null) {
      return null;
    } else {
      for (int i = 0; i < parent.getParentCount(); ++i) {
        CommitGraphNodeBuilder parentNode = (CommitGraphNodeBuilder) parent.getParent(i);
        ensureCommitInfo(parentNode);
        if (parentNode.isTranslated()) {
          addBoundary(parentNode);
        } else if (parentNode.has(RevFlag.UNINTERESTING)) {
          addPending(parentNode);
        }
      }

      removePending(parent);

      return parent;
    }
  }

  // skippable: no pushed refs point here and every child is translated or already unreachable
  private boolean isSkippable(CommitGraphNodeBuilder topological) throws IOException {
    if (!walker.oldSnapshot.refsAt(topological.getCommitId()).isEmpty()) {
      return false;
    } else {
      Iterator childIterator = topological.getChildNodes().iterator();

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
      Log.check(boundary.isTranslated(), "Boundary commit " + boundary.getCommitId() + " is not mapped to svn revision");
      removeBoundary(boundary);
    }

    return boundary;
  }

  void ensureAttributes(@NotNull CommitGraphNodeBuilder node) {
    if (!node.has(attributesFlag)) {
      try {
        node.initAttributes(walker.paths);
      } finally {
        node.add(attributesFlag);
      }
    }

  }

  private void ensureCommitInfo(@NotNull CommitGraphNodeBuilder node) throws IOException {
    if (!node.has(pushInfoFlag)) {
      CommitId id = node.getCommitId();

      try {
        node.setTranslation(walker.refs.resolveRef(id));
      } catch (GitKitException2 e) {
        String message = "Failed to map commit " + id + " to SVN revision";
        Log2.getInstance().log(e, message);
        throw new IOException(message, e);
      } finally {
        node.add(pushInfoFlag);
      }

    }
  }

  final void notifyCommit(@NotNull CommitGraphNodeBuilder node) throws IOException {
    if (!node.has(committerFlag)) {
      try {
        ensureCommitInfo(node);
        if (!node.isTranslated()) {
          PersonIdent committerIdent = node.getCommitterIdent();
          if (committerIdent != null) {
            walker.options.handleCommit(walker.context, node.copy(), committerIdent, null);
          }
        }
      } catch (TranslatorException e) {
        throw new TranslationException(new TranslatorCauseException(e));
      } finally {
        node.add(committerFlag);
      }
    }

  }

  final void ensureMappedCommits() throws IOException {
    Iterator pushableIterator = walker.oldSnapshot.getCommits().iterator();

    while (true) {
      CommitId pushable;
      boolean isStartPoint;
      CommitGraphNodeBuilder p;
      do {
        do {
          if (!pushableIterator.hasNext()) {
            return;
          }

          pushable = (CommitId) pushableIterator.next();
          p = parseNode(pushable.toObjectId());
          if (p == null) {
            throw new IOException("Missing commit object " + pushable.toString());
          }

          Set pushableRefs = walker.oldSnapshot.refsAt(pushable);
          isStartPoint = false;
          Iterator refIterator = pushableRefs.iterator();

          while (refIterator.hasNext()) {
            Ref2 R = (Ref2) refIterator.next();
            if (!R.isShelf() || !walker.diff.isUnmodified(R)) {
              isStartPoint = true;
            }
          }
        } while (!isStartPoint);

        ensureCommitInfo(p);
      } while (!p.has(RevFlag.UNINTERESTING) || p.isTranslated());

      addPending(p);
    }
  }

  private void addPending(@NotNull CommitGraphNodeBuilder parent) {
    pendingNodes.put(parent.getCommitId(), parent);
  }

  private void removePending(@NotNull CommitGraphNodeBuilder node) {
    pendingNodes.remove(node.getCommitId());
  }

  public boolean hasPending() {
    return !pendingNodes.isEmpty();
  }

  private void addBoundary(@NotNull CommitGraphNodeBuilder parent) {
    boundaryNodes.put(parent.getCommitId(), parent);
  }

  private void removeBoundary(@NotNull CommitGraphNodeBuilder node) {
    boundaryNodes.remove(node.getCommitId());
  }

  public boolean hasBoundary() {
    return !boundaryNodes.isEmpty();
  }

  public CommitGraphNodeBuilder lookupNode(AnyObjectId id) {
    RevCommit lookupCommit = super.lookupCommit(id);
    return (CommitGraphNodeBuilder) lookupCommit;
  }

  public CommitGraphNodeBuilder parseNode(AnyObjectId id) throws IOException {
    return (CommitGraphNodeBuilder) super.parseCommit(id);
  }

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

  @Override
  @Nullable
  public RevCommit next() throws IOException {
    return nextCommit();
  }
}
