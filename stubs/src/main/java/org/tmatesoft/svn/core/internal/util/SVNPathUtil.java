// Stands in for the org.tmatesoft.svn library: helpers for '/'-separated paths (repository paths, URLs, local paths).
package org.tmatesoft.svn.core.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class SVNPathUtil {

    /** Subversion's path order: character by character, with '/' before every other character. */
    public static final Comparator<String> PATH_COMPARATOR = (p1, p2) -> {
        if (p1 == null) {
            return p2 == null ? 0 : -1;
        } else if (p2 == null) {
            return 1;
        }
        int n = Math.min(p1.length(), p2.length());
        for (int i = 0; i < n; i++) {
            char c1 = p1.charAt(i);
            char c2 = p2.charAt(i);
            if (c1 != c2) {
                if (c1 == '/') {
                    return -1;
                } else if (c2 == '/') {
                    return 1;
                }
                return c1 < c2 ? -1 : 1;
            }
        }
        return Integer.compare(p1.length(), p2.length());
    };

    private SVNPathUtil() {
    }

    private static String trimTrailingSlashes(String path) {
        int end = path.length();
        while (end > 1 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }

    /**
     * Subversion's canonical form of a repository path: repeated '/' collapse to one, "." segments
     * go, and no trailing '/' remains (the root "/" stays).
     */
    public static String canonicalizePath(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(path.length());
        if (path.startsWith("/")) {
            result.append('/');
        }
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if (result.length() > 0 && result.charAt(result.length() - 1) != '/') {
                result.append('/');
            }
            result.append(segment);
        }
        return result.toString();
    }

    /** Whether the text is a URL: a scheme (letters, digits, '+', '-', '.') followed by "://". */
    public static boolean isURL(String path) {
        if (path == null) {
            return false;
        }
        int idx = path.indexOf("://");
        if (idx <= 0) {
            return false;
        }
        for (int i = 0; i < idx; i++) {
            char c = path.charAt(i);
            if (!(Character.isLetterOrDigit(c) && c < 128 || c == '+' || c == '-' || c == '.')) {
                return false;
            }
        }
        return Character.isLetter(path.charAt(0));
    }

    /** Whether the path is absolute: starts with '/' (or, in Windows form, with a drive "C:/" or "\\"). */
    public static boolean isAbsolute(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        if (path.charAt(0) == '/' || path.startsWith("\\\\")) {
            return true;
        }
        return path.length() >= 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
                && (path.charAt(2) == '/' || path.charAt(2) == '\\');
    }

    /**
     * Whether ancestor is path itself or a directory above it, compared by whole segments. The empty
     * path is the ancestor of every path, "/" of every absolute path.
     */
    public static boolean isAncestor(String ancestor, String path) {
        if (ancestor == null || path == null) {
            return false;
        }
        if (ancestor.isEmpty()) {
            return true;
        }
        ancestor = trimTrailingSlashes(ancestor);
        path = trimTrailingSlashes(path);
        if (path.equals(ancestor)) {
            return true;
        }
        if (ancestor.endsWith("/")) {
            return path.startsWith(ancestor);
        }
        return path.startsWith(ancestor) && path.charAt(ancestor.length()) == '/';
    }

    /** Whether path is basePath or lies below it. */
    public static boolean isWithinBasePath(String basePath, String path) {
        return isAncestor(basePath, path);
    }

    /**
     * The path of child below parent, without a leading '/': "" when they are the same, null when
     * child is not below parent.
     */
    public static String getRelativePath(String parent, String child) {
        if (!isAncestor(parent, child)) {
            return null;
        }
        String p = trimTrailingSlashes(parent);
        String c = trimTrailingSlashes(child);
        String rest = c.substring(Math.min(p.length(), c.length()));
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        return rest;
    }

    /** The path of child below parent; null when child is parent itself or not below it. */
    public static String getPathAsChild(String parent, String child) {
        String relative = getRelativePath(parent, child);
        return relative == null || relative.isEmpty() ? null : relative;
    }

    /** The last segment of the path ("c" of "/a/b/c"); a trailing '/' is ignored. */
    public static String tail(String path) {
        if (path == null) {
            return null;
        }
        path = trimTrailingSlashes(path);
        int idx = path.lastIndexOf('/');
        return idx < 0 ? path : path.substring(idx + 1);
    }

    /** The path without its last segment ("/a/b" of "/a/b/c", "" of "/a" and of "a"); a trailing '/' is ignored. */
    public static String removeTail(String path) {
        if (path == null) {
            return null;
        }
        path = trimTrailingSlashes(path);
        int idx = path.lastIndexOf('/');
        return idx <= 0 ? "" : path.substring(0, idx);
    }

    /**
     * The longest path that is an ancestor of both, by whole segments ("/a" of "/a/b" and "/a/c");
     * "/" for two absolute paths with nothing more in common, else "".
     */
    public static String getCommonPathAncestor(String path1, String path2) {
        if (path1 == null || path2 == null) {
            return "";
        }
        path1 = trimTrailingSlashes(path1);
        path2 = trimTrailingSlashes(path2);
        if (isAncestor(path1, path2)) {
            return path1;
        }
        if (isAncestor(path2, path1)) {
            return path2;
        }
        int lastSlash = -1;
        int n = Math.min(path1.length(), path2.length());
        for (int i = 0; i < n && path1.charAt(i) == path2.charAt(i); i++) {
            if (path1.charAt(i) == '/') {
                lastSlash = i;
            }
        }
        if (lastSlash < 0) {
            return "";
        }
        return lastSlash == 0 ? "/" : path1.substring(0, lastSlash);
    }

    /**
     * The common ancestor of all the paths; their paths below it go into condensedPaths (an empty
     * string for a path that is the ancestor itself). With removeRedundant, a path below another of
     * the given paths, or a repeat, is left out.
     */
    public static String condencePaths(String[] paths, Collection<String> condensedPaths, boolean removeRedundant) {
        if (paths == null || paths.length == 0) {
            return null;
        }
        String common = paths[0];
        for (int i = 1; i < paths.length; i++) {
            common = getCommonPathAncestor(common, paths[i]);
        }
        if (condensedPaths == null) {
            return common;
        }
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            boolean redundant = false;
            if (removeRedundant) {
                for (int j = 0; j < paths.length && !redundant; j++) {
                    if (j == i) {
                        continue;
                    }
                    String other = paths[j];
                    boolean same = trimTrailingSlashes(other).equals(trimTrailingSlashes(path));
                    redundant = same ? j < i : isAncestor(other, path);
                }
            }
            if (!redundant) {
                kept.add(path);
            }
        }
        for (String path : kept) {
            String relative = getRelativePath(common, path);
            condensedPaths.add(relative == null ? path : relative);
        }
        return common;
    }
}
