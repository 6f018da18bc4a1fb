package org.tmatesoft.translator.layout.generator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Sorted set of repository paths found by the layout generator. Paths are kept in PathTree order,
 * which puts nested paths right after their parents. Every change returns a new set.
 */
public class PathSet {

    /**
     * Always kept in compareTo order. Both constructors sort, and no method changes the list in
     * place.
     */
    private final List<PathTree> paths = new ArrayList<PathTree>();

    public PathSet() {
    }

    /**
     * Raw collection: every element must be a PathTree, or the cast throws ClassCastException.
     */
    public PathSet(Collection paths) {
        for (Object path : paths) {
            this.paths.add((PathTree) path);
        }
        Collections.sort(this.paths);
    }

    public Collection getPaths() {
        // Returns the backing list. Changing it bypasses the sorted order that hasNested and
        // getNestedMappings rely on.
        return paths;
    }

    public int size() {
        return paths.size();
    }

    public PathSet plus(PathTree path) {
        final Collection<PathTree> result = new ArrayList<PathTree>(paths);
        result.add(path);
        return new PathSet(result);
    }

    /**
     * Drops every path equal to one of the given set.
     */
    public PathSet minus(PathSet set) {
        final Collection<PathTree> result = new ArrayList<PathTree>(paths);
        // removeAll matches with PathTree.equals, which compares segments literally, "*" included.
        result.removeAll(set.paths);
        return new PathSet(result);
    }

    /**
     * Paths grouped by their segment count, shortest first.
     */
    public Map partitionBySegmentCount() {
        // TreeMap keeps the segment counts ascending, so the result iterates shortest paths first.
        final Map<Integer, List<PathTree>> groups = new TreeMap<Integer, List<PathTree>>();
        for (PathTree path : paths) {
            List<PathTree> group = groups.get(path.getSegmentCount());
            if (group == null) {
                group = new ArrayList<PathTree>();
                groups.put(path.getSegmentCount(), group);
            }
            group.add(path);
        }
        final Map<Integer, PathSet> result = new TreeMap<Integer, PathSet>();
        for (Map.Entry<Integer, List<PathTree>> entry : groups.entrySet()) {
            result.put(entry.getKey(), new PathSet(entry.getValue()));
        }
        return result;
    }

    /**
     * Groups the paths that differ only at the given segment under a key with "*" there. Paths
     * that repeat a value at that segment, or whose values there match one of the patterns, stay
     * single entries keyed by themselves. Every path must have more segments than the index.
     */
    public Map groupByWildcard(int segment, Collection patterns) {
        final Map<PathTree, PathSet> result = new HashMap<PathTree, PathSet>();
        final List<PathTree> left = new ArrayList<PathTree>(paths);
        while (!left.isEmpty()) {
            final PathTree head = left.get(0).replaceSegment(segment, PathTree.WILDCARD);
            final Set<String> seen = new HashSet<String>();
            final Collection<PathTree> group = new ArrayList<PathTree>();
            for (PathTree path : left) {
                if (head.equals(path.replaceSegment(segment, PathTree.WILDCARD))) {
                    group.add(path);
                    // Two group members can share a value only when the same path is in the set
                    // twice.
                    seen.add(path.getSegment(segment));
                }
            }
            left.removeAll(group);
            if (seen.size() != group.size() || matchesAny(seen, patterns)) {
                for (PathTree path : group) {
                    result.put(path, new PathSet(Collections.singleton(path)));
                }
            } else {
                result.put(head, new PathSet(group));
            }
        }
        return result;
    }

    private static boolean matchesAny(Set<String> values, Collection patterns) {
        // An empty pattern collection never matches.
        for (String value : values) {
            for (Object pattern : patterns) {
                if (((Pattern) pattern).matcher(value).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when some path lies strictly inside another path of the set.
     */
    public boolean hasNested() {
        // Checking neighbours is enough: sorted order puts a path's descendants right after it, so
        // "/a" is followed by "/a/b" before "/a-".
        for (int i = 0; i < paths.size() - 1; i++) {
            if (isStrictPrefix(paths.get(i), paths.get(i + 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * At most one entry: the first path that has paths inside it, mapped to its first-level nested
     * paths (deeper ones are left out).
     */
    public Map getNestedMappings() {
        final Map<PathTree, PathSet> result = new HashMap<PathTree, PathSet>();
        // With fewer than two paths, the loop does not run and the map is empty.
        for (int i = 0; i < paths.size() - 1; i++) {
            final PathTree outer = paths.get(i);
            final Collection<PathTree> nested = new ArrayList<PathTree>();
            for (int j = i + 1; j < paths.size(); j++) {
                final PathTree inner = paths.get(j);
                // sorted order puts all paths inside outer right after it
                if (!isStrictPrefix(outer, inner)) {
                    break;
                }
                boolean firstLevel = true;
                // Example: outer "/a" with "/a/b", "/a/b/c" and "/a/d" keeps "/a/b" and "/a/d".
                for (PathTree found : nested) {
                    if (isStrictPrefix(found, inner)) {
                        firstLevel = false;
                        break;
                    }
                }
                if (firstLevel) {
                    nested.add(inner);
                }
            }
            if (!nested.isEmpty()) {
                result.put(outer, new PathSet(nested));
                break;
            }
        }
        return result;
    }

    private static boolean isStrictPrefix(PathTree prefix, PathTree path) {
        // A path of equal length never counts. Unlike isAncestorOf, "*" here only matches a
        // literal "*".
        if (prefix.getSegmentCount() >= path.getSegmentCount()) {
            return false;
        }
        for (int i = 0; i < prefix.getSegmentCount(); i++) {
            if (!prefix.getSegment(i).equals(path.getSegment(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return paths.toString();
    }
}
