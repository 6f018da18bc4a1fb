/*
 * Strategy that combines an optional first and last commit with a list of paths into one list.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.CommitId;

import java.util.List;

public interface PathMerger {

    static PathMerger FIRST_MERGER = new FirstPathMerger();
    static PathMerger LAST_MERGER = new LastPathMerger();

    List mergePaths(CommitId first, CommitId last, List paths);
}
