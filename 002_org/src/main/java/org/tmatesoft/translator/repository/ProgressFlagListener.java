/*
 * Sets a shared one-element boolean flag while revisions are mapped, so the task that passed in
 * the array can read it after the fetch ends.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.RevisionMappingListener;

class ProgressFlagListener implements RevisionMappingListener {

    final boolean[] flag;
    final SvnSyncTask owner;

    ProgressFlagListener(SvnSyncTask owner, boolean[] flag) {
        this.owner = owner;
        this.flag = flag;
    }

    public void onRevisionMapped(CommitId revision, BranchBinding repository, long revisionScanned) {
        // set the flag on every 128th revision
        if ((revisionScanned & 127) == 0) {
            flag[0] = true;
        }
    }
}
