/*
 * Maps an SVN path pattern to a Git ref pattern and carries concrete names from one side to the
 * other. A binding is read from "svnPattern:gitRef" text in one of two ways. parse splits it at
 * indexOfSeparator, trims the SVN side and runs validate. The string constructor does the same
 * split but skips validation. Matching methods test a path or ref against one side, component by
 * component. Rebinding methods then copy the text each wildcard captured into the asterisks of the
 * other side, giving a concrete binding, or null when the result has bad slashes. Both fields are
 * set only in constructors, and every derivation returns either a new object or this.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mapping from SVN layout ref (patterntree) to Git branch.
 */
public class BranchBinding {
  public static final NullHolder EMPTY = new NullHolder();

  // e.g. "trunk/branches/*"
  private String svnPattern;
  private String gitRef;

  /**
   * Two bindings overlap when either side coincides under PathUtils.segmentsEqual, so a shared SVN
   * pattern alone or a shared Git ref alone is enough.
   */
  public static boolean overlaps(@NotNull BranchBinding b1, @NotNull BranchBinding b2) {
    if (PathUtils.segmentsEqual(b1.getSvnPattern(), b2.getSvnPattern())) {
      return true;
    }
    if (PathUtils.segmentsEqual(b1.getGitRef(), b2.getGitRef())) {
      return true;
    }
    return false;
  }

  @Nullable
  @SneakyThrows
  public static BranchBinding parse(@Nullable String s) {
    if (s == null) {
      return null;
    }
    try {
      int i = indexOfSeparator(s, ':', "refs/");
      if (i == -1) {
        throw new PatternException("Bad format of branch binding " + s + ": it doesn't contain char ':' or contains it multiple times");
      }
      // Trim leading or trailing slashes
      String l = trimSlashes(s.substring(0, i));
      String r = s.substring(i + 1);
      final BranchBinding rv = new BranchBinding(l, r);
      rv.validate();
      return rv;
    } catch (IllegalArgumentException e) {
      throw new PatternException(e);
    }
  }

  /**
   * <p>Constructor that takes string in format "svnPattern:gitRef".</p>
   *
   * @param s string in format "svnPattern:gitRef", e.g. "trunk/branches/*:refs/remotes/svn/*"
   */
  public BranchBinding(@NotNull String s) {
    // Unlike parse, this does no validation, and a bad separator raises IllegalArgumentException
    // directly.
    final int i = indexOfSeparator(s, ':', "refs/");
    if (i == -1) {
      throw new IllegalArgumentException("Bad format of branch binding " + s
          + ": it doesn't contain char ':' or contains it multiple times");
    }

    svnPattern = trimSlashes(s.substring(0, i));
    gitRef = s.substring(i + 1);
  }

  /**
   * <p>Creates a binding from an SVN path pattern and a Git ref pattern.</p>
   *
   * @param svnPattern  pattern of matched SVN path, e.g. "trunk/branches/*"
   * @param gitRef      Git ref pattern, e.g. "refs/remotes/svn/*"
   */
  public BranchBinding(@NotNull String svnPattern, @NotNull String gitRef) {
    // Both parts are stored as given, without trimming or validation.
    this.svnPattern = svnPattern;
    this.gitRef = gitRef;
  }

  /**
   * Produces the same "svnPattern:gitRef" form that the string constructor reads.
   */
  @Override
  public String toString() {
    return svnPattern + ":" + gitRef;
  }

  /**
   * Compares both parts as exact strings, not through segmentsEqual as overlaps does.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BranchBinding binding = (BranchBinding)o;

    if (!svnPattern.equals(binding.svnPattern)) return false;
    if (!gitRef.equals(binding.gitRef)) return false;

    return true;
  }

  /**
   * Hashing on gitRef alone stays consistent with equals, since equal bindings share gitRef;
   * bindings that differ only in svnPattern simply share a bucket.
   */
  @Override
  public int hashCode() {
    return getGitRef().hashCode();
  }

  @NotNull
  public String getSvnPattern() {
    return svnPattern;
  }

  @NotNull
  public Ref2 getGitReference() {
    final String gitRef = getGitRef();
    // An empty Git side cannot name a reference, so it is rejected before Ref2.fromName is called.
    if (gitRef.length() == 0) {
      throw new IllegalStateException("Cannot get git reference of binding " + toString() + ": it is wildcard");
    }
    return Ref2.fromName(gitRef);
  }

