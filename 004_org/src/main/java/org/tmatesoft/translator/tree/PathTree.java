/*
 * Implements a mutable tree of path segments in which each node keeps its children by name and a
 * link to its parent. A path is present when its nodes exist, and the leaves stand for the deepest
 * recorded paths. Paths are added by creating missing nodes, narrowed to leaves with removePath,
 * and taken out as whole subtrees with takePaths or removeSubtree. Nodes do not store their own
 * names, so getName and getPath recover them by searching through the parents.
 */
package org.tmatesoft.translator.tree;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tmatesoft.translator.history.RepoPath;

public class PathTree {
    private PathTree parent;
    private final Map<String, PathTree> children;
    
    public PathTree() {
        this(null);
    }
    
    private PathTree(PathTree parent) {
        children = new HashMap<String, PathTree>();
        this.parent = parent;
    }
    

    public void addPath(RepoPath path) {
        if (path.segmentCount() == 0) {
            // NOP
        } else {
            if (!children.containsKey(path.segmentAt(0))) {
                children.put(path.segmentAt(0), new PathTree(this));
            }
            // Recurses one segment at a time and creates missing nodes along the way; an empty
            // path changes nothing.
            children.get(path.segmentAt(0)).addPath(path.subpathFrom(1));
        }
    }
    
    public void removePaths(PathTree other) {
        for (RepoPath path : other.collectLeaves(null)) {
            removePath(path);
        }
    }
    
    /**
     * An empty remaining path detaches this node from its parent, a "*" segment clears every child
     * at that level, and a missing segment is ignored. The root itself is never detached.
     */
    public void removeSubtree(RepoPath relativePath) {
        if (parent != null && relativePath.segmentCount() == 0) {
            parent.children.remove(getName());
        } else if (relativePath.segmentCount() > 0 && relativePath.segmentAt(0).equals("*")) {
            children.clear();
        } else if (relativePath.segmentCount() > 0 && children.containsKey(relativePath.segmentAt(0))) {
            children.get(relativePath.segmentAt(0)).removeSubtree(relativePath.subpathFrom(1));
        }
    }

    /**
     * Makes the given path a leaf of this tree; a path already covered by a leaf is left as it is.
     */
    public void removePath(RepoPath relativePath) {
        // findNode stops at the deepest existing node on the path. If that node is the path
        // itself, its children are cleared; if it is the root or an inner node, the path is added;
        // if it is a leaf above the path, the path is already covered. The node's path is measured
        // from the tree's root, so exact matches are found only when this is called on a root.
        // With /a as a leaf, removePath(/a/b) leaves the tree unchanged; with /a/c present, it
        // adds /a/b.
        PathTree pathTree = findNode(relativePath);
        if (relativePath.equals(pathTree.getPath())) {
            pathTree.children.clear();
        } else if (pathTree.parent == null || !pathTree.isLeaf()) {
            addPath(relativePath);
        }
    }
        
    /**
     * Finds the name by scanning the parent's map for this exact node; the root's name is empty.
     */
    public String getName() {
        if (parent == null) {
            return "";
        }
        for (String name : parent.children.keySet()) {
            if (parent.children.get(name) == this) {
                return name;
            }
        }
        return null;
    }
    
    public RepoPath getPath() {
        if (parent == null) {
            return RepoPath.ROOT;
        }
        return parent.getPath().join(new RepoPath(new String[] {getName()}));
    }
    
    public boolean isLeaf() {
        return children.isEmpty();
    }
    
    public void clearChildren() {
        children.clear();
    }
    
    /**
     * Returns the deepest existing node along the path and never null, whereas findNodeOrNull
     * returns null as soon as a segment is missing.
     */
    public PathTree findNode(RepoPath relativePath) {
        if (relativePath.segmentCount() == 0) {
            return this;
        }
        PathTree child = children.get(relativePath.segmentAt(0));
        if (child == null) {
            return this;
        }
        return child.findNode(relativePath.subpathFrom(1));
    }

    public PathTree findNodeOrNull(RepoPath relativePath) {
        if (relativePath.segmentCount() == 0) {
            return this;
        }
        PathTree child = children.get(relativePath.segmentAt(0));
        if (child == null) {
            return null;
        }
        return child.findNodeOrNull(relativePath.subpathFrom(1));
    }

    /**
     * A node with no children reports its own path, so an empty root yields a set holding only the
     * root path.
     */
    public Set<RepoPath> collectLeaves(Set<RepoPath> collected) {
        Set<RepoPath> target = collected == null ? new TreeSet<RepoPath>() : collected;
        if (children.isEmpty()) {
            target.add(getPath());
        } else {
            for (PathTree child : children.values()) {
                child.collectLeaves(target);
            }
        }
        return target;
    }
    
    /**
     * Adds the path of each node reached at the pattern's depth, whether it is a leaf or not; a
     * "*" segment follows every child.
     */
    public void collectInto(RepoPath pattern, Set<RepoPath> target) {
        if (pattern.segmentCount() == 0) {
            target.add(getPath());
            return;
        }
        
        String segment = pattern.segmentAt(0);
        RepoPath subpath = pattern.subpathFrom(1);
        
        if ("*".equals(segment)) {
            for (PathTree child : children.values()) {
                child.collectInto(subpath, target);
            }
        } else {
            if (children.containsKey(segment)) {
                children.get(segment).collectInto(subpath, target);
            }
        }
    }

    /**
     * Detaches the subtree at the path and returns its leaves, then prunes each ancestor that is
     * left empty, stopping below the root. A missing segment, or an empty path given to the root,
     * returns an empty set.
     */
    public Set<RepoPath> takePaths(RepoPath relativePath) {
        Set<RepoPath> taken;
        if (relativePath.segmentCount() == 0 && parent != null) {
            taken = collectLeaves(null);
            parent.children.remove(getName());
        } else if (relativePath.segmentCount() > 0 && children.containsKey(relativePath.segmentAt(0))) {
            PathTree child = children.get(relativePath.segmentAt(0));
            taken = child.takePaths(relativePath.subpathFrom(1));
            if (children.isEmpty() && parent != null) {
                parent.children.remove(getName());
            }
        } else {
            taken = Collections.emptySet();
        }
        return taken;
    }
    
    /**
     * Prefixes each line of s with n spaces and ends every line with a newline.
     */
    private String indent(int n, String s) {
        String[] lines = s.split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            for (int i = 0; i < n; i++) {
                sb.append(" ");
            }
            sb.append(line);
            sb.append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Lists child names one per line, with their subtrees indented two spaces per level, in
     * HashMap iteration order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String key : children.keySet()) {
            sb.append(key).append("\n");
            PathTree child = children.get(key);
            if (!child.isLeaf()) {
                sb.append(indent(2, child.toString()));
            }
        }
        return sb.toString();
    }
}
