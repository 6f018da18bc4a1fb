/*
 * Enumerates combinations of tail nodes, one per start node, stepping like an odometer over one
 * candidate source per start node. A start node that the lookup already resolves gets a single
 * fixed candidate. The other start nodes get a CandidateIterator capped so that the product of
 * sizes stays near MAX_PRODUCT. Each produce call copies the current state into one reused
 * Combination, rates it, applies the ratings and then advances the state, so a returned
 * combination is overwritten by the next call.
 */
package org.tmatesoft.translator.branch;

import com.miratra.svngitkit.core.error.UncheckedKitException;

import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.filter.RefFilter;
import org.tmatesoft.translator.push2.PlanContext;

class CombinationGenerator implements Iterator<Combination> {
   private final ResultLookup resolver;
   private final PlanContext evaluator;
   private final CandidateSource[] candidateIterators;
   private Combination returnValue;
   private Combination state;

   CombinationGenerator(ResultLookup resolver, RefUpdates graph, RefFilter filter,
                        List<MutableTailNode> startNodes, PlanContext evaluator) {
      this.resolver = resolver;
      this.evaluator = evaluator;
      candidateIterators = new CandidateSource[startNodes.size()];

      // The per-source cap is the n-th root of MAX_PRODUCT plus one. With 2 start nodes this is
      // 256+1 = 257; with 4 start nodes it is 16+1 = 17.
      int itersPerBranch = (int) Math.pow(CandidateSource.MAX_PRODUCT, 1.0 / startNodes.size()) + 1;

      // one candidate source per start node
      for (int seed = 0; seed < startNodes.size(); seed++) {
         MutableTailNode startNode = startNodes.get(seed);

         // A commit that already has a result keeps that tail in every combination.
         TailNode existingMatch = resolver.find(startNode.getCommit());
         if (existingMatch != null)
            candidateIterators[seed] = new SingleNodeIterator(existingMatch);
         else {
            CandidateIterator source = new CandidateIterator(filter, graph, startNode, itersPerBranch);
            candidateIterators[seed] = source;
         }
      }
      returnValue = new Combination(startNodes.size());
      state = firstCombination(startNodes.size());
   }

   int totalCount() {
      int product = 1;
      for (CandidateSource candidateIterator : candidateIterators)
         product *= candidateIterator.size();
      // The product of source sizes plus one. For example, sizes 3 and 2 give 7, which advance
      // uses as its bound on increment attempts.
      return product + 1;
   }

   private boolean anyHasNext() {
      for (CandidateSource iterator : candidateIterators)
         if (iterator.hasNext())
            return true;
      return false;
   }

   private boolean isComplete(Combination combination) {
      for (TailNode tail : combination) {
         if (tail == null)
            return false;
      }
      return true;
   }

   private Combination firstCombination(int tailCount) {
      Combination firstCombination = new Combination(tailCount);
      // When no source has any candidate, the state starts null and hasNext is false from the
      // start.
      if (!anyHasNext())
         return null;

      firstCombination.clearValues();

      for (int ti = 0; ti < tailCount; ti++) {
         CandidateSource iterator = candidateIterators[ti];
         if (!iterator.hasNext())
            return null; // no possible combinations
         TailNode firstCandidate = iterator.next();
         firstCombination.setNode(ti, firstCandidate);
      }

      // A slot holding null makes the first combination incomplete, so the search moves on to the
      // next complete one.
      if (isComplete(firstCombination))
         return firstCombination;

      return advance(firstCombination);
   }

   private Combination advance(Combination fromCombination) {
      int countAttempts = 0;
      while (true) {
         // The attempt bound ends the loop even when increments keep producing incomplete
         // combinations. totalCount is recomputed on each pass.
         if (countAttempts++ >= totalCount())
            break;
         if (!anyHasNext()) // done
            return null;
         fromCombination = increment(fromCombination);
         if (isComplete(fromCombination))
            return fromCombination;
      }
      return null;
   }

   private Combination increment(Combination fromCombination) {
      // Digit 0 changes fastest. The first source that still has a candidate advances, and each
      // exhausted source before it is reset to its first candidate. For example, with sources
      // {a1,a2} and {b1,b2} the states go (a1,b1), (a2,b1), (a1,b2), (a2,b2).
      for (int digit = 0; digit < candidateIterators.length; digit++) {
         CandidateSource iterator = candidateIterators[digit];
         if (iterator.hasNext()) {
            fromCombination.setNode(digit, iterator.next());
            return fromCombination;
         } else {
            // When the last digit is also exhausted, every combination has been visited.
            if (digit == candidateIterators.length - 1)
               return null;
            iterator.reset();
            fromCombination.setNode(digit, iterator.next());
         }
      }

      return null;
   }

   public boolean hasNext() {
      return state != null;
   }

   public Combination produce() {
      if (state == null)
         return null;

      // Copying into returnValue lets evaluation write ratings there without touching the stepping
      // state.
      state.copyInto(returnValue);
      returnValue.evaluate(resolver, evaluator);
      returnValue.applyValues();

      // The state advances only after the output is filled; a null state ends the iteration.
      state = advance(state);
      return returnValue;
   }

   public void remove() {
      throw new UncheckedKitException("Unsupported operation");
   }

   @Override
   public Combination next() {
      return produce();
   }
}
