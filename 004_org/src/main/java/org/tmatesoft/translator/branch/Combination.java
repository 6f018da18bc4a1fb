/*
 * Holds one chosen tail node per start node and two integer ratings per slot. evaluate fills the
 * ratings from a PlanContext through a lookup that also sees this combination's own nodes, and
 * applyValues writes them onto the nodes. copy and copyInto move a whole state between instances,
 * which lets one output object be reused.
 */
package org.tmatesoft.translator.branch;

import com.miratra.svngitkit.core.internal.Log;

import java.util.Arrays;
import java.util.Iterator;

import org.tmatesoft.translator.push2.PlanContext;
import org.tmatesoft.translator.push2.Rating;

@SuppressWarnings("ForLoopReplaceableByForEach")
class Combination implements Iterable<TailNode> {
   /**
    * Slots may hold null. A null slot is rated 0 by evaluate and skipped by applyValues.
    */
   final TailNode[] nodes;

   private final int[] minValues;
   private final int[] maxValues;

   Combination(int numTails) {
      nodes = new TailNode[numTails];
      minValues = new int[numTails];
      maxValues = new int[numTails];
   }

   void evaluate(ResultLookup resultLookup, PlanContext evaluator) {
      // While one tail is being rated, this lookup can find tails chosen for the other slots of
      // this same combination when the delegate has none.
      ResultLookup combinationScopedLookup = new CombinationResolver(this, resultLookup);

      for (int ti = 0; ti < nodes.length; ti++) {
         Rating minRating = Rating.RATING_0;
         Rating maxRating = Rating.RATING_0;

         TailNode tail = nodes[ti];
         if (tail != null) {
            // The min value comes from collectTreeChanges and the max value from
            // collectRefChanges.
            minRating = evaluator.collectTreeChanges(tail, combinationScopedLookup);
            maxRating = evaluator.collectRefChanges(tail, combinationScopedLookup);
         }

         minValues[ti] = minRating.getValue();
         maxValues[ti] = maxRating.getValue();
      }
   }

   int size() {
      return nodes.length;
   }

   int totalValue() {
      // Sums both arrays. For example, min {2,0} and max {1,3} give 2+0+1+3 = 6.
      return sumMinValues() + sumMaxValues();
   }

   int sumMinValues() {
      int accumulator = 0;
      for (int minValue : minValues)
         accumulator += minValue;
      return accumulator;
   }

   int sumMaxValues() {
      int accumulator = 0;
      for (int maxValue : maxValues)
         accumulator += maxValue;
      return accumulator;
   }

   Combination copy() {
      Combination newCombination = new Combination(size());
      copyInto(newCombination);
      return newCombination;
   }

   void copyInto(Combination combination) {
      // Both combinations must have the same size. The arraycopy calls copy node references, not
      // the TailNode objects themselves.
      Log.assertEquals(size(), combination.size());

      System.arraycopy(nodes, 0, combination.nodes, 0, nodes.length);
      System.arraycopy(minValues, 0, combination.minValues, 0, minValues.length);
      System.arraycopy(maxValues, 0, combination.maxValues, 0, maxValues.length);
   }

   int maxValue(int nodeIndex) {
      return maxValues[nodeIndex];
   }

   int minValue(int nodeIndex) {
      return minValues[nodeIndex];
   }

   void setNode(int tailIndex, TailNode node) {
      nodes[tailIndex] = node;
   }

   public Iterator<TailNode> iterator() {
      // Iterates a list view over the live array, so null slots are returned too.
      return Arrays.asList(nodes).iterator();
   }

   void applyValues() {
      for (int nodeIndex = 0; nodeIndex < nodes.length; nodeIndex++) {
         TailNode node = nodes[nodeIndex];
         if (node != null) {
            // The min value becomes the primary rating and the max value becomes the ancestor
            // rating.
            node.setPrimaryRating(minValues[nodeIndex]);
            node.setAncestorRating(maxValues[nodeIndex]);
         }
      }
   }

   void clearValues() {
      // Only the ratings are reset; the chosen nodes stay.
      for (int i = 0; i < nodes.length; i++) {
         minValues[i] = 0;
         maxValues[i] = 0;
      }
   }
}
