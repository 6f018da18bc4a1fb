/*
 * Maps commit ids to commit info taken from a set of tail nodes: load rebuilds the whole map, and
 * find reads it.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.push.CommitInfo;

class EntryCache {
    
    @NotNull
    private Map<CommitId, CommitInfo> entries;

    public EntryCache() {
        // Starts with an immutable empty map, so find gives null for every id until load is
        // called.
        entries = Collections.emptyMap();
    }

    public void load(@NotNull Set<MutableTailNode> links) {
        entries = toMap(links);
    }

    @Nullable
    public CommitInfo find(CommitId commitId) {
        return entries.get(commitId);
    }
    
    private Map<CommitId, CommitInfo> toMap(@NotNull Set<MutableTailNode> links) {
        Map<CommitId, CommitInfo> result = new HashMap<CommitId, CommitInfo>(links.size());
        // Each node's graph is stored as its CommitInfo. If two nodes share a commit id, the later
        // one in iteration order wins.
        for (MutableTailNode current : links) {
            result.put(current.getCommitId(), current.getGraph());
        }
        return result;
    }

}
