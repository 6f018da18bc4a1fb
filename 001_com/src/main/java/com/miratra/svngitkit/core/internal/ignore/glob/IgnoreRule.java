package com.miratra.svngitkit.core.internal.ignore.glob;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One line of an ignore file: a list of component patterns, where a null entry stands for "**",
 * plus negation, directory-only and basename-only flags.
 */
public class IgnoreRule {

    private static final String DOUBLE_STAR = "**";

    private final List<GlobPattern> patterns;
    private final boolean negated;
    private final boolean directoryOnly;
    private final boolean basenameOnly;
    private final String text;

    public static IgnoreRule parse(String glob, boolean negated, boolean directoryOnly, boolean global) throws PatternException {
        // Escape the leading ! character (see GIT-ignore documentation).
        if (glob.startsWith("!")) {
            // The escape keeps parseText from reading the '!' as negation; negation comes from the
            // parameter instead.
            glob = "\\" + glob;
        }

        final IgnoreRule ruleWithoutOverrideParameters = parseText(glob);
        final List<GlobPattern> patterns = Log.assertNotNull(ruleWithoutOverrideParameters).patterns;

        // Combination between global flag and directoryOnly flag is illegal:
        global = global && !directoryOnly;

        // The glob kept as text is the escaped form, so "!x" is stored as "\!x".
        return new IgnoreRule(glob, patterns, negated, directoryOnly, global);
    }

    /**
     * Parses the line text as ignore rule.
     *
     * @param string                  - raw line from the ignore file
     * @param ignoreLeadingAndTrailingWhitespace - if true, the line is converted to lower case
     * @return the IgnoreRule or null if the line text is not a rule (empty, comment)
     * @throws PatternException if the syntax of the pattern is not correct
     */
    @Nullable
    public static IgnoreRule parseLine(String string, boolean ignoreLeadingAndTrailingWhitespace) throws PatternException {
        final String truncString = string.trim();
        // A lone "!" has nothing after the negation and is skipped like a comment.
        if (truncString.length() == 0 || truncString.startsWith("#") || truncString.equals("!")) {
            // empty line or commented
            return null;
        } else {
            // Lowercases the raw string, so surrounding whitespace is kept and still handled by
            // parseText.
            if (ignoreLeadingAndTrailingWhitespace) {
                string = string.toLowerCase();
            }
            return parseText(string);
        }
    }

    /**
     * Parses the ignore pattern dedicated for ignore file
     *
     * @param string
     * @return null if the string is empty, otherwise IgnoreRule
     * @throws PatternException
     */
    @Nullable
    public static IgnoreRule parseText(String string) throws PatternException {
        // cut trailing spaces
        final String originalGlobLine = trimChars(string, "", " ");
        string = originalGlobLine;
        // '!' prefix is trimmed to INCLUDE files that was excluded in higher level directory
        boolean includePattern = string.startsWith("!");
        if (includePattern) {
            string = string.substring(1);
        }

        // trailing '/' is trimmed, but flag is set, so that only directories match this
        // rule
        boolean onlyDirectoryPattern = string.endsWith("/");
        if (onlyDirectoryPattern) {
            string = string.substring(0, string.length() - 1);
        }

        // no slash in the string
        boolean global = !string.contains("/");

        // leading '/' is trimmed
        if (string.startsWith("/")) {
            string = string.substring(1);
        }

        final List<GlobPattern> patterns = new ArrayList<GlobPattern>();
        for (final String part : splitAtDoubleStar(string, global)) {
            if (part == null) {
                patterns.add(null);
            } else {
                patterns.addAll(GlobPattern.parseAll(part));
            }
        }
        // An empty pattern, such as "/" or "!", yields no components and so no rule.
        if (patterns.isEmpty()) {
            return null;
        }
        // The stored text is the line with trailing spaces cut but '!' and slashes kept.
        return new IgnoreRule(originalGlobLine, patterns, includePattern, onlyDirectoryPattern, global);
    }

    /**
     * This is mostly useful for debugging to get a simple string describing the glob
     */
    public static String format(IgnoreRule pr) {
        final StringBuilder sb = new StringBuilder();
        if (pr.negated)
            sb.append("!");
        if (pr.basenameOnly == false) {
            sb.append("/");
        }
        for (final Iterator<GlobPattern> itr = pr.patterns.iterator(); itr.hasNext(); ) {
            final GlobPattern next = itr.next();
            // a null pattern stands for **
            sb.append(next == null ? DOUBLE_STAR : GlobPattern.getSource(next));
            if (itr.hasNext()) {
                sb.append("/");
            }
        }
        if (pr.directoryOnly) {
            sb.append("/");
        }
        return sb.toString();
    }

    /**
     * IgnoreRule is build from the <code>glob</code>
     *
     * @param negated       if true, then the pattern is '!' exclusion, that 'excludes exclusion'
     * @param directoryOnly if true then only directories match this pattern
     * @param global        if true, then the pattern ignores files in all folders, starting from
     *                      the
     *                      current directory
     */
    private IgnoreRule(@NotNull String glob, List<GlobPattern> patterns, boolean negated, boolean directoryOnly,
                       boolean global) {
        // A global rule comes from a glob with no '/', so parseAll gives at most one pattern; an
        // empty glob gives none and fails this check.
        Log.assertTrue(!global || patterns.size() == 1);
        this.text = glob;
        this.patterns = patterns;
        this.negated = negated;
        this.directoryOnly = directoryOnly;
        this.basenameOnly = global;
    }

