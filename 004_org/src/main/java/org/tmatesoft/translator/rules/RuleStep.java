/*
 * Contract for a rating rule. apply adds candidates or children to a mutable tail node from
 * pending ref updates. evaluate returns a non-null rating for a node.
 */
package org.tmatesoft.translator.rules;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.ResultLookup;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push2.Rating;

public interface RuleStep {

  void apply(MutableTailNode node, RefUpdates updates);

  @NotNull
  Rating evaluate(TailNode node, ResultLookup lookup);

}
