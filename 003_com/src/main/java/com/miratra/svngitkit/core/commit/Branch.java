/*
 * Maps an SVN path pattern to a Git ref pattern, parsed from text of the form svnPath:gitRef,
 * where a '*' inside a slash-separated slice stands for that slice's value. The matching methods
 * compare paths slice by slice. The binding methods (bindWildcards, withPath, bindingFor) take
 * wildcard values from a concrete path on one side and substitute them into the other side, giving
 * a concrete binding. validate requires both sides to hold the same number of wildcard slices and
 * the Git side to be a ref. Equality compares both sides.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

/**
 Defines correspondence between SVN path and Git references.
 */
public class Branch {

  public static final RefComparator COMPARATOR = new RefComparator();

  /**
   * SVN side. When parsed from text it has no leading or trailing slash, and it may contain '*'
   * slices.
   */
  private String svnPath;
  /**
   * Git side. After validate it passes RefSpec2.isRef, and an empty value makes toRefSpec throw.
   */
  private String gitRef;

  /**
   * Two bindings overlap when either their SVN paths or their Git refs are the same according to
   * PathUtils.sameRef.
   */
  public static boolean overlaps(Branch a, Branch b) {
    // Either side is enough on its own: equal SVN paths overlap even when the Git refs differ, and
    // vice versa.
    if (PathUtils.segmentsEqual(a.getSvnPath(), b.getSvnPath()))
      return true;
    if (PathUtils.segmentsEqual(a.getGitRef(), b.getGitRef()))
      return true;
    return false;
  }

  @SneakyThrows
  public static Branch parseDecoded(String binding) {
    if (binding == null)
      return null;

    try {
      // With exactly one ':' that colon splits the text, so "trunk:refs/heads/master" gives
      // "trunk" and "refs/heads/master". With several colons the split falls on the last ":refs/",
      // so "a:b:refs/heads/x" gives "a:b" and "refs/heads/x".
      int index = indexOfSingle(binding, ':', "refs/");
      if (index == -1)
        throw new PatternException("Bad format of branch binding " + binding + ": it doesn't contain char ':' or contains it multiple times");
      String svnPath = trimSlashes(binding.substring(0, index));
      String gitRef = binding.substring(index + 1);
      Branch branch = new Branch(svnPath, gitRef);
      // Only this parsing path validates. The string constructor below does not.
      branch.validate();
      return branch;
    } catch (IllegalArgumentException e) {
      // Any IllegalArgumentException raised while splitting or validating reaches the caller as a
      // PatternException.
      throw new PatternException(e);
    }
  }

  /**
   * Splits the text the same way as parseDecoded, but it throws IllegalArgumentException on a bad
   * format and skips validate. Wildcard counts and the refs/ prefix are therefore not checked.
   */
  public Branch(String binding) {
    int index = indexOfSingle(binding, ':', "refs/");
    if (index == -1)
      throw new IllegalArgumentException("Bad format of branch binding " + binding + ": it doesn't contain char ':' or contains it multiple times");
    this.svnPath = trimSlashes(binding.substring(0, index));
    this.gitRef = binding.substring(index + 1);
  }

  /**
   * Stores both sides exactly as given, with no trimming and no validation.
   */
  public Branch(String svnPath, String gitRef) {
    this.svnPath = svnPath;
    this.gitRef = gitRef;
  }

  @Override
  public String toString() {
    return svnPath + ":" + gitRef;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Branch branch = (Branch) o;

    // Both fields must be non-null here, or this throws NullPointerException.
    return svnPath.equals(branch.svnPath) && gitRef.equals(branch.gitRef);
  }

  @Override
  public int hashCode() {
    // Hashing only gitRef stays consistent with equals, because equal bindings share gitRef.
    // Bindings that differ only in SVN path get the same hash.
    return getGitRef().hashCode();
  }

  public String getSvnPath() {
    return svnPath;
  }

  // Other names the callers use for the accessors above.

  public static Branch parse(String binding) {
    return parseDecoded(binding);
  }

  public String getPath() {
    return getSvnPath();
  }

  public String getName() {
    return getSvnPath();
  }

  /**
   * The binding for svnPath with its wildcards bound, or null when svnPath does not match.
   */
  public Branch findRef(String svnPath) {
    return matches(svnPath) ? bindWildcards(svnPath) : null;
  }

  public Branch findBranch(String svnPath) {
    return findRef(svnPath);
  }

