/*
 * Pairs a ref key with a Rating and builds such pairs from free-text branch names. fromName cleans
 * a name through normalizeName: it trims, drops ASCII control characters, turns whitespace runs
 * into single underscores, and checks length and allowed characters. It then asks the layout for a
 * shelf location. compileTemplate builds the regex-based BranchTemplate that pulls names out of
 * commit messages. Ordering compares weight size only, while equality uses both branch and weight.
 */
package org.tmatesoft.translator.commitsync;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.chook.RepositoryLayout;

public class BranchCandidate implements Comparable {

  /**
   * Allowed name characters are word characters plus + - . ? @ % # *, one or more of them. The
   * same text is spliced into message templates by compileTemplate.
   */
  public static final String BRANCH_TEMPLATE = "[\\w\\+\\-\\.\\?\\@\\%\\#\\*]+";
  public static final Pattern BRANCH_PATTERN = Pattern.compile(BRANCH_TEMPLATE);
  /**
   * Checked after whitespace conversion, so the limit counts the underscored form.
   */
  public static final int MAX_NAME_LENGTH = 20;

  private static final String BRANCH_PLACEHOLDER = "\\{branch\\}";

  /**
   * Each literal {branch} in the pattern is replaced by BRANCH_TEMPLATE. Its backslashes are
   * doubled first because replaceAll reads backslashes in the replacement as escapes and would
   * otherwise drop them. The result is compiled case-insensitively, and groupNumber picks the
   * capture group that extractBranch returns.
   */
  public static BranchTemplate compileTemplate(String pattern, int groupNumber) {
    final String expr = pattern.replaceAll(BRANCH_PLACEHOLDER,
        BRANCH_TEMPLATE.replaceAll("\\\\", "\\\\\\\\"));
    final Pattern regex = Pattern.compile(expr, Pattern.CASE_INSENSITIVE);
    return new BranchTemplate(regex, groupNumber);
  }

  /**
   * Returns null when the name is null, fails normalization, or has no shelf location in the
   * layout.
   */
  public static BranchCandidate fromName(String name, Rating rating, RepositoryLayout layout) {
    name = normalizeName(name);
    if (name == null) {
      return null;
    }

    final RefKey branchKey = layout.findLocation(name, RefType.SHELF);
    if (branchKey == null) {
      return null;
    }

    return new BranchCandidate(branchKey, rating);
  }

  public static BranchCandidate of(RefKey key, Rating rating) {
    return new BranchCandidate(key, rating);
  }

  /**
   * Control characters are removed before whitespace is examined, and the length and pattern
   * checks see the final text. For example, ' my  feature ' trims to 'my  feature', becomes
   * 'my_feature' (10 chars) and passes.
   */
  private static String normalizeName(final String branchName) {
    if (branchName == null) {
      return null;
    }

    String name = branchName.trim();
    if (name == null) {
      return null;
    }

    name = stripControlChars(name);
    name = replaceBranchPlaceholder(name);

    if (name.length() > MAX_NAME_LENGTH) {
      return null;
    }

    final Matcher matcher = BRANCH_PATTERN.matcher(name);
    if (!matcher.matches()) {
      return null;
    }

    return name;
  }

  private static String replaceBranchPlaceholder(final String name) {
    if (hasWhitespace(name)) {
      return underscoreWhitespace(name);
    }
    return name;
  }

  /**
   * A whitespace character becomes '_' only when the output already has text that does not end in
   * '_', and the character is the last one or is followed by something other than '_' or
   * whitespace. So each run collapses to one underscore at its end, leading whitespace vanishes,
   * and 'a _b' becomes 'a_b'.
   */
  private static String underscoreWhitespace(final String name) {
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < name.length(); ++i) {
      final char next = name.charAt(i);
      if(!Character.isWhitespace(next)) {
        result.append(next);
      } else if (result.length() > 0 && result.charAt(result.length() - 1) != '_'
          && (i + 1 == name.length()
              || (name.charAt(i + 1) != '_' && !Character.isWhitespace(name.charAt(i + 1))))) {
        result.append('_');
      }
    }
    return result.toString();
  }

  private static boolean hasWhitespace(final String name) {
    for (int i = 0; i < name.length(); ++i) {
      final char next = name.charAt(i);
      if(Character.isWhitespace(next)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Scanning first lets names without control characters pass through without being copied.
   */
  private static String stripControlChars(String name) {
    if (!hasControlChars(name)) {
      return name;
    }
    return removeControlChars(name);
  }

  private static boolean hasControlChars(String input) {
    for (int i = 0; i < input.length(); ++i) {
      final char next = input.charAt(i);
      if (SVNEncodingUtil.isASCIIControlChar(next)) {
        return true;
      }
    }
    return false;
  }

  private static String removeControlChars(String input) {
    StringBuilder output = new StringBuilder(input.length());
    for (int i = 0; i < input.length(); ++i) {
      final char next = input.charAt(i);
      if (!SVNEncodingUtil.isASCIIControlChar(next)) {
        output.append(next);
      }
    }
    return output.toString();
  }

  private final RefKey branch;
  private final Rating weight;

  private BranchCandidate(RefKey key, Rating rating) {
    this.branch = key;
    this.weight = rating;
  }

  public RefKey getBranch() {
    return branch;
  }

  public Rating getWeight() {
    return weight;
  }

  /**
   * Returns a new candidate for the same branch and leaves this one unchanged, since both fields
   * are final.
   */
  public BranchCandidate withWeightScale(float factor) {
    return new BranchCandidate(branch, weight.scale(factor));
  }

  /**
   * Compares only weight sizes; against a null argument this candidate compares greater.
   */
  public int compareWeight(BranchCandidate other) {
    if (other == null) {
      return 1;
    } else if (this.getWeight().getSize() > other.getWeight().getSize()) {
      return 1;
    } else if (this.getWeight().getSize() < other.getWeight().getSize()) {
      return -1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BranchCandidate that = (BranchCandidate) o;

    if (!branch.equals(that.branch)) return false;
    if (!weight.equals(that.weight)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = weight.hashCode();
    result = 31 * result + branch.hashCode();
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    result.append("BranchCandidate[");
    result.append(branch);
    result.append(' ');
    result.append(weight);
    result.append("]");
    return result.toString();
  }

  /**
   * Ordering ignores the branch, so candidates for different branches with equal weight size
   * compare as 0 even though equals says they differ. A non-BranchCandidate argument throws
   * ClassCastException.
   */
  @Override
  public int compareTo(Object o) {
    BranchCandidate other = (BranchCandidate) o;
    return compareWeight(other);
  }

}
