/*
 * Walks several WorkItems side by side in the order of its comparator, which sorts by name by
 * default. It keeps a stack of Frames, one per directory level, and reports each entry to a
 * DiffListener. Each step selects the items that share the smallest value; the ChangeFilter mode
 * decides which entries are kept and which directories are entered. While a step is open, getPath,
 * getDepth and getValue describe it. An optional checkpoint brackets the whole walk with one more
 * enter and leave at the top level.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.ChangeFilter;
import com.miratra.svngitkit.core.fetch.DiffListener;
import com.miratra.svngitkit.core.fetch.FileChange;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class TreeWalker implements FileChange {
    ChangeFilter mode;
    private DiffListener strategy;
    protected final ArrayList<WorkItem> items = new ArrayList<>();
    Comparator<TreeNode> comparator;
    private boolean needsCheckpoint = false;
    protected Frame current;
    private int depth;
    protected String path;

    // Empty nodes sort first; nodes of different kind with the same name compare equal.
    public static final Comparator<TreeNode> DEFAULT_COMPARATOR = new Comparator<TreeNode>() {
        @Override
        public int compare(TreeNode x, TreeNode x1) {
            if (x == x1) {
                return 0;
            }
            if (x == null || x.isMissing()) {
                return -1;
            }
            if (x1 == null || x1.isMissing()) {
                return 1;
            }
            // A file and a directory with the same name compare as 0, so both are selected in one
            // step; other names compare by String.compareTo.
            if (x.getKind().isFile() != x1.getKind().isFile() && x.getName().equals(x1.getName())) {
                return 0;
            }
            return x.getName().compareTo(x1.getName());
        }
    };

    public TreeWalker() {
        reset();
    }

    @Override
    public int count() {
        return this.items.size();
    }

    @Override
    public int getDepth() {
        return this.depth;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    public void setStrategy(DiffListener strategy) {
        this.strategy = strategy;
    }

    public void setMode(ChangeFilter mode) {
        this.mode = mode;
    }

    public void setNeedsCheckpoint(boolean needsCheckpoint) {
        this.needsCheckpoint = needsCheckpoint;
    }

    public void addItem(WorkItem item) {
        items.add(item);
    }

    /**
     * Each entered entry gets exactly one leave: right away unless it is a directory accepted by
     * mode.shouldDescend, and otherwise when its child frame is exhausted and control returns to
     * the parent.
     */
    public void walk() {
        // With no items the strategy is never called.
        if (this.items.size() == 0) {
            return;
        }
        current = new Frame(this, items);
        Frame checkpoint = null;
        if (needsCheckpoint) {
            checkpoint = new Frame(this, items.size(), null);
            fillFrame(checkpoint);
            strategy.enter(this);
        }
        while (true) {
            if (!current.advance()) {
                // An exhausted frame closes the directory that opened it, so path and depth step
                // back up.
                current = current.getParent();
                if (current == null) {
                    break;
                }
                strategy.leave(this);
                unwind();
            } else {
                descend();
                strategy.enter(this);
                boolean found = false;
                for (int index = 0; index < items.size(); index++) {
                    if (getValue(index).getKind().isDirectory()) {
                        found = true;
                        break;
                    }
                }
                if (found && mode.shouldDescend(this)) {
                    current = current.fork();
                } else {
                    strategy.leave(this);
                    unwind();
                }
            }
        }

        // The checkpoint frame becomes current so that the closing leave reads the values taken at
        // the start.
        if (needsCheckpoint) {
            current = checkpoint;
            strategy.leave(this);
        }
        current = null;
    }

    private void unwind() {
        depth--;
        path = PathUtils.getParent(path);
    }

    private void descend() {
        for (int index = 0; index < items.size(); index++) {
            if (!getValue(index).isMissing()) {
                // The path is extended by the name of the first non-missing selected value, once
                // per entry.
                path = PathUtils.join(path, getValue(index).getName());
                break;
            }
        }
        depth++;
    }

    // Marks every item as selected and dirty in both the current frame and the given one.
    private Frame fillFrame(Frame frame) {
        // Values come from update and getResult. The root stays dirty, so its first advance still
        // prepares every item and overwrites these values.
        for (int index = 0; index < items.size(); index++) {
            WorkItem item = items.get(index);
            item.update();
            current.values[index] = frame.values[index] = item.getResult();
            current.selected[index] = frame.selected[index] = true;
            current.dirty[index] = frame.dirty[index] = true;
        }
        return frame;
    }

    /**
     * needsCheckpoint keeps its value; everything else returns to the defaults.
     */
    public void reset() {
        items.clear();
        this.comparator = DEFAULT_COMPARATOR;
        this.mode = ChangeFilter.DEFAULT;
        this.strategy = DiffListener.DEFAULT;
        this.current = null;
        this.depth = 0;
        this.path = "";
    }

    @Override
    public TreeNode getValue(int index) {
        // Only valid while current is set during walk; unselected items read as TreeNode.EMPTY.
        if (current.selected[index]) {
            return current.values[index];
        }
        return TreeNode.EMPTY;
    }

    @Override
    public WorkItem getItem(int index) {
        return current.items[index];
    }

    @Override
    public InputStream openContent(int index) {
        if (current.selected[index]) {
            return current.items[index].getContent().getStream();
        } else {
            return SVNFileUtil.DUMMY_IN;
        }
    }

    public void addItems(List<WorkItem> list) {
        this.items.addAll(list);
    }

    public void setComparator(Comparator<TreeNode> comparator) {
        this.comparator = comparator;
    }

    protected WorkItem resolveItem(int index, boolean isNil) {
        // A missing entry gets NO_OP, so that side contributes only TreeNode.EMPTY below it.
        return isNil ? WorkItem.NO_OP : current.items[index].getChild();
    }
}
