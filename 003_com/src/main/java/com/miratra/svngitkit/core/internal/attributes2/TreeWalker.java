package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.commit.ChangeFilter;
import com.miratra.svngitkit.core.commit.ChangeSource;
import com.miratra.svngitkit.core.commit.NodeListener;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

/**
 * Walks several trees (NodeEntry cursors) in lockstep. At each step the entries of all trees that
 * share the smallest name are selected and handed to the visitor as one ChangeSource; index i is
 * always the i-th added tree. The filter decides which steps are reported (accept) and into which
 * directories the walk descends (acceptPair).
 */
public class TreeWalker implements ChangeSource {
    /**
     * List position is the index every per-tree accessor uses.
     */
    protected final List trees = new ArrayList();
    protected String currentPath;
    private ChangeFilter filter;
    private NodeListener visitor;
    private Comparator comparator;
    private boolean includeRoot;
    /**
     * Null outside walk, so getNode, getEntry and openContent only work inside visitor callbacks.
     */
    private Level current;
    private int depth;

    /**
     * Missing nodes sort first; a file and a directory of the same name compare equal.
     */
    public static final Comparator DEFAULT_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            final SvnNode x = (SvnNode) o1;
            final SvnNode y = (SvnNode) o2;
            if (x == y) {
                return 0;
            }
            // Replaced nodes count as missing and sort first. For example, compare(null, x) is -1.
            if (x == null || x.isReplaced()) {
                return -1;
            }
            if (y == null || y.isReplaced()) {
                return 1;
            }
            // This lets file "a" in one tree and directory "a" in another be selected at the same
            // step.
            if (x.getKind().isFile() != y.getKind().isFile() && x.getPath().equals(y.getPath())) {
                return 0;
            }
            return x.getPath().compareTo(y.getPath());
        }
    };

    public TreeWalker() {
        prepare();
    }

    /**
     * Drops the trees and restores the default filter, visitor and comparator.
     */
    public void prepare() {
        trees.clear();
        this.comparator = DEFAULT_COMPARATOR;
        this.filter = ChangeFilter.ACCEPT_ALL;
        this.visitor = NodeListener.NONE;
        this.current = null;
        this.depth = 0;
        this.currentPath = "";
    }

    public void addTree(NodeEntry tree) {
        trees.add(tree);
    }

    public void setSource(NodeEntry tree) {
        addTree(tree);
    }

    public int getTreeCount() {
        return trees.size();
    }

    public void setFilter(ChangeFilter filter) {
        this.filter = filter;
    }

    public void setVisitor(NodeListener visitor) {
        this.visitor = visitor;
    }

    public void setListener(NodeListener visitor) {
        setVisitor(visitor);
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    /**
     * With this set, the visitor also sees one node/node-end pair around the whole walk, with the
     * roots of all trees selected.
     */
    public void setIncludeDirectories(boolean includeRoot) {
        this.includeRoot = includeRoot;
    }

    public void setRecursive(boolean includeRoot) {
        setIncludeDirectories(includeRoot);
    }

    public void walk() {
        // With no trees nothing is visited, not even the root pair.
        if (trees.size() == 0) {
            return;
        }
        // The top level uses the added cursors themselves. Deeper levels get new cursors from
        // fork.
        current = new Level(trees.size());
        for (int i = 0; i < trees.size(); i++) {
            current.entries[i] = (NodeEntry) trees.get(i);
        }
        Level root = null;
        if (includeRoot) {
            root = new Level(trees.size());
            for (int i = 0; i < trees.size(); i++) {
                final NodeEntry entry = current.entries[i];
                entry.enterVirtual();
                current.nodes[i] = root.nodes[i] = entry.getEntry();
                current.selected[i] = root.selected[i] = true;
                // Dirty roots make the first advance call next on every cursor, which moves it off
                // the root.
                current.dirty[i] = root.dirty[i] = true;
                root.entries[i] = entry;
            }
            // Here the depth is 0 and the path is "".
            visitor.onNode(this);
        }
        while (true) {
            if (!current.advance()) {
                // The parent still sits on the directory it descended into, so that entry is
                // closed now.
                current = current.parent;
                if (current == null) {
                    break;
                }
                // The directory closes after its children, while the path still names it; ascend
                // only runs afterwards.
                visitor.onNodeEnd(this);
                ascend();
            } else {
                // The path is extended before onNode, so the visitor sees the full path. At "a",
                // entry "b" gives "a/b".
                descend();
                visitor.onNode(this);
                boolean directory = false;
                for (int i = 0; i < trees.size(); i++) {
                    // The walk descends if any tree has a directory here; in fork, trees holding a
                    // file or nothing get an empty cursor.
                    if (getNode(i).getKind().isDirectory()) {
                        directory = true;
                        break;
                    }
                }
                // acceptPair is asked only for directories.
                if (directory && filter.acceptPair(this)) {
                    current = current.fork();
                } else {
                    // Entries that are not descended into close right away, so the visitor always
                    // gets matched onNode and onNodeEnd calls.
                    visitor.onNodeEnd(this);
                    ascend();
                }
            }
        }
        if (includeRoot) {
            // The root level is restored so the final onNodeEnd sees the roots as selected.
            current = root;
            visitor.onNodeEnd(this);
        }
        current = null;
    }

    @Override
    public int getCount() {
        return trees.size();
    }

    /**
     * The number of directory levels above the current entry.
     */
    @Override
    public int getRevision() {
        // During walk this is 0 for the root pair, 1 for a top-level entry and 2 for an entry
        // inside it.
        return depth;
    }

    @Override
    public String getPath() {
        return currentPath;
    }

    /**
     * Trees whose entry is not selected at this step report SvnNode.NULL_NODE.
     */
    @Override
    public SvnNode getNode(int index) {
        if (current.selected[index]) {
            return current.nodes[index];
        }
        return SvnNode.NULL_NODE;
    }

    @Override
    public NodeEntry getEntry(int index) {
        return current.entries[index];
    }

    @Override
    public InputStream openContent(int index) {
        if (current.selected[index]) {
            return current.entries[index].openContent().openStream();
        }
        // A tree with no entry at this step reads as an empty stream.
        return SVNFileUtil.DUMMY_IN;
    }

    /**
     * The cursor for tree index one level down: the child of the selected entry, or an empty
     * cursor when the tree has no entry here (enter false).
     */
    protected NodeEntry resolveNode(int index, boolean enter) {
        return enter ? current.entries[index].enterChild() : NodeEntry.EMPTY;
    }

    private void ascend() {
        depth--;
        currentPath = PathUtils.getParent(currentPath);
    }

    private void descend() {
        for (int i = 0; i < trees.size(); i++) {
            // The first tree whose node is not replaced supplies the name. Selected nodes compare
            // equal, so they share the name under the default comparator.
            if (!getNode(i).isReplaced()) {
                currentPath = PathUtils.join(currentPath, getNode(i).getPath());
                break;
            }
        }
        depth++;
    }

    /**
     * One level of the walk: per tree its cursor, its current entry, whether that entry is the
     * current minimum (selected) and whether the cursor must move on (dirty).
     */
    private final class Level {
        final NodeEntry[] entries;
        final SvnNode[] nodes;
        final boolean[] selected;
        final boolean[] dirty;
        Level parent;

        Level(int count) {
            entries = new NodeEntry[count];
            nodes = new SvnNode[count];
            selected = new boolean[count];
            dirty = new boolean[count];
            for (int i = 0; i < count; i++) {
                // Starting dirty makes the first advance move every cursor onto its first entry.
                dirty[i] = true;
            }
        }

        Level fork() {
            final Level child = new Level(entries.length);
            for (int i = 0; i < entries.length; i++) {
                // Trees whose node is replaced get an empty cursor one level down.
                child.entries[i] = resolveNode(i, !getNode(i).isReplaced());
            }
            child.parent = this;
            return child;
        }

        /**
         * Moves to the next smallest entry the filter accepts; false when every tree is done.
         */
        boolean advance() {
            while (true) {
                for (int i = 0; i < entries.length; i++) {
                    // Only the cursors whose entry was taken at the last step move on. The others
                    // keep their entry to compare against the next minimum.
                    if (dirty[i]) {
                        entries[i].next();
                        nodes[i] = entries[i].getEntry();
                        dirty[i] = false;
                    }
                }
                final SvnNode min = findMinimum();
                // Null only when every node is replaced or missing; walk() is then called on each
                // cursor to close the level.
                if (min == null) {
                    for (NodeEntry entry : entries) {
                        entry.walk();
                    }
                    return false;
                }
                for (int i = 0; i < nodes.length; i++) {
                    // Under the default comparator a replaced node is never equal to min, so it is
                    // never selected.
                    if (comparator.compare(min, nodes[i]) == 0) {
                        selected[i] = true;
                        dirty[i] = true;
                    } else {
                        selected[i] = false;
                    }
                }
                // A rejected step gets no onNode and is not descended into; the loop goes on to
                // the next minimum.
                if (filter.accept(TreeWalker.this)) {
                    return true;
                }
            }
        }

        private SvnNode findMinimum() {
            // walk returns early when there are no trees, so a level always has at least one.
            Log.check(nodes.length > 0);
            SvnNode minimum = null;
            for (SvnNode node : nodes) {
                if (!node.isReplaced() && (minimum == null || comparator.compare(node, minimum) < 0)) {
                    minimum = node;
                }
            }
            return minimum;
        }
    }

    /**
     * walk under the name PropertiesManager uses; the visitors may read trees from the repository.
     */
    public void run() throws IOException, SVNException {
        walk();
    }
}
