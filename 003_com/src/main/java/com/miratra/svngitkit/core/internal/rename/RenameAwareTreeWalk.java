/*
 * Runs a TreeWalker over exactly two trees, with rename redirection applied only to the first
 * tree. When the walk enters a path listed in the renames map, tree 0 is resolved at the mapped
 * path instead of the current one. It descends from tree 0's root one segment at a time. Tree 1
 * and all paths not in the map use the default resolution.
 */
package com.miratra.svngitkit.core.internal.rename;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.attributes2.TreeWalker;

import java.util.Map;

import lombok.SneakyThrows;

public class RenameAwareTreeWalk extends TreeWalker {

    private final Map renames;

    public RenameAwareTreeWalk(Map renames) {
        this.renames = renames;
    }

    @SneakyThrows
    @Override
    public void walk() {
        // The tree indices 0 and 1 below are hard-wired, so any other tree count is rejected
        // before walking starts.
        if (getTreeCount() != 2) {
            throw new GitKitException2("Rename aware treewalk works for 2 trees only");
        }
        super.walk();
    }

    @Override
    protected NodeEntry resolveNode(int tree, boolean enter) {
        // second tree is always resolved by the default algorithm
        if (tree == 1) {
            return super.resolveNode(1, enter);
        }
        // The map is keyed by the path being walked and holds the path to read from tree 0. A raw
        // Map is used, so the value is cast.
        String movedTo = (String) renames.get(currentPath);
        // rename detected, and retrieve new node within first tree
        if (movedTo != null && enter) {
            // Redirection happens only when entering a node. Non-entering resolution of a renamed
            // path still uses the default lookup.
            return resolveSubtree(0, movedTo);
        }

        return super.resolveNode(0, enter);
    }

    private NodeEntry resolveSubtree(int tree, String path) {
        // Starts from tree 0's root entry, not from the current position, so the mapped path is
        // treated as relative to the root.
        return resolvePath(((NodeEntry) trees.get(tree)).asEntry(), path);
    }

    /**
     * Walks a slash-separated path. For "a/b", it names "a" on the root and enters it, then names
     * "b" on that child and enters it, and returns the entry for "b". An empty path still yields
     * one empty segment from split.
     */
    private NodeEntry resolvePath(NodeEntry subtree, String path) {
        NodeEntry entry = subtree;
        String[] segments = path.split("/");
        for (String segment : segments) {
            entry.setName(segment);
            NodeEntry before = entry;
            entry = entry.enterChild();
            // reset name
            before.setName(null);
        }
        return entry;
    }
}
