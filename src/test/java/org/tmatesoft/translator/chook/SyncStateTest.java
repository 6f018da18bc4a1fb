package org.tmatesoft.translator.chook;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    @Test
    void failedRecoveryNoteKeepsItsFlagWhenReadBack() {
        UnsyncedCommit commit = UnsyncedCommit.create(BranchName.of("refs/heads/main"), "1",
                CommitId.of(ObjectId.fromString("0123456789abcdef0123456789abcdef01234567")));
        commit.markRecoveryFailed("svn server went away");
        // the note holds the state's text, and refreshState reads it back through of()
        assertTrue(SyncState.of(commit.getState().getText()).isRecoveryFailed());
    }
}