  public boolean isWildcard() {
    // if either of parts contain '*' char, then the binding is considered wildcard.
    return PathUtils.hasWildcard(svnPattern) || PathUtils.hasWildcard(getGitRef());
  }

  /**
   * Throws exception if the binding is incorrect, e.g. has mismatch between number of asterisks on the left and right side
   */
  public void validate() throws PatternException {
    final String svnPatternStr = getSvnPattern();
    final String gitRef = getGitRef();
    int leftAsteriskCount = countAsterisks(svnPatternStr);
    int rightAsteriskCount = countAsterisks(gitRef);

    PathUtils.checkPattern(svnPatternStr);
    PathUtils.checkPattern(gitRef);

    if (leftAsteriskCount != rightAsteriskCount) {
      throw new PatternException("Number of asterisks ('*') on the left and right side of the mapping definition differs, when it should be equal.");
    }
    if (!Ref2.isFullRef(gitRef)) {
      throw new PatternException("Git reference name " + gitRef + " of " + toString() + " mapping has incorrect format (probably it doesn't start with \"refs/\")");
    }
  }

  /**
   * <p>Binds the given SVN path: asterisks in the Git ref are replaced by the matching parts of the path.
   * Returns null if the resulting Git ref is not a valid path.</p>
   * <p>E.g. if binding is "foo/*:baz/*" and path is "foo/other", returned binding will be "foo/other:baz/other".</p>
   */
  @Nullable
  public BranchBinding withSvnPath(@NotNull String svnPath) {
    return rebindSvnPath(svnPath);
  }

  /**
   * Binds the ref without first checking it against the Git pattern; rebindIfGitRefMatches is the
   * variant that checks.
   */
  @Nullable
  public BranchBinding withGitReference(@NotNull Ref2 ref) {
    return withGitRef(ref.getName());
  }

  public boolean matchesSvnPath(@NotNull String path) {
    return matchesPath(svnPattern, path);
  }

  public static boolean matchesPath(@NotNull String patternTreePath, @NotNull String svnPath) {
    // accept xxx/*/yyy with actual = xxx/123/yyy
    final String[] components = patternTreePath.length() == 0 ? new String[0] : patternTreePath.split("/");
    final String[] actual = svnPath.length() == 0 ? new String[0] : svnPath.split("/"); // e.g. splits xxx/yyy -> {xxx, yyy}

    if (actual.length != components.length) {
      return false;
    }

    for (int i = 0; i < actual.length; i++) {
      if (!PathUtils.matchesPattern(components[i], actual[i])) {
        return false;
      }
    }

    return true;
  }

  /**
   * Walks components the same way as matchesPath, but lowercases both sides with the default
   * locale and compares them with PathUtils.globMatches.
   */
  public static boolean matchesPathIgnoreCase(@NotNull String patternTreePath, @NotNull String svnPath) {
    // accept xxx/*/yyy with actual = xxx/123/yyy
    final String[] patternComponents = patternTreePath.length() == 0 ? new String[0] : patternTreePath.split("/");
    final String[] pathComponents = svnPath.length() == 0 ? new String[0] : svnPath.split("/"); // e.g. splits xxx/yyy -> {xxx, yyy}

    if (pathComponents.length != patternComponents.length) {
      return false;
    }

    for (int i = 0; i < pathComponents.length; i++) {
      if (!PathUtils.globMatches(patternComponents[i].toLowerCase(), pathComponents[i].toLowerCase())) {
        return false;
      }
    }

    return true;
  }

  public boolean matchesGitReference(@NotNull Ref2 ref) {
    return matchesGitRefString(ref.getName());
  }

  /**
   * Creates a new binding, replacing all asterisks.
   * E.g. if this object is "trunk/*:refs/remotes/svn/*" and path is "trunk/alpha", returned object will be "trunk/alpha:refs/remotes/svn/alpha"
   */
  @Nullable
  public BranchBinding rebindIfMatches(@NotNull String path) {
    // Null both when the path does not match and when rebinding produces a Git side with bad
    // slashes.
    if (matchesSvnPath(path)) {
      return rebindSvnPath(path);
    }

    return null;
  }

  /**
   * Null when the ref's components do not match the Git pattern, or when the derived SVN side has
   * bad slashes.
   */
  @Nullable
  public BranchBinding rebindIfGitRefMatches(@NotNull Ref2 ref) {
    return rebindGitRefIfMatches(ref.getName());
  }

