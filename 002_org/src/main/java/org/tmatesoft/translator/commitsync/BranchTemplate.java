/*
 * Holds a compiled regex and a group index used to find a branch name inside commit message text.
 */
package org.tmatesoft.translator.commitsync;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BranchTemplate {

  private final Pattern pattern;
  private final int group;

  BranchTemplate(Pattern pattern, int group) {
    this.pattern = pattern;
    this.group = group;
  }

  /**
   * Uses find, so the match may start anywhere in the message, and returns the configured group of
   * the first match.
   */
  public String extractBranch(String commitMsg) {
    final Matcher matcher = pattern.matcher(commitMsg);
    if (matcher.find()) {
      return matcher.group(group);
    }
    return null;
  }

  public boolean matchesName(String commitMsg) {
    final Matcher matcher = pattern.matcher(commitMsg);
    return matcher.find();
  }
}
