package org.tmatesoft.translator.command2;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.tmatesoft.translator.commit.NodePair;

/**
 * The tree change of a reference command: from the base commit's tree to the target commit's tree
 * (no base means the whole target tree). It is the node pair of the 004 commit code under the names
 * the 002 planner and commit translator use; NONE (also ROOT) stands for "no tree change".
 */
public class TreeModification extends NodePair {

  /**
   * Both ids are CommitId.zero(), not null, so NONE differs from what of() returns, whose base is
   * null.
   */
  public static final TreeModification NONE = new TreeModification(CommitId.zero(), CommitId.zero());

  /**
   * Same instance as NONE, so identity checks against either match.
   */
  public static final TreeModification ROOT = NONE;

  public static TreeModification of(CommitId target) {
    return new TreeModification(null, target);
  }

  /**
   * Same as of: a deletion is recorded with no base, only the target.
   */
  public static TreeModification forDeletion(CommitId target) {
    return of(target);
  }

  public TreeModification(CommitId base, CommitId target) {
    super(base, target);
  }

  public CommitId getBaseId() {
    return getFrom();
  }

  public CommitId getTargetId() {
    return getTo();
  }
}
