/*
 * Parses one ignore or attribute pattern into three flags: negated from a leading '!',
 * directory-only from a trailing '/', and basename-only when no slash remains. It also splits the
 * pattern into its last name and its parent path, and compiles a PathPattern. One constructor
 * takes the flags from the line text; the other takes them explicitly. Non-basename patterns are
 * compiled with a leading '/' so they are anchored, while basename-only ones are compiled as they
 * are. toString writes the flags back into text.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.internal.PathUtils;

import org.jetbrains.annotations.NotNull;

public class IgnorePattern {

  private final PathPattern matcher;

  private final boolean negated;
  private final boolean basenameOnly;
  private final boolean directoryOnly;
  private final String name;
  private final String parentPath;
  private final String pattern;

  public static String encodeSpaces(String text) {
    // Spaces are swapped for a fixed token and decodeSpaces swaps them back. Both constructors
    // decode first, and toString encodes.
    return text.replace(" ", "[!!-~]");
  }

  public static String decodeSpaces(String text) {
    return text.replace("[!!-~]", " ");
  }

  public static String unescapeHash(String text) {
    // A leading "\#" becomes "#" so the escaped hash reaches the pattern; escapeHash does the
    // reverse.
    if (text.startsWith("\\#")) {
      return text.substring("\\".length());
    } else {
      return text;
    }
  }

  public static String escapeHash(String text) {
    if (text.startsWith("#")) {
      return "\\" + text;
    } else {
      return text;
    }
  }

  public IgnorePattern(String line) {
    String myLine = unescapeHash(IgnorePattern.decodeSpaces(line));

    int start = 0;
    int end = myLine.length();

    if (myLine.startsWith("!")) {
      start++;
      negated = true;
    } else {
      negated = false;
    }

    if (myLine.endsWith("/")) {
      end--;
      directoryOnly = true;
    } else {
      directoryOnly = false;
    }

    // Pattern "foo/" matches directory "foo" anywhere in tree, but not file "foo".

    String rawPattern = myLine.substring(start, end);

    // "*.o" is basename-only. "build/" gives "build", which is basename-only and directory-only.
    // "/tmp" and "a/b" are not basename-only, and neither is an empty remainder such as from "!".
    basenameOnly = !rawPattern.contains("/") && rawPattern.length() > 0;

    // The anchoring slash is stripped only here; compile adds one back for non-basename patterns.
    if (!basenameOnly && rawPattern.startsWith("/")) {
      pattern = PathUtils.stripLeadingSlash(rawPattern);
    } else {
      pattern = rawPattern;
    }
    matcher = compile(pattern);

    if (basenameOnly) {
      name = pattern;
      parentPath = "";
    } else {
      int slashOffset = pattern.lastIndexOf('/');
      name = pattern.substring(slashOffset + "/".length());
      parentPath = slashOffset == -1 ? "" : pattern.substring(0, slashOffset);
    }
  }

  /**
   * Constructor for patterns with explicitly given flags.
   */
  public IgnorePattern(String pattern, boolean negated, boolean basenameOnly, boolean directoryOnly) {
    this.negated = negated;
    this.basenameOnly = basenameOnly;
    this.directoryOnly = directoryOnly;

    String myPattern = unescapeHash(IgnorePattern.decodeSpaces(pattern));

    // One leading and one trailing slash are stripped for the compiled pattern only. The name and
    // parent path below are taken from the unstripped text.
    int start = myPattern.startsWith("/") ? 1 : 0;
    int end = myPattern.endsWith("/") ? 1 : 0;
    this.pattern = myPattern.substring(start, myPattern.length() - end);

    matcher = compile(this.pattern);

    if (basenameOnly) {
      name = myPattern;
      parentPath = "";
    } else {
      int slashOffset = myPattern.lastIndexOf('/');
      name = myPattern.substring(slashOffset + "/".length());
      parentPath = slashOffset == -1 ? "" : myPattern.substring(0, slashOffset);
    }
  }

  @Override
  public String toString() {
    StringBuilder tmp = new StringBuilder();
    if (negated) {
      tmp.append('!');
    }
    // An anchored pattern without a slash needs a leading "/" to keep its anchoring when reparsed;
    // a trailing "/" alone does not anchor, since the parser strips it before that check.
    if (!basenameOnly && !pattern.contains("/")) {
      tmp.append('/');
    }
    tmp.append(IgnorePattern.encodeSpaces(IgnorePattern.escapeHash(pattern)));
    if (directoryOnly) {
      tmp.append('/');
    }
    return tmp.toString();
  }

  public boolean isBasenameOnly() {
    return basenameOnly;
  }

  public boolean isNegated() {
    return negated;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public String getParentPath() {
    return parentPath;
  }

  @NotNull
  public String getPattern() {
    return pattern;
  }

  /**
   * Checks if the pattern matches directories of any name.
   * 
   * @return true if pattern matches any directories 
   */
  public boolean matchesDirectory() {
    // Always false for basename-only patterns, whatever the compiled matcher reports.
    return matcher.isDirectory() && !isBasenameOnly();
  }

  public boolean isDirectoryOnly() {
    return directoryOnly;
  }

  public boolean matchesParent(String path) {
    // The parent path is compiled anew on every call, anchored unless the pattern is
    // basename-only.
    return compile(parentPath).matches(path);
  }

  public boolean matchesName(String path) {
    // Basename-only patterns test only the last segment, so "*.o" checks "a.o" from "src/a.o".
    String myPath = basenameOnly ? PathUtils.getBaseName(path) : path;

    return matcher.matches(myPath);
  }

  public boolean matchesPath(String path, boolean isDirectory) {
    // A directory-only pattern never matches a path that is not a directory.
    return !directoryOnly || isDirectory ? matchesName(path) : false;
  }

  /**
   * Returns true if the pattern has a parent path part which is empty or matches directories
   */
  public boolean parentMatches() {
    // Basename-only patterns have no parent part, and an empty parent, as in "/tmp", counts as
    // matching.
    if (isBasenameOnly())
      return false;

    if (parentPath.length() == 0)
      return true;
    return compile(parentPath).isDirectory();
  }

  private PathPattern compile(String pattern) {
    return PathPattern.compile(!basenameOnly ? "/" + pattern : pattern);
  }

}
