/*
 * An immutable value for one branch's change, made of a reference change, a tree change, a branch
 * revision change and an optional merge info update. Factories build the three common shapes.
 * merge folds two commands on the same branch into one, combining each part by its own rule:
 * references through CopyPair.chain, trees when at most one is non-empty, branch changes through
 * RevisionRef.combine, and merge info when at most one is set. canMerge runs the same part checks
 * without keeping the result. merge returns null when the branch, reference, tree or branch-change
 * part fails, and throws when both sides carry merge info.
 */
package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.OptionalChange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push2.RevisionRef;

/**
 * The modifications applied to one branch: reference, tree, branch revision and merge info.
 */
public class ReferenceCommand {
   @NotNull
   private final CopyPair referenceModification;
   @NotNull
   private final Ref2 branch;
   @NotNull
   private final NodePair treeModification;
   @NotNull
   private final RevisionRef branchModification;
   @Nullable
   private final OptionalChange mergeInfoUpdate;

   /**
    * Without tree modification; the branch modification refers to the given path and revision.
    */
   public static ReferenceCommand createWithRef(@NotNull CopyPair referenceModification, @NotNull Ref2 branch,
                                                     @Nullable BranchBinding bubbleFromBelowPath, long newBranchRevision) {
      // NodePair.EMPTY marks the tree as unchanged, so this command's tree part combines with any
      // other tree part.
      return new ReferenceCommand(referenceModification, branch, NodePair.EMPTY,
              RevisionRef.forSource(bubbleFromBelowPath, newBranchRevision), null);
   }

   /**
    * With the given tree modification and merge info update.
    */
   public static ReferenceCommand createWithTreeUpdate(@NotNull CopyPair referenceModification, @NotNull Ref2 branch,
                                                       @NotNull NodePair treeModification, @Nullable OptionalChange mergeInfoUpdate) {
      // Of the three factories, only this one builds a non-empty tree part, paired with
      // RevisionRef.modification().
      return new ReferenceCommand(referenceModification, branch, treeModification,
              RevisionRef.modification(), mergeInfoUpdate);
   }

   /**
    * Without tree modification or merge info update.
    */
   public static ReferenceCommand create(@NotNull CopyPair referenceModification, @NotNull Ref2 branch) {
      // The branch part is RevisionRef.deletion(); no other factory builds that kind of branch
      // change.
      return new ReferenceCommand(referenceModification, branch, NodePair.EMPTY, RevisionRef.deletion(), null);
   }

   private ReferenceCommand(@NotNull CopyPair referenceModification,
                            @NotNull Ref2 branch,
                            @NotNull NodePair treeModification,
                            @NotNull RevisionRef branchModification,
                            @Nullable OptionalChange mergeInfoUpdate) {
      this.referenceModification = referenceModification;
      this.branch = branch;
      this.treeModification = treeModification;
      this.branchModification = branchModification;
      this.mergeInfoUpdate = mergeInfoUpdate;
   }

   @NotNull
   public Ref2 getBranch() {
      return branch;
   }

   @NotNull
   public CopyPair getReferenceModification() {
      return referenceModification;
   }

   @NotNull
   public NodePair getTreeModification() {
      return treeModification;
   }

   @NotNull
   public RevisionRef getBranchModification() {
      return branchModification;
   }

   @Nullable
   public OptionalChange getMergeInfoUpdate() {
      return mergeInfoUpdate;
   }

   /**
    * The branch check comes first, so the part merges run only for commands on the same branch.
    * Each check builds a merged part and then discards it.
    */
   public boolean canMerge(@NotNull ReferenceCommand otherCommand) {

      if (!sameBranch(otherCommand))
         return false;
      if (!hasCompatibleReference(otherCommand))
         return false;
      if (!hasCompatibleTree(otherCommand))
         return false;
      if (!hasCompatibleBranch(otherCommand))
         return false;
      if (!hasCompatibleMergeInfo(otherCommand))
         return false;

      return true;
   }

   @Nullable
   public ReferenceCommand merge(@NotNull ReferenceCommand otherCommand) {
      // A different branch gives null before any part is merged.
      if (!branch.equals(otherCommand.getBranch()))
         return null;

      CopyPair newHead = mergeReference(otherCommand);
      if (newHead == null)
         return null;
      NodePair newTree = mergeTree(otherCommand);
      if (newTree == null)
         return null;
      RevisionRef newBranch = mergeBranch(otherCommand);
      if (newBranch == null)
         return null;
      // Merge info is combined last and throws IllegalArgumentException when both sides have it.
      // canMerge detects this case ahead of time.
      OptionalChange newMergeinfo = mergeMergeInfo(mergeInfoUpdate, otherCommand.getMergeInfoUpdate());
      return new ReferenceCommand(newHead, branch, newTree, newBranch, newMergeinfo);
   }

