/*
 * Task and owner are fixed at construction; only the dependents set can change, through
 * setDependents.
 */
package org.tmatesoft.translator.commit;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A reference command together with the set of commands related to it.
 */
class CommitNode {
   private final ReferenceCommand task;
   private Set<ReferenceCommand> dependents;
   final SvnCommitter owner;

   public CommitNode(SvnCommitter owner, ReferenceCommand task) {
      this.owner = owner;
      this.task = task;
   }

   @Nullable
   public Set<ReferenceCommand> getDependents() {
      // Null until setDependents is called. The stored set itself is returned.
      return dependents;
   }

   public void setDependents(Set<ReferenceCommand> dependents) {
      this.dependents = dependents;
   }

   public ReferenceCommand getTask() {
      return task;
   }
}
