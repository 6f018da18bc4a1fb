/*
 * Holds one directory level of a parallel walk over several WorkItems. For each item it keeps the
 * current value, whether that value is selected for the entry being visited, and whether the item
 * must be advanced. advance picks the smallest pending value, fork makes the frame for an entered
 * directory, and parent links lead back to the enclosing level. The frame reads its owner's
 * comparator, mode and current state, so fork must run while this frame is the owner's current
 * one.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.Log;

import java.util.List;

class Frame {
    WorkItem[] items;
    final boolean[] selected;
    final boolean[] dirty;
    final TreeNode[] values;
    private Frame parent;
    private final int length;
    final TreeWalker owner;

    Frame(TreeWalker owner, int l, Frame prev) {
        this(owner, l);
        this.parent = prev;
    }

    Frame(TreeWalker owner, WorkItem[] items) {
        this(owner, items.length);
        this.items = items;
    }

    Frame(TreeWalker owner, List<WorkItem> items) {
        this(owner, items.size());
        for (int i = 0; i < length; i++) {
            this.items[i] = items.get(i);
        }
    }

    /**
     * Every slot starts dirty, so the first advance prepares each item before comparing.
     */
    Frame(TreeWalker owner, int count) {
        this.owner = owner;
        this.length = count;
        values = new TreeNode[count];
        dirty = new boolean[count];
        items = new WorkItem[count];
        selected = new boolean[count];
        for (int i = 0; i < count; i++) {
            dirty[i] = true;
            selected[i] = false;
        }
    }

    public Frame fork() {
        WorkItem[] newItems = new WorkItem[length];
        for (int i = 0; i < length; i++) {
            // A missing value gets WorkItem.NO_OP; otherwise the item's child is used, via the
            // owner's resolveItem.
            newItems[i] = owner.resolveItem(i, owner.getValue(i).isMissing());
        }
        Frame child = new Frame(owner, newItems);
        child.setParent(this);
        return child;
    }

    // Moves to the next smallest entry accepted by the walker's mode; false when all items are exhausted.
    public boolean advance() {
        while (true) {
            for (int i = 0; i < length; i++) {
                if (dirty[i]) {
                    items[i].prepare();
                    TreeNode newValue = items[i].getResult();
                    if (newValue != TreeNode.EMPTY) {
                        values[i] = newValue;
                    } else {
                        values[i] = TreeNode.EMPTY;
                    }
                    dirty[i] = false;
                }
            }
            // findMinimum returns null when every value is missing; then all items are finished
            // and the level is exhausted.
            TreeNode min = findMinimum(length);
            if (min == null) {
                for (WorkItem item : items) {
                    item.finish();
                }
                return false;
            }
            int l = values.length;
            // Every value equal to the minimum is selected and made dirty, so only those items
            // move on at the next call. Example: values a, b, a select items 0 and 2, and item 1
            // keeps b for later. If the mode rejects the entry, the loop picks the next one.
            for (int i = 0; i < l; i++) {
                if (compareValues(min, values[i]) == 0) {
                    selected[i] = true;
                    dirty[i] = true;
                } else {
                    selected[i] = false;
                }
            }
            if (owner.mode.accept(owner)) {
                return true;
            }
        }
    }

    public Frame getParent() {
        return parent;
    }

    private TreeNode findMinimum(int length) {
        Log.check(length > 0);
        TreeNode minimum = null;
        for (int i = 0; i < length; i++) {
            TreeNode newValue = values[i];
            if (!newValue.isMissing()) {
                if (minimum == null) {
                    minimum = values[i];
                } else if (compareValues(newValue, minimum) < 0) {
                    minimum = newValue;
                }
            }
        }
        return minimum;
    }

    private int compareValues(TreeNode x, TreeNode x1) {
        return owner.comparator.compare(x, x1);
    }

    public void setParent(Frame parent) {
        this.parent = parent;
    }
}
