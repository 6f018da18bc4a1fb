/*
 * Base for objects passed to a section walk. Subclasses decide which sections and lines they act
 * on, and the static helpers place new lines and escape or unescape pattern text.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.internal.Log;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Matcher {

    protected final String name;

    /**
     * The name is the path of the scope the matcher works in.
     */
    protected final String scopePath;

    public abstract boolean accepts(Section entry);

    public abstract boolean matches(Section entry, Line line);

    public abstract void removeFile(Section entry);

    public abstract void addFile(Section entry);

    public abstract void addSet(TreeWalker ignoreFiles);

    public abstract void removeSet(TreeWalker ignoreFiles);

    @Nullable
    public abstract String getKey();

    /**
     * name and scopePath always hold the same value.
     */
    public Matcher(String name) {
        this.name = name;
        this.scopePath = name;
    }

    public boolean isExclusive() {
        return false;
    }

    // Finds the index in the given lines at which the new line should be inserted.
    protected static int findInsertIndex(@NotNull List<Line> following,
                                         @NotNull Line ignoreLine, boolean isInOwnFile) {
        if (following.size() == 0) {
            return 0;
        }

        IgnorePattern ignorePattern = Log.checkNotNull(ignoreLine.getPattern());

        if (!isSortable(ignorePattern, isInOwnFile)) {
            return following.size();
        }
        // Scans from the end and returns the slot after the first line that is unsortable or sorts
        // before the new pattern; lines without a pattern are skipped, and 0 means no such line.
        // Example: for sortable patterns a/, c/, e/ and new d/, i = 3 fails because e/ is not
        // before d/, then i = 2 succeeds, so d/ goes between c/ and e/.
        for (int i = following.size(); i > 0; --i) {
            IgnorePattern oldPattern = following.get(i - 1).getPattern();

            if (oldPattern == null || !shouldInsertBefore(oldPattern, ignorePattern, isInOwnFile)) {
                continue;
            }
            return i;
        }
        return 0;
    }

    private static boolean shouldInsertBefore(IgnorePattern oldPattern, IgnorePattern ignorePattern, boolean isInOwnFile) {
        return !isCandidate(oldPattern, ignorePattern, isInOwnFile) || comesBefore(oldPattern, ignorePattern);
    }

    private static boolean isCandidate(IgnorePattern oldPattern, IgnorePattern ignorePattern, boolean isInOwnFile) {
        if (isSortable(oldPattern, isInOwnFile)) {
            return true;
        }
        return false;
    }

    /**
     * Sortable means not basename-only and not negated, and inside its own file also matching
     * directories.
     */
    private static boolean isSortable(@NotNull IgnorePattern pattern, boolean isInOwnFile) {
        if (isInOwnFile && !pattern.matchesDirectory()) {
            return false;
        }
        return !pattern.isBasenameOnly() && !pattern.isNegated();
    }

    /**
     * Uses plain String.compareTo, so the order is by UTF-16 code and case-sensitive: "B/" comes
     * before "a/".
     */
    private static boolean comesBefore(@NotNull IgnorePattern pattern1, @NotNull IgnorePattern pattern2) {
        return pattern1.getPattern().compareTo(pattern2.getPattern()) < 0;
    }

    /**
     * Puts a backslash before each backslash, [, ], * and ?, and before ! only at index 0.
     * Example: !a!* becomes \!a!\* .
     */
    static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '[':
                    sb.append("\\[");
                    break;
                case ']':
                    sb.append("\\]");
                    break;
                case '*':
                    sb.append("\\*");
                    break;
                case '?':
                    sb.append("\\?");
                    break;
                case '!':
                    if (i == 0) {
                        sb.append("\\!");
                    } else {
                        sb.append(c);
                    }
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * unquote and unescapePath both pass through to PathPattern.unescape and its PatternException.
     */
    static String unquote(String value) throws PatternException {
        return PathPattern.unescape(value);
    }

    static String unescapePath(String value) throws PatternException {
        return unquote(value);
    }

}
