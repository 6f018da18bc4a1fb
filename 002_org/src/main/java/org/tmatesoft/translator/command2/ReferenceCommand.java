/*
 * Describes what to do to one branch reference: how the reference moves, which tree change
 * applies, how the branch path changes and any merge info delta. The three factories build the
 * shapes used: a creation from a source binding and revision, a modification that carries a tree
 * change and merge info, and a deletion with neither. Commands for the same branch are combined
 * with merge, and isCompatible runs the same pairwise checks so callers can test first. The alias
 * methods at the end expose the same values and operations under the translator's names.
 */
package org.tmatesoft.translator.command2;

import com.miratra.svngitkit.core.internal.MergeInfoDelta;

import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.commitsync.PathChange;

/**
 * <p>
 * Describes the way must be executed for target branch reference.
 * </p>
 */
public class ReferenceCommand {

  public static ReferenceCommand create(ReferenceModification referenceModification, RefKey branch, com.miratra.svngitkit.core.fetch.BranchBinding source, long sourceRevision) {
    return new ReferenceCommand(referenceModification, branch,
        TreeModification.NONE,
        PathChange.creationFrom(source, sourceRevision),
        null
    );
  }

  public static ReferenceCommand createWithTree(ReferenceModification referenceModification, RefKey branch,
                                         TreeModification treeModification, MergeInfoDelta mergeInfo) {
    return new ReferenceCommand(referenceModification, branch,
        treeModification,
        PathChange.modification(),
        mergeInfo
    );
  }

  public static ReferenceCommand createBranchOnly(ReferenceModification referenceModification, RefKey branch) {
    return new ReferenceCommand(referenceModification, branch,
        TreeModification.NONE,
        PathChange.deletion(),
        null
    );
  }

  private final ReferenceModification referenceModification;

  private final RefKey branch;

  //lets define that there can be only one type of file modifications
  private final TreeModification treeModification;

  private final PathChange branchModification;

  /**
   * Null means no merge info; at most one of two combined commands may carry it.
   */
  private final MergeInfoDelta mergeInfo;

  private ReferenceCommand(ReferenceModification referenceModification, RefKey branch, TreeModification treeModification, PathChange branchModification, MergeInfoDelta mergeInfo) {
    this.referenceModification = referenceModification;
    this.branch = branch;
    this.treeModification = treeModification;
    this.branchModification = branchModification;
    this.mergeInfo = mergeInfo;
  }

  public RefKey getBranch() {
    return branch;
  }

  public ReferenceModification getReferenceModification() {
    return referenceModification;
  }

  public TreeModification getTreeModification() {
    return treeModification;
  }

  public PathChange getBranchModification() {
    return branchModification;
  }

  public MergeInfoDelta getMergeInfo() {
    return mergeInfo;
  }

  /**
   * Runs its checks in this order: branch, reference move, tree change, path change, merge info.
   * Each of the middle three calls the matching merge helper and treats a null result as a
   * mismatch. After a true answer, the merge info step inside merge cannot throw.
   */
  public boolean isCompatible(ReferenceCommand another) {
    if (!branchMatches(another)) {
      return false;
    }
    if (!referenceMatches(another)) {
      return false;
    }
    if (!treeMatches(another)) {
      return false;
    }
    if (!branchModificationMatches(another)) {
      return false;
    }
    return mergeInfoMatches(another);
  }

  /**
   * Returns null when the branches differ or when the reference move, tree change or path change
   * cannot be combined. The merge info step never returns null: it throws IllegalArgumentException
   * when both commands carry merge info, so callers should confirm isCompatible first.
   */
  public ReferenceCommand merge(ReferenceCommand another) {
    if (!this.branch.equals(another.getBranch())) {
      return null;
    }

    final ReferenceModification mergedReferenceModification = mergeReferenceModification(another);
    if (mergedReferenceModification == null) {
      return null;
    }

    final TreeModification mergedTreeModification = mergeTreeModification(another);
    if (mergedTreeModification == null) {
      return null;
    }

    final PathChange mergedBranchModification = mergeBranchModification(another);
    if (mergedBranchModification == null) {
      return null;
    }

    final MergeInfoDelta mergedMergeInfo = mergeInfos(this.mergeInfo, another.getMergeInfo());

    return new ReferenceCommand(mergedReferenceModification, this.branch, mergedTreeModification, mergedBranchModification, mergedMergeInfo);
  }

