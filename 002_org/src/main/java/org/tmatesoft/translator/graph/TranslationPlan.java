/*
 * Holds two ref snapshots, their diff, and the updated and pending commit nodes, and answers which
 * refs to push or update. A moved ref is pushable unless its new commit is among the updated nodes
 * and its old commit is the parent of a pending node that the ref reaches. Reach means the target
 * snapshot puts the ref at that node, or a path through the node carries it. Deleted refs are
 * reported separately as needing update.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TranslationPlan {

  private final RefSnapshot sourceGraph;
  private final RefSnapshot targetGraph;

  private final ReferenceDiff refMap;

  private final Set<CommitNode> updatedNodes;
  private final Set<CommitNode> pendingNodes;

  public TranslationPlan(RefSnapshot sourceGraph, RefSnapshot targetGraph, ReferenceDiff refMap,
      Set<CommitNode> updatedNodes, Set<CommitNode> pendingNodes) {
    this.sourceGraph = sourceGraph;
    this.targetGraph = targetGraph;
    this.refMap = refMap;
    this.updatedNodes = updatedNodes;
    this.pendingNodes = pendingNodes;
  }

  public RefSnapshot getTargetGraph() {
    return targetGraph;
  }

  public RefSnapshot getSourceGraph() {
    return sourceGraph;
  }

  public ReferenceDiff getRefMap() {
    return refMap;
  }

  public boolean hasMapping(RefKey key) {
    return refMap.isUnmodified(key);
  }

  public ReferenceModification getMapping(RefKey key) {
    return refMap.getModifications().get(key);
  }

  public Map<RefKey, ReferenceModification> getMappings() {
    return refMap.getModifications();
  }

  public Set<CommitNode> getUpdatedNodes() {
    return updatedNodes;
  }

  public Set<CommitNode> getPendingNodes() {
    return pendingNodes;
  }

  public boolean hasPendingNodes() {
    return !pendingNodes.isEmpty();
  }

  public boolean hasMappings() {
    return !refMap.getModifications().isEmpty();
  }

  /**
   * Uses the source snapshot. With no types it returns that snapshot's own set for the commit;
   * otherwise it returns a new set of the refs whose type matches any given type.
   */
  public Set<RefKey> selectRefs(CommitNode commitId, RefType... types) {
    return selectRefsFrom(commitId, getSourceGraph(), types);
  }

  private Set<RefKey> selectRefsFrom(CommitNode node, RefSnapshot snapshot, RefType... types) {
    final Set<RefKey> refKeys = snapshot.getRefsAt(node.getCommitId());

    if (types == null || types.length == 0) {
      return refKeys;
    }

    final Set<RefKey> selectedRefs = new HashSet<RefKey>(refKeys.size());

    for (RefKey refKey : refKeys) {
      for (RefType type : types) {
        if (refKey.getType() == type) {
          selectedRefs.add(refKey);
        }
      }
    }

    return selectedRefs;
  }

  /**
   * Keeps diff order and includes only refs that pass isPushable.
   */
  public Set<RefKey> getRefsToPush() {
    final Set<RefKey> refs = new LinkedHashSet<RefKey>();
    for (Map.Entry<RefKey, ReferenceModification> entry : refMap.getModifications().entrySet()) {
      if (isPushable(entry.getKey(), entry.getValue())) {
        refs.add(entry.getKey());
      }
    }
    return refs;
  }

  /**
   * Collects deleted refs only.
   */
  public Set<RefKey> getRefsNeedingUpdate() {
    final Set<RefKey> refs = new LinkedHashSet<RefKey>();

    for (Map.Entry<RefKey, ReferenceModification> entry : refMap.getModifications().entrySet()) {
      final ReferenceModification modification = entry.getValue();
      if (modification.isDeleted()) {
        refs.add(entry.getKey());
      }
    }
    return refs;
  }

  /**
   * A moved ref with a new commit is pushable when that commit is not an updated node. Otherwise
   * it also needs a known old commit that is not a parent of any pending node this ref reaches.
   * For example, a ref moved from P to C, where pending node N has parent P and carries the ref,
   * is held back.
   */
  private boolean isPushable(RefKey key, ReferenceModification modification) {
    if (!modification.isMoved()) {
      return false;
    }

    final CommitId newCommit = modification.getNewCommit();
    if (newCommit == null) {
      return false;
    }

    // look for the new commit among the updated nodes
    boolean hasUpdatedNode = false;
    for (CommitNode node : updatedNodes) {
      if (newCommit.equals(node.getCommitId())) {
        hasUpdatedNode = true;
        break;
      }
    }

    if (!hasUpdatedNode) {
      return true;
    }

    // otherwise, the old commit must not be a parent of a pending node
    // that this ref reaches
    final CommitId oldCommit = modification.getOldCommit();
    if (oldCommit == null) {
      return false;
    }

    boolean isPending = false;

    for (CommitNode node : pendingNodes) {
      // The break leaves only the inner loop; the outer loop keeps scanning, which cannot change
      // the result once isPending is set.
      for (CommitNode child : node.getParents()) {
        if (oldCommit.equals(child.getCommitId()) && isReachableFrom(key, node)) {
          isPending = true;
          break;
        }
      }
    }

    return !isPending;
  }

  /**
   * The ref reaches the node when the target snapshot places it at the node's commit or any path
   * through the node carries it among its flags.
   */
  private boolean isReachableFrom(RefKey shelf, CommitNode node) {
    if (targetGraph.getRefsAt(node.getCommitId()).contains(shelf)) {
      return true;
    }
    for (CommitLink link : node.getSkipped()) {
      if (link.getFlags().contains(shelf)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    // Renders each change as the lowercased type, the ref name, and the old and new commit joined
    // by =>, with changes separated by semicolons.
    for (Iterator<Map.Entry<RefKey, ReferenceModification>> iterator = refMap.getModifications().entrySet().iterator(); iterator.hasNext(); ) {
      final Map.Entry<RefKey, ReferenceModification> entry = iterator.next();

      final RefKey refKey = entry.getKey();
      final ReferenceModification refMapping = entry.getValue();

      sb.append(refKey.getType().toString().toLowerCase());
      sb.append(" ");
      sb.append(refKey.getName());
      sb.append(" ");
      sb.append(refMapping.getOldCommit());
      sb.append(" => ");
      sb.append(refMapping.getNewCommit());

      if (iterator.hasNext()) {
        sb.append("; ");
      }
    }

    return sb.toString();
  }

}
