/*
 * Resolves commit info from an in-memory cache of preloaded tail nodes first and, on a miss, from
 * the SyncEngine it wraps. The cache is empty until loadCache runs, so lookups before that always
 * go to the source. Each loadCache call replaces the earlier entries.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.MutableTailNode;
import org.tmatesoft.translator.push.CommitInfo;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.ContextResolver;
import org.tmatesoft.translator.push.SyncEngine;

public class CommitLookup implements ContextResolver {

    private final SyncEngine source;
    private final EntryCache cache;

    public CommitLookup(@NotNull SyncEngine source) {
        this.source = source;
        this.cache = new EntryCache();
    }

    @Override
    @NotNull
    public CommitInfo forCommit(CommitNode commitId) {
        // Only the node's commit id is used as the cache key, and answers from the source are not
        // added to the cache.
        CommitInfo result = cache.find(commitId.getCommitId());
        if (result == null) {
            result = source.forCommit(commitId);
        }
        return result;
    }

    @Override
    @NotNull
    public CommitInfo forCommitId(CommitId commitId) {
        CommitInfo result = cache.find(commitId);
        if (result == null) {
            result = source.forCommitId(commitId);
        }
        return result;
    }

    public void loadCache(Set<MutableTailNode> links) {
        this.cache.load(links);
    }


}
