package com.miratra.svngitkit.core.fetch;

import java.io.InputStream;

import com.miratra.svngitkit.core.internal.properties.WorkItem;

/**
 * ChangeFilter reads entry 0 as the source and entry 1 as the target.
 */
public interface FileChange {

    int getEntryCount();

    int getParentCount();

    TreeNode getEntry(int index);

    WorkItem getNodeInfo(int index);

    InputStream openContent(int index);

    String getPath();

}