  @Nullable
  public BranchBinding matchPath(@NotNull String path) {
    // Strip a leading '/'.
    if (path.length() > 0 && path.charAt(0) == '/') {
      path = path.substring(1);
    }

    final String svnPattern = getSvnPattern();

    // Determine the length of the prefix that is significant for matching.
    final int significantSvnPatternLength;
    if (isWildcard()) {
      significantSvnPatternLength = svnPattern.length() - 2; // Strip trailing "/*".
    } else {
      significantSvnPatternLength = svnPattern.length();
    }

    // An empty significant prefix accepts every path, and the binding is rebound to the empty
    // path.
    if (significantSvnPatternLength == 0) {
      return withSvnPath("");
    }

    if (path.length() < svnPattern.length()) {
      return null;
    }

    // The matched prefix must end on a component boundary.
    if (path.length() > significantSvnPatternLength && path.charAt(significantSvnPatternLength) != '/') {
      return null;
    }

    if (!path.regionMatches(0, svnPattern, 0, significantSvnPatternLength)) {
      return null;
    }

    if (isWildcard()) {
      final int nextIndex = path.indexOf('/', significantSvnPatternLength + 1);
      return withSvnPath(nextIndex == -1 ? path : path.substring(0, nextIndex));
    }

    return this;
  }

  /**
   * Strips the SVN pattern by length only, without comparing characters, so callers must pass a
   * path that starts with the pattern; a shorter path throws StringIndexOutOfBoundsException.
   * Example: pattern "trunk" with "trunk/src/Main.java" gives "src/Main.java", and "trunk" itself
   * gives "".
   */
  @NotNull
  public String relativePath(@NotNull String curSvnPath) {
    Log.assertTrue(!curSvnPath.startsWith("/"), "SVN path " + curSvnPath + " starts with '/'");
    String svnPath = curSvnPath.substring(getSvnPattern().length());
    if (svnPath.length() > 0 && svnPath.charAt(0) == '/') { // trim leading '/'
      svnPath = svnPath.substring(1);
    }
    return svnPath;
  }

  @NotNull
  public BranchBinding expandWildcards(@NotNull String branchName) {
    if (!isWildcard()) {
      return asBinding();
    }

    final String rightSide = getGitRef();
    final String leftSide = getSvnPattern();

    return new BranchBinding(replaceFirstAsterisk(leftSide, '*', branchName), replaceFirstAsterisk(rightSide, '*', branchName));
  }

  /**
   * Null when the path does not fit the SVN pattern; otherwise the captured groups fill both sides
   * through substituteWildcards.
   */
  @Nullable
  public BranchBinding applyWildcardMatch(@NotNull String inputPath) {
    final List<String> groups = matchWildcards(inputPath);
    if (groups == null) {
      return null;
    }

    return new BranchBinding(substituteWildcards(groups, svnPattern), substituteWildcards(groups, gitRef));
  }

  @Nullable
  public String translateSvnPath(@NotNull String inputPath) {
    final List<String> groups = matchWildcards(inputPath);
    if (groups == null) {
      return null;
    }
    // Captured groups come last-first and are joined in path order, e.g. ["b", "a"] gives "a/b";
    // no groups give "".
    return joinPath(groups);
  }

  @NotNull
  private static String joinPath(@NotNull List<String> groups) {
    if (groups.size() == 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = groups.size() - 1; i >= 0; i--) {
      sb.append(groups.get(i)).append('/');
    }
    removeTrailingSlash(sb);
    return sb.toString();
  }

  /**
   * Expects a non-empty builder ending in '/', which joinPath guarantees by appending '/' after
   * every group.
   */
  @NotNull
  private static StringBuilder removeTrailingSlash(@NotNull StringBuilder sb) {
    Log.assertTrue(sb.charAt(sb.length() - 1) == '/');
    sb.deleteCharAt(sb.length() - 1);
    return sb;
  }

  /**
   * Keeps the SVN pattern and joins the given ref in front of this binding's Git ref with
   * PathUtils.join; nothing is validated.
   */
  @NotNull
  public BranchBinding withDerivedGitRef(@NotNull String gitRef) {
    return new BranchBinding(svnPattern, PathUtils.join(gitRef, this.gitRef));
  }

  /**
   * Compares only the Git sides, using PathUtils.segmentsEqual.
   */
  public boolean overlapsGitReference(@NotNull BranchBinding other) {
    return PathUtils.segmentsEqual(getGitRef(), other.getGitRef());
  }

  /**
   * The new pattern is used as given, with no slash trimming or validation.
   */
  @NotNull
  public BranchBinding replaceSvnPath(String newSvnPattern) {
    return new BranchBinding(newSvnPattern, gitRef);
  }

