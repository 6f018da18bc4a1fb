package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RevisionMappingListener;

class ProgressCallback implements RevisionMappingListener {

    final SyncLocation outer;
    final boolean[] gcRequested;
    final boolean[] revisionMapped;

    ProgressCallback(SyncLocation outer, boolean[] gcRequested, boolean[] revisionMapped) {
        this.outer = outer;
        this.gcRequested = gcRequested;
        this.revisionMapped = revisionMapped;
    }

    /**
     * gcRequested is set once every 128 revisions, when revNum is a multiple of 128 (including
     * 0): 256 sets it, 257 does not. revisionMapped is set on every call. The one-element arrays
     * let the caller read the flags afterwards.
     */
    public void onRevisionMapped(CommitId info, BranchBinding direction, long revNum) {
        if ((revNum & 0x7F) == 0) {
            gcRequested[0] = true;
        }
        revisionMapped[0] = true;
    }
}
