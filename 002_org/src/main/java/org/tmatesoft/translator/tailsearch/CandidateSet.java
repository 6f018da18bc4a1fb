/*
 * Holds one combination of tail candidates, one slot per node, with two cost arrays kept parallel
 * to the slots. computeCosts fills both arrays from a PushSession, apply writes them onto the
 * nodes, and the sums rank whole combinations. Copies share the node objects but not the arrays.
 */
package org.tmatesoft.translator.tailsearch;

import com.miratra.svngitkit.core.internal.Log;

import java.util.Arrays;
import java.util.Iterator;

import org.tmatesoft.translator.commitsync.PushSession;
import org.tmatesoft.translator.commitsync.Rating;

class CandidateSet implements Iterable<TailNode> {
  final TailNode[] slots;

  private final int[] primaryCosts;
  private final int[] secondaryCosts;

  CandidateSet(int size) {
    slots = new TailNode[size];
    primaryCosts = new int[size];
    secondaryCosts = new int[size];
  }

  void computeCosts(CandidateSource source, PushSession session) {
    // The lookup wraps this set, so while a slot is rated the session can resolve the other slots
    // of the same combination.
    CandidateLookup lookup = new CandidateLookup(this, source);
    for (int i = 0; i < slots.length; i++) {
      Rating primaryRating = Rating.NONE;
      Rating secondaryRating = Rating.NONE;
      TailNode node = slots[i];
      // An empty slot keeps Rating.NONE, so it still gets the size of NONE rather than being
      // skipped.
      if (node != null) {
        primaryRating = session.buildCreateResult(node, lookup);
        secondaryRating = session.buildProcessResult(node, lookup);
      }
      primaryCosts[i] = primaryRating.getSize();
      secondaryCosts[i] = secondaryRating.getSize();
    }
  }

  int size() {
    return slots.length;
  }

  int getCoverage() {
    // The coverage is the sum of both cost arrays. For example, primary costs 2 and 3 plus
    // secondary costs 1 and 0 give 6.
    return getRating() + getMatchCount();
  }

  int getRating() {
    int cost = 0;
    for (int costi : primaryCosts) {
      cost += costi;
    }
    return cost;
  }

  int getMatchCount() {
    int cost = 0;
    for (int costi : secondaryCosts) {
      cost += costi;
    }
    return cost;
  }

  CandidateSet copy() {
    CandidateSet that = new CandidateSet(size());
    copyInto(that);
    return that;
  }

  void copyInto(CandidateSet that) {
    // Both sets must have the same size. Node references are copied, not the nodes themselves.
    Log.assertEquals(this.size(), that.size());
    System.arraycopy(slots, 0, that.slots, 0, slots.length);
    System.arraycopy(primaryCosts, 0, that.primaryCosts, 0, primaryCosts.length);
    System.arraycopy(secondaryCosts, 0, that.secondaryCosts, 0, secondaryCosts.length);
  }

  int getAncestorRatingAt(int i) {
    return secondaryCosts[i];
  }

  int getRatingAt(int i) {
    return primaryCosts[i];
  }

  void setSlot(int i, TailNode tail) {
    slots[i] = tail;
  }

  @Override
  public Iterator<TailNode> iterator() {
    // The iterator is a fixed-size list view over the slots and yields null for empty slots.
    return Arrays.asList(slots).iterator();
  }

  void apply() {
    for (int i = 0; i < slots.length; i++) {
      TailNode node = slots[i];
      if (node != null) {
        node.setPrimaryRating(primaryCosts[i]);
        node.setAncestorRating(secondaryCosts[i]);
      }
    }
  }

  void resetCosts() {
    for (int i = 0; i < slots.length; i++) {
      primaryCosts[i] = 0;
      secondaryCosts[i] = 0;
    }
  }
}