  /**
   * Counts '*' characters rather than wildcard components, so "a*b*" counts 2.
   */
  public int countSvnWildcards() {
    return countAsterisks(getSvnPattern());
  }

  @Nullable
  private List<String> matchWildcards(@NotNull String path) {
    final String[] svnComponents = svnPattern.split("/");
    final String[] pathComponents = path.split("/");

    final List<String> wildcards = new ArrayList<String>();
    // Checked on the raw strings because "".split("/") still yields one empty element.
    if (path.length() == 0) {
      return svnPattern.length() == 0 ? wildcards : null;
    }

    // A path with more components than the pattern can never fit.
    if (pathComponents.length > svnComponents.length) {
      return null;
    }

    for (int i = 1; i <= svnComponents.length; i++) {
      final String svnComponent = svnComponents[svnComponents.length - i];
      if (i <= pathComponents.length) {
        final String pathComponent = pathComponents[pathComponents.length - i];
        if (!PathUtils.hasWildcard(svnComponent)) {
          if (!pathComponent.equals(svnComponent)) {
            return null;
          }
        } else {
          // A component that hasWildcard flags must contain '*'; otherwise IllegalStateException
          // is thrown.
          if (svnComponent.indexOf('*') < 0) {
            throw new IllegalStateException(svnPattern + " is wildcard without any *");
          }
          final String wildcard = PathUtils.matchSingleWildcard(svnComponent, pathComponent);
          if (wildcard == null) {
            return null;
          }
          wildcards.add(wildcard);
        }
      } else {
        // Unmatched leading components may be skipped, but a bare "*" must be filled.
        if ("*".equals(svnComponent)) {
          return null;
        }
      }
    }

    return wildcards;
  }

  /**
   * Uses the same component rule as matchesPath, against the Git side. There is no empty-string
   * case here, so an empty ref splits into one empty component.
   */
  private boolean matchesGitRefString(@NotNull String gitRefStr) {
    final String[] components = gitRef.split("/");
    final String[] actual = gitRefStr.split("/"); // e.g. splits xxx/yyy -> {xxx, yyy}

    if (actual.length != components.length) {
      return false;
    }

    for (int i = 0; i < actual.length; i++) {
      if (!PathUtils.matchesPattern(components[i], actual[i])) {
        return false;
      }
    }

    return true;
  }

  // Private implementation.

  @Nullable
  private BranchBinding rebindGitRefIfMatches(@NotNull String ref) {
    if (matchesGitRefString(ref)) {
      return rebindGitRef(ref);
    }

    return null;
  }

  @Nullable
  private BranchBinding withGitRef(@NotNull String ref) {
    return rebindGitRef(ref);
  }

  @NotNull
  private String getGitRef() {
    return gitRef;
  }

  private BranchBinding asBinding() {
    return this;
  }

