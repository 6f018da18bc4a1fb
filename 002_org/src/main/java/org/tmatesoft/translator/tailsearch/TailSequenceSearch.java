/*
 * Enumerates complete combinations of tail candidates, one slot per node, by stepping per-node
 * value iterators like an odometer. A node whose tail the source already knows gets exactly that
 * one value. Each call copies the pending combination into a reused buffer, rates it, pushes the
 * ratings onto the nodes, and then advances the pending combination in place. The returned set is
 * overwritten by the next call.
 */
package org.tmatesoft.translator.tailsearch;

import com.miratra.svngitkit.core.error.UncheckedKitException;

import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.commitsync.PushSession;
import org.tmatesoft.translator.rule2.RefRule;

class TailSequenceSearch implements Iterator<CandidateSet> {
  private final CandidateSource source;
  private final PushSession costModel;
  private final ValueIterator[] choices;

  private CandidateSet buffer;
  private CandidateSet next;

  TailSequenceSearch(
    CandidateSource source,
    TranslationPlan plan,
    RefRule rule,
    List<MutableTailNode> nodes,
    PushSession costModel
  ) {
    this.source = source;
    this.costModel = costModel;
    choices = new ValueIterator[nodes.size()];
    // per-node limit chosen so that the product over all nodes stays around 65536
    int stepLimit = (int) Math.pow(65536.0, 1.0 / nodes.size()) + 1;
    for (int i = 0; i < nodes.size(); i++) {
      MutableTailNode node = nodes.get(i);
      TailNode actual = source.findTail(node.getCommit());
      if (actual != null) {
        choices[i] = new SingleNodeIterator(actual);
      } else {
        choices[i] = new CandidateIterator(rule, plan, node, stepLimit);
      }
    }
    buffer = new CandidateSet(nodes.size());
    next = firstCombination(nodes.size());
  }

  /**
   * Product of all choice cardinalities plus one, capped at Integer.MAX_VALUE. It is the upper
   * bound on advances in nextFrom.
   */
  int getLimit() {
    long count = 1;
    for (ValueIterator choice : choices) {
      // Taking the minimum on each step keeps count at or below Integer.MAX_VALUE, so the next
      // long product cannot overflow. For example, cardinalities 3 and 4 give 12 and a limit of
      // 13.
      count = Math.min(count * choice.cardinality(), Integer.MAX_VALUE);
    }
    return (int) Math.min(count + 1, Integer.MAX_VALUE);
  }

  private boolean hasMoreChoices() {
    for (ValueIterator choice : choices) {
      if (choice.hasNext()) {
        return true;
      }
    }
    return false;
  }

  private boolean isComplete(CandidateSet set) {
    for (TailNode candidate : set) {
      if (candidate == null) {
        return false;
      }
    }
    return true;
  }

  private CandidateSet firstCombination(int nodeCount) {
    CandidateSet X = new CandidateSet(nodeCount);
    // If every choice is empty there is no combination at all.
    if (!hasMoreChoices()) {
      return null;
    }
    X.resetCosts();
    for (int i = 0; i < nodeCount; i++) {
      ValueIterator choice = choices[i];
      if (!choice.hasNext()) {
        return null;
      }
      X.setSlot(i, choice.next());
    }
    if (isComplete(X)) {
      return X;
    }
    // A choice can yield null, so a partial first combination is advanced until every slot is
    // filled.
    return nextFrom(X);
  }

  private CandidateSet nextFrom(CandidateSet X) {
    // The loop is bounded by the limit because advancing can keep producing incomplete
    // combinations. The limit is recomputed on every pass.
    for (int guard = 0; guard < getLimit(); guard++) {
      if (!hasMoreChoices()) {
        return null;
      }
      // The hasMoreChoices check above guarantees that a choice is found here, so the result is
      // not null.
      X = advanceChoices(X);
      if (isComplete(X)) {
        return X;
      }
    }
    return null;
  }

  // advances the choices like an odometer: the first choice that still has values moves on,
  // all choices before it are reset
  private CandidateSet advanceChoices(CandidateSet X) {
    int index = 0;
    while (index < choices.length) {
      ValueIterator choice = choices[index];
      if (choice.hasNext()) {
        X.setSlot(index, choice.next());
        return X;
      }
      if (index == choices.length - 1) {
        return null;
      }
      choice.reset();
      X.setSlot(index, choice.next());
      index++;
    }
    return null;
  }

  @Override
  public boolean hasNext() {
    return next != null;
  }

  public CandidateSet nextSequence() {
    if (next == null) {
      return null;
    }
    // nextFrom mutates next in place, so the combination is copied out first. Rating and apply
    // then work on the copy.
    next.copyInto(buffer);
    buffer.computeCosts(source, costModel);
    buffer.apply();
    next = nextFrom(next);
    return buffer;
  }

  @Override
  public void remove() {
    throw new UncheckedKitException("Unsupported operation");
  }

  @Override
  public CandidateSet next() {
    return nextSequence();
  }
}
