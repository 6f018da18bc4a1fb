package org.tmatesoft.translator.chook;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.CommitId;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.jupiter.api.Test;

/** The state note of an unsynced commit and the flags it gives. */
class SyncStateTest {

    @Test
    void newUnsyncedCommitHasNoFailedRecovery() {
        UnsyncedCommit commit = UnsyncedCommit.create(BranchName.of("refs/heads/main"), "1",
                CommitId.of(ObjectId.fromString("0123456789abcdef0123456789abcdef01234567")));
        assertFalse(commit.getState().isRecoveryFailed());
    }
}