  public String findRefName(String svnPath) {
    // There is no matches check here, unlike findRef. toRefPath aligns slices from the end, so a
    // shorter path can still yield a value.
    return toRefPath(svnPath);
  }

  public RefSpec2 getId() {
    return toRefSpec();
  }

  public RefSpec2 getRefName() {
    return toRefSpec();
  }

  public RefSpec2 getRefSpec() {
    return toRefSpec();
  }

  public RefSpec2 getRef() {
    return toRefSpec();
  }

  public RefSpec2 getTargetRef() {
    return toRefSpec();
  }

  public RefSpec2 toRefSpec() {
    // An empty Git side cannot form a RefSpec2, so this throws IllegalStateException instead.
    if (gitRef.length() == 0) {
      throw new IllegalStateException("Cannot get git reference of binding " + toString() + ": it is wildcard");
    }
    return RefSpec2.of(gitRef);
  }

  public boolean hasWildcard() {
    return PathUtils.hasWildcard(svnPath) || PathUtils.hasWildcard(gitRef);
  }

  public void validate() throws PatternException {
    String svnPath = getSvnPath();
    String gitRef = getGitRef();
    // Counting runs before checkPattern, so a slice with two '*' fails here first, with the
    // several-'*' message.
    int count1 = countAsterisks(svnPath);
    int count2 = countAsterisks(gitRef);
    PathUtils.checkPattern(svnPath);
    PathUtils.checkPattern(gitRef);
    if (count1 != count2)
      throw new PatternException("Number of asterisks ('*') on the left and right side of the mapping definition differs, when it should be equal.");
    if (!RefSpec2.isRef(gitRef)) {
      throw new PatternException("Git reference name " + gitRef + " of " + toString() + " mapping has incorrect format (probably it doesn't start with \"refs/\")");
    }
  }

  public Branch withPath(String svnPath) {
    // Fills the Git side's '*' from the given concrete SVN path without any match check. withRef
    // is the checked form.
    return withSvnPathInternal(svnPath);
  }

  public Branch bindingFor(RefSpec2 ref) {
    // Works in the reverse direction: the ref's name becomes the Git side, and the SVN pattern's
    // '*' are filled from it. It does not check that the name matches.
    return withGitPathInternal(ref.getName());
  }

  public boolean matches(String svnPath) {
    return matchPaths(this.svnPath, svnPath);
  }

