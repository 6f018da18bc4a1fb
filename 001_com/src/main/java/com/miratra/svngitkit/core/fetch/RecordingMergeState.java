/*
 * Extends the replay state so that commits already recorded in the repository's revision store
 * count as processed, checking the in-memory set first.
 */
package com.miratra.svngitkit.core.fetch;

import java.util.Collection;

import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Metadata;

public class RecordingMergeState extends ReplaceCommitState {

    public RecordingMergeState(GitSvnRepository repository) {
        super(repository);
    }

    public RecordingMergeState(GitSvnRepository repository, CommitId lastProcessed, CommitId head, Collection<CommitId> pending) {
        super(repository, lastProcessed, head, pending);
    }

    @Override
    public boolean isProcessed(CommitId oldId) {
        if (super.isProcessed(oldId)) {
            return true;
        }
        if (repository == null) {
            return false;
        }
        // a commit already known to the revision store counts as processed
        final Metadata info = repository.getRevisionStore().findRef(oldId);
        // A hit is cached in processed so later calls skip the lookup; misses are not cached, and
        // unlike markProcessed the pending stack is left untouched.
        if (info == null) {
            return false;
        }
        processed.add(oldId);
        return true;
    }
}
