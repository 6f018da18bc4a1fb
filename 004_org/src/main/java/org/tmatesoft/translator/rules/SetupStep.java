/*
 * Has the same apply and evaluate shape as RuleStep but is a separate interface. SameParentRule
 * implements this one rather than RuleStep.
 */
package org.tmatesoft.translator.rules;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.branch.ResultLookup;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.push2.Rating;

public interface SetupStep {

  void apply(MutableTailNode node, RefUpdates updates);

  @NotNull
  Rating evaluate(TailNode node, ResultLookup lookup);

}