  /**
   @param pattern '*' is treated as wildcard
   */
  public static boolean matchPaths(String pattern, String name) {
    String[] patternSlices = pattern.length() == 0 ? new String[0] : pattern.split("/");
    String[] nameSlices = name.length() == 0 ? new String[0] : name.split("/");
    if (nameSlices.length != patternSlices.length) {
      return false;
    } else {
      for (int i = 0; i < nameSlices.length; i++) {
        String p = patternSlices[i];
        String n = nameSlices[i];
        if (!PathUtils.matchesPattern(p, n)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   @param pattern '*' is treated as wildcard
   */
  public static boolean matchPathsIgnoreCase(String pattern, String name) {
    // Follows the same slice-by-slice rule as matchPaths, except that each slice is compared with
    // PathUtils.globMatches.
    String[] patternSlices = pattern.length() == 0 ? new String[0] : pattern.split("/");
    String[] nameSlices = name.length() == 0 ? new String[0] : name.split("/");
    if (nameSlices.length != patternSlices.length) {
      return false;
    } else {
      for (int i = 0; i < nameSlices.length; i++) {
        String p = patternSlices[i];
        String n = nameSlices[i];
        if (!PathUtils.globMatches(p, n)) {
          return false;
        }
      }
      return true;
    }
  }

  public boolean matchesGitRef(RefSpec2 ref) {
    return gitRefMatches(ref.getName());
  }

  /**
   @return binding for the given SVN path, or <code>null</code> if it doesn't match
   */
  public Branch withRef(String svnPath) {
    // Unlike withPath, this checks the path with matches first, so a path that does not match
    // gives null instead of a binding.
    if (matches(svnPath))
      return withSvnPathInternal(svnPath);
    return null;
  }

  public Branch withRefName(RefSpec2 ref) {
    // Goes through withGitPath, which checks gitRefMatches before rebinding. bindingFor skips that
    // check.
    return withGitPath(ref.getName());
  }

  /**
   @return this or a binding for the matched path prefix; <code>null</code> if the path doesn't match
   */
  public Branch resolveSvnPath(String svnPath) {
    // Drops one leading slash, so absolute and relative SVN paths resolve the same way.
    if (svnPath.length() > 0 && svnPath.charAt(0) == '/') {
      svnPath = svnPath.substring(1);
    }
    String myPath = getSvnPath();
    int myLength = hasWildcard() ? myPath.length() - 2 : myPath.length();
    // An empty prefix, as from a "" pattern, accepts any path and binds the empty path.
    if (myLength == 0) {
      return withPath("");
    }
    if (svnPath.length() < myPath.length())
      return null;
    // The prefix must end on a slice boundary. For pattern "trunk", "trunkx" is rejected and
    // "trunk/x" is accepted.
    if (svnPath.length() > myLength && svnPath.charAt(myLength) != '/')
      return null;
    if (svnPath.regionMatches(0, myPath, 0, myLength)) {
      if (hasWildcard()) {
        // Skip by next slash
        int index = svnPath.indexOf('/', myLength + 1);
        String targetSvnPath = (index == -1) ? svnPath : svnPath.substring(0, index);
        return withPath(targetSvnPath);
      }
      // Without a wildcard the binding already names the whole branch, so it is returned unchanged
      // for any path beneath it.
      return this;
    } else {
      return null;
    }
  }

  public String relativePath(String fullSvnPath) {
    // The caller must pass a path that starts with this binding's SVN path. Only the leading-slash
    // rule is checked.
    Log.check(!fullSvnPath.startsWith("/"), "SVN path " + fullSvnPath + " starts with '/'");
    // For binding "trunk", "trunk/src/a.c" leaves "/src/a.c", which is returned as "src/a.c".
    // "trunk" itself gives "".
    String rest = fullSvnPath.substring(getSvnPath().length());
    if (rest.length() > 0 && rest.charAt(0) == '/')
      return rest.substring(1);
    else
      return rest;
  }

  public Branch expand(String wildcard) {
    if (!hasWildcard())
      return identity();
    String gitRef = getGitRef();
    String svnPath = getSvnPath();
    return new Branch(replaceFirstStar(svnPath, '*', wildcard), replaceFirstStar(gitRef, '*', wildcard));
  }


  /**
   Produce new binding by substituting the matched wildcard values into both sides.
   Match is performed by last path slices.

   @return non-wildcard mapping; <code>null</code> if this mapping can't be applied to given svn path.
   */
  public Branch bindWildcards(String svnPath) {
    List matchedSlices = matchWildcards(svnPath);
    if (matchedSlices == null)
      return null;
    return new Branch(
        substitute(matchedSlices, this.svnPath),
        substitute(matchedSlices, gitRef)
    );
  }

  /**
   @return wildcard values in svnPath, joined with '/' into one string, ends without '/'
   */
  public String toRefPath(String svnPath) {
    List matchedSlices = matchWildcards(svnPath);
    if (matchedSlices == null)
      return null;
    // Values are joined in path order with '/'. A match that has no wildcard slices yields "".
    return joinSegments(matchedSlices);
  }

  /**
   * Joins in reverse list order, since matchWildcards collects from the end backwards. An empty list gives "".
   */
  private static String joinSegments(List slices) {
    if (slices.size() == 0)
      return "";
    StringBuilder refPath = new StringBuilder();
    // Each value is followed by '/', and the final slash is removed afterwards.
    for (int i = slices.size() - 1; i >= 0; i--) {
      String wildcard = (String) slices.get(i);
      refPath.append(wildcard);
      refPath.append('/');
    }
    return removeTrailingSlash(refPath).toString();
  }

  private static StringBuilder removeTrailingSlash(StringBuilder buffer) {
    int size = buffer.length();
    int last = size - 1;
    // Reached only after at least one value was appended, so the last character is the separator.
    Log.check(buffer.charAt(last) == '/');
    buffer.deleteCharAt(last);
    return buffer;
  }

  public Branch withGitRefName(String refName) {
    // The given name goes first to PathUtils.join and the current Git side second. The SVN side is
    // kept.
    String refPattern = PathUtils.join(refName, this.gitRef);
    return new Branch(svnPath, refPattern);
  }

  public boolean sameGitRef(Branch that) {
    return PathUtils.segmentsEqual(getGitRef(), that.getGitRef());
  }

  public Branch withSvnPath(String newSvnPath) {
    return new Branch(newSvnPath, this.gitRef);
  }

  /**
   @return count of slices with '*' in the SVN path
   */
  public int getDepth() {
    try {
      // A PatternException here means a slice with several '*'. It is rethrown as
      // IllegalStateException because getDepth declares no checked exception.
      return countAsterisks(getSvnPath());
    } catch (PatternException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   @return null, if binding is not applicable to svnPath
   */
  private List matchWildcards(String svnPath) {
    // "".split("/") yields one empty slice, which is why the empty path is handled separately
    // below.
    String[] patternSlices = this.svnPath.split("/");
    String[] realSlices = svnPath.split("/");
    List result = new ArrayList();
    // An empty path binds only an empty pattern, with no values. Any other pattern gives null.
    if (svnPath.length() == 0) {
      return this.svnPath.length() == 0 ? result : null;
    } else if (realSlices.length > patternSlices.length) {
      return null;
    } else {
      // i counts back from the last slice, so a path with fewer slices is aligned to the tail of
      // the pattern.
      for (int i = 1; i <= patternSlices.length; i++) {
        String patternSlice = patternSlices[patternSlices.length - i];
        if (i <= realSlices.length) {
          String realSlice = realSlices[realSlices.length - i];
          if (!PathUtils.hasWildcard(patternSlice)) {
            // Literal slices must be equal exactly, case included.
            if (!realSlice.equals(patternSlice)) {
              return null;
            }
          } else {
            String wildcard;
            if (patternSlice.indexOf('*') < 0) {
              throw new IllegalStateException(this.svnPath + " is wildcard without any *");
            } else {
              wildcard = PathUtils.matchSingleWildcard(patternSlice, realSlice);
              if (wildcard == null)
                return null;
            }
            result.add(wildcard);
          }
        } else {
          if ("*".equals(patternSlice)) {
            return null;
          }
        }
      }
      return result;
    }
  }

  private boolean gitRefMatches(String name) {
    // Applies the same slice-by-slice rule as matchPaths to the Git side. There is no empty-string
    // case here, so "" splits into one empty slice.
    String[] patternSlices = gitRef.split("/");
    String[] nameSlices = name.split("/");
    if (nameSlices.length != patternSlices.length) {
      return false;
    } else {
      for (int i = 0; i < nameSlices.length; i++) {
        String p = patternSlices[i];
        String n = nameSlices[i];
        if (!PathUtils.matchesPattern(p, n))
          return false;
      }
      return true;
    }
  }

  /**
   @return binding with replaced git ref, or <code>null</code>, if not applicable
   */
  private Branch withGitPath(String name) {
    if (gitRefMatches(name)) {
      return rebindGit(name);
    } else {
      return null;
    }
  }

  private Branch withGitPathInternal(String name) {
    return rebindGit(name);
  }

  private String getGitRef() {
    return gitRef;
  }

  private Branch identity() {
    return this;
  }

  /**
   * Counts slices that hold one '*'. A slice with two or more, such as "a*b*", throws
   * PatternException.
   */
  protected static int countAsterisks(String path) throws PatternException {
    String[] slices = path.split("/");
    int count = 0;
    for (String slice : slices) {
      int asterisks = 0;
      for (int i = 0; i < slice.length(); i++) {
        if (slice.charAt(i) == '*')
          asterisks++;
      }
      if (asterisks > 1) {
        throw new PatternException("The slice of " + path + " (" + slice + ") contains several '*', this is not allowed");
      } else if (asterisks == 1) {
        count++;
      }
    }
    return count;
  }

  private Branch withSvnPathInternal(String svnPath) {
    // A null side is treated as empty, so the walk below does not fail on it.
    String svnPattern = this.svnPath;
    String gitRef = this.gitRef;

    if (svnPattern == null)
      svnPattern = "";
    if (gitRef == null)
      gitRef = "";

    Iterable slices1 = PathUtils.segments(svnPath);
    Iterable slices2 = PathUtils.segments(svnPattern);
    Iterator it1 = slices1.iterator();
    Iterator it2 = slices2.iterator();
    // Walks both paths slice by slice until the shorter one ends. Each wildcard slice's value
    // replaces the next remaining '*' in the Git side, so values reach the '*'s left to right.
    while (it1.hasNext() && it2.hasNext()) {
      String realSlice = (String) it1.next();
      String patternSlice = (String) it2.next();
      if (PathUtils.hasWildcard(patternSlice)) {
        String wildcard = PathUtils.matchSingleWildcard(patternSlice, realSlice);
        // The value is handed to Log.check before use, because a null from matchSingleWildcard
        // means the slice did not match.
        Log.check(wildcard);
        gitRef = replaceFirstStar(gitRef, '*', wildcard);
      }
    }

    // An empty value can leave a malformed ref such as "refs/heads/" or "refs//x". Such a result
    // gives null instead of a binding.
    if (hasDoubleSlashOrEdge(gitRef))
      return null;

    return new Branch(svnPath, gitRef);
  }

  /**
   * Mirrors withSvnPathInternal: the wildcard values come from the concrete Git ref and are
   * written into the SVN pattern.
   */
  private Branch rebindGit(String gitRef) {
    String svnPattern = this.svnPath;
    String gitPattern = this.gitRef;

    if (svnPattern == null)
      svnPattern = "";
    if (gitPattern == null)
      gitPattern = "";

    Iterable slices1 = PathUtils.segments(gitRef);
    Iterable slices2 = PathUtils.segments(gitPattern);
    Iterator it1 = slices1.iterator();
    Iterator it2 = slices2.iterator();
    while (it1.hasNext() && it2.hasNext()) {
      String realSlice = (String) it1.next();
      String patternSlice = (String) it2.next();
      if (PathUtils.hasWildcard(patternSlice)) {
        String wildcard = PathUtils.matchSingleWildcard(patternSlice, realSlice);
        Log.check(wildcard);
        svnPattern = replaceFirstStar(svnPattern, '*', wildcard);
      }
    }

    // Rejects malformed results the same way as withSvnPathInternal, here on the SVN side.
    if (hasDoubleSlashOrEdge(svnPattern))
      return null;

    return new Branch(svnPattern, gitRef);
  }

  private static boolean hasDoubleSlashOrEdge(String str) {
    // A '/' at either end or right after another '/' returns true. "/a", "a/" and "a//b" are
    // rejected, while "a/b" and "" pass.
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == '/') {
        if (    (i - 1) >= 0
                && str.charAt(i - 1) == '/'
        ) {
          return true;
        }
        if ((i != 0) && (i != str.length() - 1)) {
          // Continue search
        } else {
          return true;
        }
      }
    }
    return false;
  }

  private static String trimSlashes(String path) {
    if (path.startsWith("/")) {
      path = path.substring("/".length());
    }
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - "/".length());
    }
    return path;
  }

  private static String substitute(List matchedSlices, String svnPath) {
    // An empty side stays empty whatever values were matched.
    if (svnPath.length() == 0)
      return "";

    String[] patternSlices = svnPath.split("/");
    int count = matchedSlices.size();
    if (count == 0) {
      // No wildcard values matched
      return svnPath;
    }

    // maxIndex counts the wildcard slices seen so far. The k-th slice takes matchedSlices[count -
    // k] because the list was built from the last slice backwards.
    int maxIndex = 1;
    for (int j = 0; j < patternSlices.length; j++) {
      if (PathUtils.hasWildcard(patternSlices[j])) {
        patternSlices[j] = replaceFirstStar(patternSlices[j], '*', (String) matchedSlices.get(count - maxIndex));
        maxIndex++;
      }
    }

    // Rejoins the slices. Trailing empty slices dropped by split are not restored.
    StringBuilder newValue = new StringBuilder(patternSlices[0]);
    for (int j = 1; j < patternSlices.length; j++) {
      newValue.append('/');
      newValue.append(patternSlices[j]);
    }
    return newValue.toString();
  }

  /**
   * Replaces only the first occurrence and copies the rest unchanged. A source without the
   * character comes back as is.
   */
  private static String replaceFirstStar(String source, char star, String newValue) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < source.length(); i++) {
      char c = source.charAt(i);
      if (c == star) {
        b.append(newValue);
        if (i + 1 < source.length())
          b.append(source.substring(i + 1));
        return b.toString();
      }
      b.append(c);
    }
    return b.toString();
  }

  /**
   * Returns the position of the only occurrence. With none or several it falls back to the last
   * occurrence of symbol + suffix, a string such as ":refs/", or -1 if that is absent too.
   */
  private static int indexOfSingle(String source, char symbol, String suffix) {
    int i1 = -1;
    for (int i = 0; i < source.length(); i++) {
      if (source.charAt(i) != symbol)
        continue;
      if (i1 != -1) {
        // Multiple occurrences found, fall back to the suffix search
        i1 = -1;
        break;
      }
      i1 = i;
    }
    if (i1 >= 0)
      return i1;
    return source.lastIndexOf(symbol + suffix);
  }
}
