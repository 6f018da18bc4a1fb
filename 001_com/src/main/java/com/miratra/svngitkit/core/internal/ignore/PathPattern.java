/*
 * Compiles one attributes path into the simplest matcher that fits it. A literal directory-style
 * path gets an exact string match, a lone "*" gets a no-slash check, and anything else gets a
 * GitPattern. isDirectory tells EntryIndex whether a pattern can be indexed by its path. unescape
 * and isLiteral are shared helpers for backslash handling.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.PatternException;

import org.jetbrains.annotations.NotNull;

public abstract class PathPattern {

  public static PathPattern compile(@NotNull String path) {
    String stripped = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    // A path is directory-style if it is "/" or still contains a slash after one trailing slash is
    // dropped. So "a/b/" and "/a" qualify, while "a/" and "a" do not.
    boolean isDirectory = path.equals("/") || stripped.contains("/");
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    // The leading slash is removed before the literal test, so "/a/b" compiles to an exact match
    // on "a/b".
    if (isDirectory && isLiteral(path)) {
      String unescaped;
      try {
        unescaped = unescape(path);
      } catch (PatternException e) {
        // A dangling backslash yields a pattern that matches nothing but still reports itself as a
        // directory.
        return never();
      }
      return new PathPattern() {
        final String value;
        {
          this.value = unescaped;
        }

        @Override
        public boolean isDirectory() {
          return true;
        }

        @Override
        public boolean matches(String name) {
          return value.equals(name);
        }
      };
    } else if (isWildcardAll(path)) {
      return new PathPattern() {
        @Override
        public boolean isDirectory() {
          return false;
        }

        @Override
        public boolean matches(String name) {
          return !name.contains("/");
        }
      };
    }
    return new GitPattern(path);
  }

  /**
   * Each unescaped backslash is dropped and the next character is kept as it is: the text a\*b
   * becomes a*b, and a\\b becomes a\b.
   */
  public static String unescape(@NotNull String pattern) throws PatternException {
    if (!pattern.contains("\\")) {
      return pattern;
    }
    StringBuilder result = new StringBuilder();
    boolean isEscaped = false;
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '\\' && !isEscaped) {
        isEscaped = true;
        continue;
      }
      result.append(c);
      isEscaped = false;
    }
    if (isEscaped) {
      throw new PatternException("Path \"" + pattern + "\" ends with '\\'");
    }
    return result.toString();
  }

  public static boolean isLiteral(String fileName) {
    for (int i = 0; i < fileName.length(); i++) {
      char c = fileName.charAt(i);
      boolean control = c == '*' || c == '?' || c == '[' || c == ']';
      // escaped is true when the character is not directly preceded by a backslash. So *, ?, [ and
      // ] make the path non-literal unless a backslash comes right before them: "a\*" is literal
      // and "a*" is not.
      boolean escaped = i == 0 || fileName.charAt(i - 1) != '\\';
      if (control && escaped) {
        return false;
      }
    }
    return true;
  }

  private static PathPattern never() {
    return new PathPattern() {

      @Override
      public boolean isDirectory() {
        return true;
      }

      @Override
      public boolean matches(String name) {
        return false;
      }
    };
  }

  public abstract boolean isDirectory();

  public abstract boolean matches(String name);

  private static boolean isWildcardAll(String path) {
    return "*".equals(path);
  }

  private static boolean isSuffixPattern(String value) {
    return value.length() > 0 && value.charAt(0) == '*' && !value.contains("/");
  }
}
