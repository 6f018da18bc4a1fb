/*
 * A PathPattern backed by JGit's PathMatcher, built on the first matches call and then cached. A
 * pattern ending in an odd number of backslashes, or one that JGit rejects, marks the instance
 * invalid. After that, matches returns false without trying to build the matcher again.
 */
package com.miratra.svngitkit.core.internal.ignore;

import org.eclipse.jgit.errors.InvalidPatternException;
import org.eclipse.jgit.ignore.IMatcher;
import org.eclipse.jgit.ignore.internal.PathMatcher;
import org.eclipse.jgit.ignore.internal.Strings;

class GitPattern extends PathPattern {

  private final String pattern;
  private IMatcher matcher;
  private boolean invalid;

  public GitPattern(String pattern) {
    this.pattern = pattern;
    matcher = null;
    invalid = false;
  }

  @Override
  public boolean matches(String name) {
    if (invalid) {
      return false;
    }
    IMatcher checker = getMatcher();
    return matchWith(checker, name);
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  private IMatcher getMatcher() {
    if (matcher == null) {
      matcher = createMatcher(pattern);
    }
    return matcher;
  }

  private boolean matchWith(IMatcher matcher, String name) {
    if (matcher == null) {
      return false;
    }
    return matcher.matches(name, false, false);
  }

  private IMatcher createMatcher(String line) {
    if (!invalid) {
      int backslashCounter = 0;
      // Counts backslashes at the end of the pattern: one trailing backslash is odd and marks the
      // pattern invalid, while two are kept.
      for (int i = line.length() - 1; i >= 0; i--) {
        if (line.charAt(i) == '\\') {
          backslashCounter++;
        } else {
          break;
        }
      }
      if (backslashCounter % 2 == 1) {
        invalid = true;
      }
    }

    if (invalid) {
      return null;
    }

    try {
      // For a directory-only pattern, trailing whitespace and then trailing slashes are stripped,
      // and JGit receives the dirOnly flag instead.
      boolean dirOnly = Strings.isDirectoryPattern(line);
      if (dirOnly) {
        line = Strings.stripTrailing(Strings.stripTrailingWhitespace(line), '/');
      }
      return PathMatcher.createPathMatcher(line, '/', dirOnly);
    } catch (InvalidPatternException e) {
      invalid = true;
      return null;
    }
  }
}
