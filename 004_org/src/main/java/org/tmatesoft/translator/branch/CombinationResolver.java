/*
 * Wraps a ResultLookup for Combination.evaluate. context comes straight from the delegate, while
 * find also searches the tails chosen for the owning combination.
 */
package org.tmatesoft.translator.branch;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.RefUpdates;

/** Lookup used while evaluating a combination: the delegate is asked first, then the nodes of the owning combination. */
class CombinationResolver implements ResultLookup {
   private final ResultLookup delegate;
   final Combination owner;

   CombinationResolver(Combination owner, ResultLookup delegate) {
      this.owner = owner;
      this.delegate = delegate;
   }

   @NotNull
   public RefUpdates context() {
      return delegate.context();
   }

   @Override
   public TailNode find(@NotNull CommitNode node) {
      // A delegate result always wins over the owner's nodes.
      TailNode fromDelegate = delegate.find(node);
      if (fromDelegate != null)
         return fromDelegate;

      for (TailNode tailNode : owner.nodes) {
         // The search stops at the first null slot, so nodes after an empty slot are never
         // matched.
         if (tailNode == null)
            return null;
         // Matching is by commit id, not by node identity.
         if (tailNode.getCommitId().equals(node.getCommitId()))
            return tailNode;
      }
      return null;
   }
}