   private boolean sameBranch(@NotNull ReferenceCommand otherCommand) {
      return branch.equals(otherCommand.getBranch());
   }

   private boolean hasCompatibleReference(@NotNull ReferenceCommand otherCommand) {
      return mergeReference(otherCommand) != null;
   }

   private boolean hasCompatibleTree(@NotNull ReferenceCommand otherCommand) {
      return mergeTree(otherCommand) != null;
   }

   private boolean hasCompatibleBranch(@NotNull ReferenceCommand otherCommand) {
      return mergeBranch(otherCommand) != null;
   }

   private boolean hasCompatibleMergeInfo(@NotNull ReferenceCommand otherCommand) {
      // Compatible when at most one side has a merge info update, which is the rule mergeMergeInfo
      // needs to avoid throwing.
      return mergeInfoUpdate == null || otherCommand.getMergeInfoUpdate() == null;
   }

   private CopyPair mergeReference(ReferenceCommand otherCommand) {
      return mergeReferences(referenceModification, otherCommand.getReferenceModification());
   }

   @Nullable
   private NodePair mergeTree(@NotNull ReferenceCommand otherCommand) {
      return mergeTrees(treeModification, otherCommand.getTreeModification());
   }

   @Nullable
   private RevisionRef mergeBranch(@NotNull ReferenceCommand otherCommand) {
      return mergeBranches(branchModification, otherCommand.getBranchModification());
   }

   @Nullable
   private static CopyPair mergeReferences(CopyPair a, CopyPair b) {
      // A null result from chain means the two reference changes cannot be combined.
      return a.chain(b);
   }

   @Nullable
   private static NodePair mergeTrees(@NotNull NodePair a, @NotNull NodePair b) {
      // Compared by identity with the shared EMPTY instance. For example, EMPTY with T gives T,
      // while T with U gives null even if T and U are equal.
      if (a == NodePair.EMPTY)
         return b;
      if (b == NodePair.EMPTY)
         return a;
      return null;
   }

   @Nullable
   private static RevisionRef mergeBranches(@NotNull RevisionRef a, @NotNull RevisionRef b) {
      return a.combine(b);
   }

   @Nullable
   private static OptionalChange mergeMergeInfo(@Nullable OptionalChange info1,
                                                      @Nullable OptionalChange info2) {
      if (info1 == null)
         return info2;
      if (info2 == null)
         return info1;
      // Reached only when both sides are set; this case has no merge rule.
      throw new IllegalArgumentException();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ReferenceCommand other = (ReferenceCommand) o;

      if (!branch.equals(other.branch)) return false;
      if (!branchModification.equals(other.branchModification)) return false;
      //noinspection SimplifiableIfStatement,RedundantIfStatement
      if (mergeInfoUpdate != null ? !mergeInfoUpdate.equals(other.mergeInfoUpdate) : other.mergeInfoUpdate != null)
         return false;
      //noinspection RedundantIfStatement
      if (!referenceModification.equals(other.referenceModification)) return false;
      if (!treeModification.equals(other.treeModification)) return false;

      return true;
   }

   @Override
   public int hashCode() {
      // Uses the same five fields as equals, so equal commands hash alike.
      int result = referenceModification.hashCode();
      result = 31 * result + branch.hashCode();
      result = 31 * result + treeModification.hashCode();
      result = 31 * result + branchModification.hashCode();
      result = 31 * result + (mergeInfoUpdate != null ? mergeInfoUpdate.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return describe(true);
   }

   @NotNull
   public String describe(boolean longVersion) {
      StringBuilder result = new StringBuilder();
      result.append("ReferenceCommand{");
      result.append("branch=").append(branch);
      result.append(", referenceModification=").append(referenceModification);
      result.append(", treeModification=").append(treeModification);
      result.append(", branchModification=").append(branchModification);
      // The short form leaves out the merge info update.
      if (longVersion)
         result.append(", mergeInfoUpdate=").append(mergeInfoUpdate);
      result.append('}');
      return result.toString();
   }

   /**
    * The merge info update under the name the commit translator (SvnCommitter) uses.
    */
   public OptionalChange getAttributes() {
      return getMergeInfoUpdate();
   }
}