    @Override
    public String toString() {
        return patterns + "(includePattern=" + negated + ";onlyDirectoryPattern="
                + directoryOnly + ";global=" + basenameOnly + ")";
    }

    /**
     * Gets the text.
     *
     * @return the text
     */
    @NotNull
    public String getText() {
        return text;
    }

    /**
     * Checks whether the path matches this rule.
     *
     * @param testPath    path to a file or directory, relative to the ignore file
     * @param isDirectory if true the trailing '/' is assumed (the path denotes a directory)
     * @return true if the path matches
     */
    public boolean matchesPath(String testPath, boolean isDirectory) {
        // Paths are taken relative to the ignore file, so a leading '/' is dropped before
        // splitting.
        if (testPath.startsWith("/"))
            testPath = testPath.substring(1);

        final String[] testPathComponents = testPath.split("/");

        // a rule that ends with "/" matches only directories

        // empty patterns are treated as non-entity
        if (patterns.isEmpty())
            return false;

        // case 1. global test for the file name / directory name
        if (basenameOnly) {
            if (directoryOnly && !isDirectory)
                return false;
            final GlobPattern globPattern = patterns.get(0);
            // A global rule compares only the last path component, so "*.o" matches "a/b/x.o".
            return (globPattern == null) || globPattern.matches(testPathComponents[testPathComponents.length - 1]);
        }

        // case 2. path of files/directories is matched
        int pathI = 0;
        for (int patI = 0; patI < patterns.size(); patI++) {
            final GlobPattern currPattern = patterns.get(patI);
            if (pathI >= testPathComponents.length)
                // pattern goes deeper than testPath
                return false;
            if (currPattern == null) {
                if (patI == patterns.size() - 1) {
                    // the last pattern is **
                    pathI = testPathComponents.length;
                    break;
                }
                // pattern /x/**/y matches /x/b/c/y as well as /x/y
                final GlobPattern nextPattern = patterns.get(patI + 1);
                if (nextPattern != null) {
                    // Skip the next pattern
                    patI++;
                    do {
                        if (pathI >= testPathComponents.length) {
                            return false;
                        }
                    } while (!nextPattern.matches(testPathComponents[pathI++]));
                }
            } else {
                if (!currPattern.matches(testPathComponents[pathI++])) {
                    return false;
                }
            }
        }
        // Unconsumed components mean the pattern is shorter than the path, so "a" does not match
        // "a/b".
        if (pathI < testPathComponents.length) {
            return false;
        }
        // Directory-only rules match a path only when the caller says it is a directory.
        return !directoryOnly || isDirectory;
    }

    public boolean isNegated() {
        return negated;
    }

    public boolean isDirectoryOnly() {
        return directoryOnly;
    }

    public boolean isBasenameOnly() {
        return basenameOnly;
    }

    /**
     * Only valid for basename-only rules; compares the last element of path, which must not be
     * empty.
     */
    public boolean matchesName(List<String> path, boolean isDir) {
        Log.assertTrue(basenameOnly);
        if (patterns.isEmpty())
            return false;
        if (directoryOnly && !isDir)
            return false;
        // Unlike matchesPath, a null "**" pattern is not treated as matching here.
        return patterns.get(0).matches(path.get(path.size() - 1));
    }

    private static List<String> splitAtDoubleStar(String str, boolean global) {
        // Global globs have no '/', so "**" is left in the single pattern, where it compiles to
        // ".*.*".
        if (global) {
            return Collections.singletonList(str);
        }
        final List<String> split = new ArrayList<String>();
        String rest = str;
        while (rest.length() > 0) {
            final int indexOf = rest.indexOf(DOUBLE_STAR);
            if (indexOf < 0) {
                split.add(rest);
                break;
            }
            String prefix = rest.substring(0, indexOf);
            if (prefix.endsWith("/")) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            if (prefix.length() > 0) {
                split.add(prefix);
            }
            split.add(null);
            rest = rest.substring(indexOf + DOUBLE_STAR.length(), rest.length());
            if (rest.startsWith("/")) {
                rest = rest.substring(1);
            }
        }
        return split;
    }

    @NotNull
    public static String trimChars(@NotNull String aString, @NotNull String leadingChar, @NotNull String trailingChar) {
        final int stringLength = aString.length();
        int firstNonTrim = 0; // starting with left side
        int lastNonTrim = stringLength - 1; // starting with right side
        if (leadingChar.length() > 0) {
            for (; firstNonTrim < stringLength; firstNonTrim++) {
                if (!containsChar(leadingChar, aString.charAt(firstNonTrim)))
                // not trimmable character!
                    break;
            }
        }
        if (trailingChar.length() > 0) {
            // Stopping at firstNonTrim keeps the two scans from crossing, so the substring bounds
            // stay valid.
            for (; lastNonTrim >= firstNonTrim; lastNonTrim--) {
                if (!containsChar(trailingChar, aString.charAt(lastNonTrim)))
                // not trimmable character!
                    break;
            }
        }
        return aString.substring(firstNonTrim, lastNonTrim + 1);
    }

    public static boolean containsChar(@NotNull String containerVal, char charToFind) {
        return containerVal.indexOf(charToFind) >= 0;
    }


}
