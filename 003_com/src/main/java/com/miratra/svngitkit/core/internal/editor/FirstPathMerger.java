/*
 * Builds a new list holding at most one commit, last when present and otherwise first, followed by
 * all paths; for A, B and [p] it yields [B, p].
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.CommitId;

import java.util.ArrayList;
import java.util.List;

final class FirstPathMerger implements PathMerger {

    @Override
    public List mergePaths(CommitId first, CommitId last, List paths) {
        List result = new ArrayList();
        if (last != null) {
            result.add(last);
        } else if (first != null) {
            result.add(first);
        }
        result.addAll(paths);
        return result;
    }

}
