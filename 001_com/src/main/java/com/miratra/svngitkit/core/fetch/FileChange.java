package com.miratra.svngitkit.core.fetch;

import java.io.InputStream;

import com.miratra.svngitkit.core.internal.properties.WorkItem;

/**
 * ChangeFilter reads entry 0 as the source and entry 1 as the target.
 */
public interface FileChange {

    /**
     * The walk exposes its entries as count, getValue and getItem; getDepth is the number of
     * parent levels above the current path.
     */
    int count();

    int getDepth();

    TreeNode getValue(int index);

    WorkItem getItem(int index);

    InputStream openContent(int index);

    String getPath();

    // The same accessors under the other names their callers use.

    default int getEntryCount() {
        return count();
    }

    default int getParentCount() {
        return getDepth();
    }

    default TreeNode getEntry(int index) {
        return getValue(index);
    }

    default TreeNode getNode(int index) {
        return getValue(index);
    }

    default TreeNode getSide(int index) {
        return getValue(index);
    }

    default WorkItem getNodeInfo(int index) {
        return getItem(index);
    }
}
