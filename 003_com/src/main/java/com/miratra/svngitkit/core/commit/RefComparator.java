/*
 * Orders Branch mappings by comparing both their SVN path patterns and their ref names with
 * compareNames, which looks first at asterisk counts and then at segment-wise pattern matching.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.UncheckedKitException;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.Comparator;

public class RefComparator implements Comparator {

  public int compareRefs(Branch o1, Branch o2) {
    String branch1 = o1.getSvnPath();
    String branch2 = o2.getSvnPath();
    String ref1 = o1.toRefSpec().getName();
    String ref2 = o2.toRefSpec().getName();

    // When r1 is INCOMPARABLE, the negated value of r2 decides; r1 LESS with r2 LESS or
    // INCOMPARABLE gives 1, and r1 GREATER with r2 GREATER or INCOMPARABLE gives -1; every other
    // pair, such as LESS against GREATER or r1 EQUAL, gives 0.
    Comparison r1 = compareNames(branch1, branch2);
    Comparison r2 = compareNames(ref1, ref2);
    if (r1 == Comparison.INCOMPARABLE) {
      if (r2 != Comparison.INCOMPARABLE) {
        return -r2.getValue();
      }
    } else if (r1 == Comparison.LESS) {
      if (r2 == Comparison.INCOMPARABLE || r2 == Comparison.LESS) {
        return 1;
      }
    } else if (r1 == Comparison.GREATER) {
      if (r2 == Comparison.INCOMPARABLE || r2 == Comparison.GREATER) {
        return -1;
      }
    }
    return 0;
  }

  public static Comparison compareNames(String name1, String name2) {
    try {
      int depth1 = Branch.countAsterisks(name1);
      int depth2 = Branch.countAsterisks(name2);
      Comparison comparison = Comparison.fromInt(depth2 - depth1);
      if (comparison != Comparison.EQUAL) {
        return comparison;
      }
      // Arguments are swapped here, so name2 becomes the first operand of the prefix check.
      return compareByPrefix(name2, name1);
    } catch (PatternException e) {
      // Comparator methods cannot throw checked exceptions, so a PatternException from counting is
      // rethrown unchecked.
      throw new UncheckedKitException(e);
    }
  }

  public static Comparison compareByPrefix(String name1, String name2) {
    if (name1.equals(name2)) {
      return Comparison.EQUAL;
    }
    // LESS means name2, read as a pattern, matches name1 segment by segment.
    if (PathUtils.segmentsMatch(name2, name1)) {
      return Comparison.LESS;
    }
    if (PathUtils.segmentsMatch(name1, name2)) {
      return Comparison.GREATER;
    }
    return Comparison.INCOMPARABLE;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareRefs((Branch) o1, (Branch) o2);
  }
}
