package org.tmatesoft.translator.branch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.RefUpdates;

/**
 * Finds the tail node for a commit, if there is one.
 */
public interface ResultLookup {
   /**
    * Must not return null; CombinationResolver passes its delegate's context through unchanged.
    */
   @NotNull
   RefUpdates context();

   @Nullable
   TailNode find(@NotNull CommitNode node);
}
