package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.bf;
import com.miratra.svngitkit.core.internal.d.ag;

/**
 * Immutable parameters for a ref sync pass.
 */
public class RefSyncContext {

    private final bf repository;
    private final ag refs;
    private final boolean forceRefresh;
    private final int depth;

    public RefSyncContext(bf repository,
                          ag refs,
                          boolean forceRefresh,
                          int depth) {
        this.repository = repository;
        this.refs = refs;
        this.forceRefresh = forceRefresh;
        this.depth = depth;
    }

    public bf getRepository() {
        return repository;
    }

    public ag getRefs() {
        return refs;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public int getDepth() {
        return depth;
    }
}