  private boolean branchMatches(ReferenceCommand another) {
    return this.branch.equals(another.getBranch());
  }

  private boolean referenceMatches(ReferenceCommand another) {
    return mergeReferenceModification(another) != null;
  }

  private boolean treeMatches(ReferenceCommand another) {
    return mergeTreeModification(another) != null;
  }

  private boolean branchModificationMatches(ReferenceCommand another) {
    return mergeBranchModification(another) != null;
  }

  /**
   * Compatible when at least one side has no merge info, which are exactly the cases mergeInfos
   * accepts.
   */
  private boolean mergeInfoMatches(ReferenceCommand another) {
    return this.mergeInfo == null || another.getMergeInfo() == null;
  }

  private ReferenceModification mergeReferenceModification(ReferenceCommand another) {
    return mergeReferenceModifications(this.getReferenceModification(), another.getReferenceModification());
  }

  private TreeModification mergeTreeModification(ReferenceCommand another) {
    return mergeTreeModifications(this.getTreeModification(), another.getTreeModification());
  }

  private PathChange mergeBranchModification(ReferenceCommand another) {
    return mergeBranchModifications(this.getBranchModification(), another.getBranchModification());
  }

  private static ReferenceModification mergeReferenceModifications(ReferenceModification first, ReferenceModification second) {
    return first.merge(second);
  }

  /**
   * At most one side may change the tree. NONE plus T gives T, and T plus NONE gives T. Two
   * changes that are not NONE give null, even when they are equal.
   */
  private static TreeModification mergeTreeModifications(TreeModification first, TreeModification second) {
    if (first == TreeModification.NONE) {
      return second;
    }

    if (second == TreeModification.NONE) {
      return first;
    }

    return null;
  }

  /**
   * PathChange decides how two path changes combine; a null result marks them as incompatible.
   */
  private static PathChange mergeBranchModifications(PathChange first, PathChange second) {
    return first.merge(second);
  }

  private static MergeInfoDelta mergeInfos(final MergeInfoDelta first, final MergeInfoDelta second) {
    if (first == null) {
      return second;
    }

    if (second == null) {
      return first;
    }

    throw new IllegalArgumentException();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final ReferenceCommand anotherCommand = (ReferenceCommand) o;
    if (!branch.equals(anotherCommand.branch)) {
      return false;
    }

    if (!branchModification.equals(anotherCommand.branchModification)) {
      return false;
    }

    if (mergeInfo != null ? !mergeInfo.equals(anotherCommand.mergeInfo) : anotherCommand.mergeInfo != null) {
      return false;
    }

    if (!referenceModification.equals(anotherCommand.referenceModification)) {
      return false;
    }

    if (!treeModification.equals(anotherCommand.treeModification)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal commands hash alike.
    int result = referenceModification.hashCode();
    result = 31 * result + branch.hashCode();
    result = 31 * result + treeModification.hashCode();
    result = 31 * result + branchModification.hashCode();
    result = 31 * result + (mergeInfo != null ? mergeInfo.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return describe(true);
  }

  /**
   * Builds a one-line description; passing false leaves out the merge info, which toString always
   * includes.
   */
  public String describe(boolean includeMergeInfo) {
    final StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("ReferenceCommand{");
    stringBuilder.append("branch=").append(branch);
    stringBuilder.append(", referenceModification=").append(referenceModification);
    stringBuilder.append(", treeModification=").append(treeModification);
    stringBuilder.append(", branchModification=").append(branchModification);

    if (includeMergeInfo) {
      stringBuilder.append(", mergeInfoUpdate=").append(mergeInfo);
    }

    stringBuilder.append('}');
    return stringBuilder.toString();
  }

  // The command under the names the commit translator (CommitTranslator) uses.

  public RefKey getRefKey() {
    return getBranch();
  }

  public ReferenceModification getRefUpdate() {
    return getReferenceModification();
  }

  public PathChange getPathChange() {
    return getBranchModification();
  }

  public MergeInfoDelta getAttributes() {
    return getMergeInfo();
  }

  public boolean canMergeWith(ReferenceCommand another) {
    return isCompatible(another);
  }

  /**
   * Same contract as merge, including the exception when both sides carry merge info.
   */
  public ReferenceCommand mergeWith(ReferenceCommand another) {
    return merge(another);
  }
}
