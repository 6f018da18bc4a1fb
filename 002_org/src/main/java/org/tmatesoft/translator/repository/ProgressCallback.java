package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RevisionMappingListener;

class ProgressCallback implements RevisionMappingListener {

    final SyncLocation outer;
    final boolean[] flag1;
    final boolean[] flag2;

    ProgressCallback(SyncLocation outer, boolean[] flag1, boolean[] flag2) {
        this.outer = outer;
        this.flag1 = flag1;
        this.flag2 = flag2;
    }

    /**
     * flag1 is set once every 128 revisions, when revNum is a multiple of 128 (including 0): 256
     * sets it, 257 does not. flag2 is set on every call. The one-element arrays let the caller
     * read the flags afterwards.
     */
    public void onRevisionMapped(CommitId info, BranchBinding direction, long revNum) {
        if ((revNum & 0x7F) == 0) {
            flag1[0] = true;
        }
        flag2[0] = true;
    }
}
