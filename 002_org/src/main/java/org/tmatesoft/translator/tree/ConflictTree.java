/*
 * Stores a set of repository paths as a tree of nodes keyed by path segment, each node linked to
 * its parent so it can compute its own key and full path. Paths are added with insertPath or
 * addPath, looked up with findNode, getNode or collectPaths, and removed with removeSubtree or
 * removePath; leaves stand for the recorded paths. The root has no parent, and its path is
 * PathTree.ROOT. Child maps are HashMaps, so iteration and toString order are unspecified.
 */
package org.tmatesoft.translator.tree;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.layout.generator.PathTree;

public class ConflictTree {

    private ConflictTree parent;
    /**
     * Maps a segment string to the child node for that segment.
     */
    private final Map children;

    public ConflictTree() {
        this(null);
    }

    private ConflictTree(ConflictTree parent) {
        children = new HashMap();
        this.parent = parent;
    }

    /**
     * Creates each missing node along the path; a path already present changes nothing. Example:
     * inserting /a/b into an empty tree creates a and its child b.
     */
    public void insertPath(PathTree path) {
        if (path.size() == 0)
            return;
        if (!children.containsKey(path.getSegment(0))) {
            children.put(path.getSegment(0), new ConflictTree(this));
        }
        ((ConflictTree) children.get(path.getSegment(0))).insertPath(path.subPath(1));
    }

    /**
     * Merges another tree's leaves under the addPath rules, so an existing ancestor leaf absorbs
     * deeper paths.
     */
    public void addPaths(ConflictTree tree) {
        for (Iterator it = tree.collectLeaves(null).iterator(); it.hasNext(); addPath((PathTree) it.next()));
    }

    /**
     * Keeps leaves from nesting. When path's own node exists, its children are cleared so it
     * becomes a leaf. When the deepest existing node is a leaf other than the root, that leaf
     * already covers path and nothing is added. Example: with leaf /a, adding /a/b does nothing;
     * with /a/b present, adding /a drops b.
     */
    public void addPath(PathTree path) {
        ConflictTree existing = findNode(path);
        if (path.equals(existing.getPath()))
            existing.children.clear();
        else
        if (existing.parent == null || !existing.hasNoChildren())
            insertPath(path);
    }

    // returns the deepest existing node along the given path
    public ConflictTree findNode(PathTree conflict) {
        if (conflict.size() == 0)
            return this;
        ConflictTree child = (ConflictTree) children.get(conflict.getSegment(0));
        // A missing segment makes the current node the deepest match, so the result is never null.
        if (child == null)
            return this;
        return child.findNode(conflict.subPath(1));
    }

    /**
     * Detaches the node at path and returns the leaves it held, pruning each ancestor left without
     * children. A missing path, or an empty path at the root, removes nothing and returns the
     * immutable empty set.
     */
    public Set removeSubtree(PathTree path) {
        Set result;
        if (path.size() == 0 && parent != null) {
            result = collectLeaves(null);
            parent.children.remove(getKey());
        } else
        if (path.size() > 0 && children.containsKey(path.getSegment(0))) {
            result = ((ConflictTree) children.get(path.getSegment(0))).removeSubtree(path.subPath(1));
            // Runs on the way back up the recursion, so emptied ancestors are pruned up to, but
            // not including, the root.
            if (children.isEmpty() && parent != null)
                parent.children.remove(getKey());
        } else {
            result = Collections.EMPTY_SET;
        }
        return result;
    }

    /**
     * Unlike removeSubtree, returns nothing and does not prune emptied ancestors; a "*" segment
     * clears every child at that level and ignores any segments after it.
     */
    public void removePath(PathTree path) {
        if (parent != null && path.size() == 0)
            parent.children.remove(getKey());
        else
        if (path.size() > 0 && path.getSegment(0).equals("*"))
            children.clear();
        else
        if (path.size() > 0 && children.containsKey(path.getSegment(0)))
            ((ConflictTree) children.get(path.getSegment(0))).removePath(path.subPath(1));
    }

    /**
     * Exact lookup that returns null when any segment is missing, unlike findNode.
     */
    public ConflictTree getNode(PathTree conflict) {
        if (conflict.size() == 0)
            return this;
        if (children.containsKey(conflict.getSegment(0)))
            return ((ConflictTree) children.get(conflict.getSegment(0))).getNode(conflict.subPath(1));
        else
            return null;
    }

    public void collectPaths(PathTree conflict, Set target) {
        if (conflict.size() == 0) {
            target.add(getPath());
        } else {
            String first = conflict.getSegment(0);
            PathTree tail = conflict.subPath(1);
            if ("*".equals(first)) {
                for (Iterator it = children.values().iterator(); it.hasNext();) {
                    ConflictTree child = (ConflictTree) it.next();
                    child.collectPaths(tail, target);
                }
            } else
            if (children.containsKey(first)) {
                ((ConflictTree) children.get(first)).collectPaths(tail, target);
            }
        }
    }

    /**
     * Uses a new sorted set when storage is null and otherwise fills and returns storage; an empty
     * tree yields only the root path.
     */
    public Set collectLeaves(Set storage) {
        Set result;
        if (storage == null) {
            result = new TreeSet();
        } else {
            result = storage;
        }
        if (children.isEmpty()) {
            result.add(getPath());
        } else {
            for (Iterator it = children.values().iterator(); it.hasNext();) {
                ConflictTree child = (ConflictTree) it.next();
                child.collectLeaves(result);
            }
        }
        return result;
    }

    /**
     * Found by scanning the parent's children for this exact node; null if the node has been
     * detached.
     */
    public String getKey() {
        if (parent == null) {
            return "";
        } else {
            for (Iterator it = parent.children.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                if (parent.children.get(key) == this) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilt recursively from the root on every call, so the cost grows with depth and with
     * sibling count.
     */
    public PathTree getPath() {
        if (parent == null) {
            return PathTree.ROOT;
        } else {
            return parent.getPath().append(new PathTree(new String[] {
                getKey()
            }));
        }
    }

    public boolean hasNoChildren() {
        return children.isEmpty();
    }

    public void clearChildren() {
        children.clear();
    }

    /**
     * Puts each child name on its own line, with each subtree indented two more spaces per level.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Iterator it = children.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            builder.append(name);
            builder.append("\n");
            ConflictTree child = (ConflictTree) children.get(name);
            if (!child.hasNoChildren())
                builder.append(indent(2, child.toString()));
        }

        return builder.toString();
    }

    /**
     * Prefixes every line with width spaces; split drops trailing empty strings, so a trailing
     * newline does not add a blank indented line.
     */
    private String indent(int width, String target) {
        String split[] = target.split("\n");
        StringBuilder sb = new StringBuilder();
        String lines[] = split;
        int lineCount = lines.length;
        for (int index = 0; index < lineCount; index++) {
            String part = lines[index];
            for (int i = 0; i < width; i++)
                sb.append(" ");

            sb.append(part);
            sb.append("\n");
        }

        return sb.toString();
    }
}