  protected static int countAsterisks(@NotNull String s) {
    int rv = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '*') {
        ++rv;
      }
    }
    return rv;
  }

  @Nullable
  private BranchBinding rebindSvnPath(@NotNull String inputPath) {
    String leftSide = svnPattern;
    String rightSide = this.gitRef;
    if (leftSide == null) leftSide = "";
    if (rightSide == null) rightSide = "";

    String text = inputPath;
    Iterable<String> textSegments = PathUtils.segments(text);
    Iterable<String> leftSegments = PathUtils.segments(leftSide);
    Iterator<String> textIterator = textSegments.iterator();
    Iterator<String> leftIterator = leftSegments.iterator();
    while (textIterator.hasNext() && leftIterator.hasNext()) {
      final String nextSegment = textIterator.next();
      String leftSegment = leftIterator.next();
      if (!PathUtils.hasWildcard(leftSegment)) {
        continue;
      }

      String[] groups = PathUtils.matchGroups(leftSegment, nextSegment);
      Log.assertNotNull(groups);
      for (String group : groups) {
        rightSide = replaceFirstAsterisk(rightSide, '*', group);
      }
    }

    // Verify no invalid slash conditions appear in rightSide
    if (hasInvalidSlashes(rightSide)) {
      return null;
    }
    return new BranchBinding(text, rightSide);
  }

  /**
   * Mirrors rebindSvnPath with the sides swapped. Ref segments matched against the Git pattern
   * fill the SVN pattern's asterisks, and the ref becomes the new Git side. Null is returned when
   * the filled SVN side has bad slashes.
   */
  @Nullable
  private BranchBinding rebindGitRef(@NotNull String ref) {
    String leftSide = svnPattern;
    String rightSide = this.gitRef;
    if (leftSide == null) leftSide = "";
    if (rightSide == null) rightSide = "";

    String text = ref;
    Iterable<String> textSegments = PathUtils.segments(text);
    Iterable<String> rightSegments = PathUtils.segments(rightSide);
    Iterator<String> textIterator = textSegments.iterator();
    Iterator<String> rightIterator = rightSegments.iterator();
    while (textIterator.hasNext() && rightIterator.hasNext()) {
      final String nextSegment = textIterator.next();
      String rightSegment = rightIterator.next();
      if (!PathUtils.hasWildcard(rightSegment)) {
        continue;
      }

      String[] groups = PathUtils.matchGroups(rightSegment, nextSegment);
      Log.assertNotNull(groups);
      for (String group : groups) {
        leftSide = replaceFirstAsterisk(leftSide, '*', group);
      }
    }

    // Verify no invalid slash conditions appear in leftSide
    if (hasInvalidSlashes(leftSide)) {
      return null;
    }
    return new BranchBinding(leftSide, text);
  }

  /**
   * True for a doubled slash or a slash at either end, e.g. "a//b", "/a" or "a/"; an empty string
   * passes.
   */
  private static boolean hasInvalidSlashes(@NotNull String text) {
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '/') {
        if (i - 1 >= 0 && text.charAt(i - 1) == '/') {
          return true;
        }
        if (i == 0 || i == text.length() - 1) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Removes at most one slash from each end, so "//a//" becomes "/a/".
   */
  @NotNull
  private static String trimSlashes(@NotNull String s) {
    String str = s;
    if (str.startsWith("/")) {
      str = str.substring("/".length());
    }
    if (str.endsWith("/")) {
      str = str.substring(0, str.length() - "/".length());
    }
    return str;
  }

  @NotNull
  private static String substituteWildcards(@NotNull List<String> s, @NotNull String path) {
    if (path.length() == 0) {
      return "";
    }
    final String[] components = path.split("/");
    final int n = s.size();
    if (n == 0) {
      return path;
    }

    int j = 1;
    for (int i = 0; i < components.length; i++) {
      if (PathUtils.hasWildcard(components[i])) {
        components[i] = replaceFirstAsterisk(components[i], '*', s.get(n - j));
        ++j;
      }
    }

    StringBuilder sb = new StringBuilder(components[0]);
    for (int i = 1; i < components.length; i++) {
      sb.append('/').append(components[i]);
    }
    return sb.toString();
  }

  private static String replaceFirstAsterisk(String str, char asterisk, String b) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (ch == asterisk) {
        sb.append(b);
        if (i + 1 < str.length()) {
          sb.append(str.substring(i + 1));
        }
        break;
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * chr + forbiddenAnywhere is char-plus-String concatenation, so the fallback looks for ":refs/".
   * Example: "trunk:refs/heads/main" has one colon, at 5. "a:b:refs/heads/x" has two, so the
   * fallback picks index 3 and the left side is "a:b". With no colon, both steps give -1.
   */
  private static int indexOfSeparator(@NotNull String pattern, char chr, @NotNull String forbiddenAnywhere) {
    // e.g. "trunk/branches/*:refs/remotes/svn/*"
    // If the requested character occurs exactly once, it is the separator.
    int i = -1;
    for (int j = 0; j < pattern.length(); j++) {
      if (pattern.charAt(j) != chr) {
        continue;
      }
      if (i == -1) {
        i = j;
      } else {
        i = -1;
        break;
      }
    }
    if (i >= 0) {
      return i;
    }

    // Otherwise, take the last occurrence of the requested character that is
    // followed by the given prefix, or -1 if there is none.
    return pattern.lastIndexOf(chr + forbiddenAnywhere);
  }

  // The binding's parts under the other names their callers use.

  public String getPath() {
    return getSvnPattern();
  }

  /**
   * getRef, getRefName and getGitLocation all throw IllegalStateException for an empty Git side,
   * as getGitReference does.
   */
  public Ref2 getRef() {
    return getGitReference();
  }

  public Ref2 getRefName() {
    return getGitReference();
  }

  @NotNull
  public String getRelativePath(@NotNull String curSvnPath) {
    return relativePath(curSvnPath);
  }

  @Nullable
  public String getMappedPath(@NotNull String inputPath) {
    return translateSvnPath(inputPath);
  }

  public String getSvnPath() {
    return getSvnPattern();
  }

  public Ref2 getGitLocation() {
    return getGitReference();
  }
}
