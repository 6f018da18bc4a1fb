/*
 * Builds a new list with the first commit, then the last, each only when non-null, then all paths;
 * for A, B and [p] it yields [A, B, p].
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.CommitId;

import java.util.ArrayList;
import java.util.List;

final class LastPathMerger implements PathMerger {

    @Override
    public List mergePaths(CommitId first, CommitId last, List paths) {
        List result = new ArrayList();
        if (first != null) {
            result.add(first);
        }
        if (last != null) {
            result.add(last);
        }
        result.addAll(paths);
        return result;
    }

}
