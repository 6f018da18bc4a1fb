/*
 * Builds, once at construction, an ordered set of candidate tail nodes for one start node by
 * pairing each of its sorted assignment branches with each of its parents. Only pairs the ref
 * filter accepts are kept. The set is then served through a resettable iterator, so the same
 * candidates can be walked many times.
 */
package org.tmatesoft.translator.branch;

import com.miratra.svngitkit.core.error.UncheckedKitException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.filter.RefFilter;
import org.tmatesoft.translator.push2.Assignment;

class CandidateIterator implements CandidateSource {
   private final Set<TailNode> candidates;
   private Iterator<TailNode> iterator;

   CandidateIterator(RefFilter filter, RefUpdates updateGraph, MutableTailNode startNode, int limit) {
      List<Assignment> assignments = startNode.getSortedCandidates();
      List<CommitNode> parentOptions = startNode.getParents();
      // With no parents, a single null parent is used so that each assignment still yields one
      // candidate, which has no parent.
      if (parentOptions.isEmpty())
         parentOptions = Collections.singletonList(null);
      // Capacity is the full product plus a small margin. The LinkedHashSet keeps insertion order,
      // so the sorted assignment order survives, and it drops candidates that TailNode equality
      // finds equal.
      candidates = new LinkedHashSet<TailNode>(assignments.size() * parentOptions.size() + 3);
      for (Assignment option : assignments) {
         for (CommitNode option2 : parentOptions) {
            Ref2 branch = option.getBranch();
            TailNode newNode = new TailNode(startNode, branch, option2);
            if (filter.accept(newNode, updateGraph))
               candidates.add(newNode);
         }
         // The limit is checked only after all parents of an assignment are tried, so the set can
         // pass it. For example, with limit 3 and two parents, the sizes go 2 then 4, and the loop
         // stops at 4.
         if (candidates.size() > limit)
            break;
      }

      // Positions the iterator at the first candidate; hasNext and next depend on this.
      reset();
   }

   public void reset() {
      iterator = candidates.iterator();
   }

   public int size() {
      return candidates.size();
   }

   public boolean hasNext() {
      return iterator.hasNext();
   }

   public TailNode nextCandidate() {
      return iterator.next();
   }

   public void remove() {
      throw new UncheckedKitException("Unsupported operation");
   }

   @Override
   public TailNode next() {
      return nextCandidate();
   }
}
