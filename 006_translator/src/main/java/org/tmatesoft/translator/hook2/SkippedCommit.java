package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;

/**
 * A commit that was not translated by itself: its changes went into the mapping told by the
 * event.
 */
public class SkippedCommit {

    @NotNull
    private final CommitId commit;
    @NotNull
    private final MappingEvent event;

    public SkippedCommit(@NotNull CommitId commit, @NotNull MappingEvent event) {
        this.commit = commit;
        this.event = event;
    }

    @NotNull
    public CommitId getCommit() {
        return commit;
    }

    @NotNull
    public CommitId getCommitHash() {
        // This returns the same object as getCommit. Both names are kept for callers.
        return commit;
    }

    @NotNull
    public MappingEvent getEvent() {
        return event;
    }

    @Override
    public String toString() {
        // The text contains the commit and the event, so two skips of one commit differ only by
        // their event.
        return "skipped commit " + commit + " (" + event + ")";
    }
}
