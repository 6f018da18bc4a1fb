/*
 * Matches a single path segment by its suffix. The constructor checks that the value starts with
 * "*" and contains no slash, throwing IllegalArgumentException otherwise, and keeps the rest as
 * the suffix.
 */
package com.miratra.svngitkit.core.internal.ignore;

class SuffixPattern extends PathPattern {

  private final String suffix;

  public SuffixPattern(String value) {
    checkStartsWithStar(value);
    checkNoSlash(value);
    suffix = value.substring("*".length());
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean matches(String value) {
    // "*.txt" matches "a.txt" and ".txt" but not "d/a.txt".
    return value.endsWith(suffix) && !value.contains("/");
  }

  private void checkNoSlash(String value) {
    if (value.contains("/")) {
      throw new IllegalArgumentException("Pattern " + value + " contains '/'");
    }
  }

  private void checkStartsWithStar(String value) {
    if (!value.startsWith("*")) {
      throw new IllegalArgumentException("Pattern " + value + " doesn't start with '*'");
    }
  }
}
