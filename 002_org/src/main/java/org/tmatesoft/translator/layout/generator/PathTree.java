package org.tmatesoft.translator.layout.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable repository path kept as its segments ("/branches/*" has the segments "branches" and
 * "*"). A "*" segment is a wildcard that stands for any one segment when paths are matched.
 */
public class PathTree implements Comparable<PathTree> {

    public static final String WILDCARD = "*";

    /**
     * ROOT has no segments. toString still prints it as "/".
     */
    public static final PathTree ROOT = new PathTree("/");

    private final String[] segments;

    public PathTree(String path) {
        this(split(path));
    }

    public PathTree(String[] segments) {
        // Cloning keeps later changes to the caller's array out of this path. A null array gives
        // the root.
        this.segments = segments == null ? new String[0] : (String[]) segments.clone();
    }

    private static String[] split(String path) {
        final List result = new ArrayList();
        if (path != null) {
            // Empty parts are dropped, so "//a/" and "a" both give the single segment "a".
            final String[] parts = path.split("/");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 0) {
                    result.add(parts[i]);
                }
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    public int size() {
        return segments.length;
    }

    public int getSegmentCount() {
        return segments.length;
    }

    public String getSegment(int index) {
        return segments[index];
    }

    /**
     * Index of the first wildcard segment, or -1 when the path has none.
     */
    public int getWildcardIndex() {
        for (int i = 0; i < segments.length; i++) {
            if (WILDCARD.equals(segments[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the path has a segment at the index and the whole segment matches the pattern.
     */
    public boolean segmentMatches(int index, java.util.regex.Pattern pattern) {
        // An index out of range gives false instead of throwing.
        return index >= 0 && index < segments.length && pattern.matcher(segments[index]).matches();
    }

    public boolean isWildcard() {
        return getWildcardIndex() >= 0;
    }

    public PathTree subPath(int from) {
        return subPath(from, segments.length);
    }

    public PathTree subPath(int from, int to) {
        // Indices are clamped to the segments: on "/a/b", subPath(-1, 99) is "/a/b", and
        // subPath(2, 1) is empty.
        final int start = Math.min(Math.max(from, 0), segments.length);
        final int end = Math.min(Math.max(to, start), segments.length);
        final String[] result = new String[end - start];
        System.arraycopy(segments, start, result, 0, result.length);
        return new PathTree(result);
    }

    public PathTree removeLeading(int count) {
        return subPath(count);
    }

    public PathTree append(String path) {
        return concat(new PathTree(path));
    }

    public PathTree append(PathTree path) {
        return concat(path);
    }

    public PathTree child(String name) {
        return append(name);
    }

    public PathTree concat(PathTree path) {
        final String[] result = new String[segments.length + path.segments.length];
        System.arraycopy(segments, 0, result, 0, segments.length);
        System.arraycopy(path.segments, 0, result, segments.length, path.segments.length);
        return new PathTree(result);
    }

    public PathTree replaceSegment(int index, String segment) {
        final String[] result = (String[]) segments.clone();
        // An index outside the segments throws ArrayIndexOutOfBoundsException.
        result[index] = segment;
        return new PathTree(result);
    }

    /**
     * True when this path is the given path or one of its ancestors; a wildcard segment of this
     * path matches any segment.
     */
    public boolean isAncestorOf(PathTree path) {
        if (path == null || path.segments.length < segments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (!WILDCARD.equals(segments[i]) && !segments[i].equals(path.segments[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean contains(PathTree path) {
        return isAncestorOf(path);
    }

    /**
     * True when this path lies strictly above the given path.
     */
    public boolean covers(PathTree path) {
        // Like isAncestorOf, but the path itself is excluded.
        return path != null && path.segments.length > segments.length && isAncestorOf(path);
    }

    /**
     * Orders by segments, one by one; a path sorts before the longer paths it starts.
     */
    public int comparePaths(PathTree path) {
        final int common = Math.min(segments.length, path.segments.length);
        for (int i = 0; i < common; i++) {
            // String.compareTo is case-sensitive and compares UTF-16 code units, so "B" sorts
            // before "a".
            final int result = segments[i].compareTo(path.segments[i]);
            if (result != 0) {
                return result;
            }
        }
        // When one path starts the other, the shorter sorts first: "/a" comes before "/a/b".
        return segments.length - path.segments.length;
    }

    /**
     * The comparePaths order, so sorted sets and maps of paths keep descendants right after their
     * ancestor.
     */
    @Override
    public int compareTo(PathTree path) {
        return comparePaths(path);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PathTree && Arrays.equals(segments, ((PathTree) obj).segments);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(segments);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            builder.append('/').append(segments[i]);
        }
        return builder.length() == 0 ? "/" : builder.toString();
    }
}
