/*
 * Orders tail nodes best first. A higher total rating wins, then a higher primary rating, then a
 * higher ancestor rating, and finally the natural order of the primary branches' types.
 */
package org.tmatesoft.translator.commitsync;

import java.util.Comparator;

import org.tmatesoft.translator.tailsearch.TailNode;

class CommitOrderComparator implements Comparator {
  final TargetCommitSelector self;

  CommitOrderComparator(TargetCommitSelector arg) {
    this.self = arg;
  }

  public int compareCommits(TailNode o1, TailNode o2) {
    //General
    if(o1.getTotalRating() > o2.getTotalRating()) return -1;
    if(o1.getTotalRating() < o2.getTotalRating()) return 1;

    //Self
    if(o1.getPrimaryRating() > o2.getPrimaryRating()) return -1;
    if(o1.getPrimaryRating() < o2.getPrimaryRating()) return 1;

    //Parents
    if(o1.getAncestorRating() > o2.getAncestorRating()) return -1;
    if(o1.getAncestorRating() < o2.getAncestorRating()) return 1;

    //Type
    if(o1.getPrimaryBranch() != null && o2.getPrimaryBranch() != null) {
      return o1.getPrimaryBranch().getType().compareTo(o2.getPrimaryBranch().getType());
    }

    return 0;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareCommits((TailNode) o1, (TailNode) o2);
  }
}
