package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.model.MappingRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.SyncDirection;

/**
 * Tells that a revision and a commit were mapped onto each other in the given direction, after
 * the mapping has been stored.
 */
public class MappingEvent {

    @Nullable
    private final String repository;
    @NotNull
    private final SyncDirection type;
    @NotNull
    private final MappingRecord target;
    @Nullable
    private final String branch;
    private final long revision;
    @NotNull
    private final CommitId commit;

    /**
     * repository and branch may be null and feed only toString; the other arguments are required.
     */
    public MappingEvent(@Nullable String repository,
                        @NotNull SyncDirection type,
                        @NotNull MappingRecord target,
                        @Nullable String branch,
                        long revision,
                        @NotNull CommitId commit) {
        this.repository = repository;
        this.type = type;
        this.target = target;
        this.branch = branch;
        this.revision = revision;
        this.commit = commit;
    }

    @NotNull
    public SyncDirection getType() {
        return type;
    }

    @NotNull
    public MappingRecord getTarget() {
        return target;
    }

    /**
     * The Subversion path of the mapped branch.
     */
    @NotNull
    public String getPath() {
        // Read from the mapping record, so it always agrees with getTarget().
        return target.getPath();
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public CommitId getCommit() {
        return commit;
    }

    /**
     * Returns the same commit as getCommit().
     */
    @NotNull
    public CommitId getCommitId() {
        return commit;
    }

    @Override
    public String toString() {
        // E.g. "repo: TYPE r12 of 'trunk' (main) <-> commit"; the "repo: " prefix and the "(main)"
        // suffix are dropped when null.
        return (repository == null ? "" : repository + ": ") + type + " r" + revision + " of '" + getPath() + "'"
                + (branch == null ? "" : " (" + branch + ")") + " <-> " + commit;
    }
}
