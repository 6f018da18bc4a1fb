/*
 * Defines one strategy call that takes a tail node, the pending ref updates and a context
 * resolver, and either picks a TailNode link or returns null when it does not apply.
 */
package org.tmatesoft.translator.branchdetect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.branch.BaseTailNode;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.ContextResolver;
import org.tmatesoft.translator.push.RefUpdates;

public interface CandidateFinder {

    @Nullable
    TailNode find(
        @NotNull BaseTailNode node,
        @NotNull RefUpdates updates,
        @NotNull ContextResolver resolver);

}
