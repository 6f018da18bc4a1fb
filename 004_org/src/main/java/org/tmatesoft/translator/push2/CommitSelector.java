/*
 * accept reports whether to go on after a node is offered; select returns one tail from a set and
 * never null.
 */
package org.tmatesoft.translator.push2;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.TailNode;

public interface CommitSelector {
    boolean accept(TailNode newTail);

    @NotNull
    TailNode select(Set<TailNode> leastTails);
}
