package org.tmatesoft.translator.commitsync;

import java.util.Set;

import org.tmatesoft.translator.tailsearch.TailNode;

/**
 * Matches tail nodes against a rule, one at a time or by choosing from a set.
 */
public interface BranchMatcher {

  /**
   * Match tail node against this matcher.
   *
   * @param tailNode the tail node to be matched
   * @return {@code true} if the tail node matches
   */
  boolean matches(TailNode tailNode);

  /**
   * {@code <p>Find tail node match for provided tail nodes set.</p>}
   *
   * @param tailNodes the set of {@link TailNode} instances
   * @return the matching tail node or null
   */
  TailNode findMatch(Set tailNodes);

}
