package com.miratra.svngitkit.core.fetch;

import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.internal.Metadata;

/**
 * Path arguments are nullable in every path-taking method. findRef returns null for a commit id
 * with no stored metadata. RecordingMergeState relies on that null to mean "not yet processed".
 */
public interface RevisionStore {

    @Nullable
    Metadata findRef(@NotNull CommitId commitId);

    @NotNull
    CommitId createCommit(@NotNull CommitBuilder commitBuilder, String ref, @NotNull Metadata info);

    void setRef(@NotNull CommitId commitId, @NotNull Metadata info);

    @Nullable
    RefTarget findEntry(@Nullable String path, @NotNull Ref2 ref, long upper, @NotNull CommitId commitId);

    @NotNull
    List<RefTarget> listEntries(@Nullable String path, @NotNull Ref2 after, @NotNull RevisionRange promised);

    void removeEntry(@Nullable String path, @NotNull Ref2 ref);

    void moveEntry(@Nullable String path, @NotNull Ref2 from, @NotNull Ref2 to);

    // The store's operations under the other names their callers use. findEntry records the
    // commit of a revision in the path's revision map.

    @Nullable
    default Metadata find(@NotNull CommitId commitId) {
        return findRef(commitId);
    }

    @Nullable
    default Metadata findCommit(@NotNull CommitId commitId) {
        return findRef(commitId);
    }

    @Nullable
    default Metadata findMetadata(@NotNull CommitId commitId) {
        return findRef(commitId);
    }

    @Nullable
    default Metadata get(@NotNull CommitId commitId) {
        return findRef(commitId);
    }

    @Nullable
    default Metadata getMetadata(@NotNull CommitId commitId) {
        return findRef(commitId);
    }

    @Nullable
    default Metadata getNode(@NotNull CommitId commitId) {
        return findRef(commitId);
    }

    default void put(@NotNull CommitId commitId, @NotNull Metadata info) {
        setRef(commitId, info);
    }

    default RefTarget storeRevision(@Nullable String path, @NotNull Ref2 ref, long revision, @NotNull CommitId commitId) {
        return findEntry(path, ref, revision, commitId);
    }

    @NotNull
    default List<RefTarget> findEntries(@Nullable String path, @NotNull Ref2 ref, @NotNull RevisionRange range) {
        return listEntries(path, ref, range);
    }

    default void clearRevisions(@Nullable String path, @NotNull Ref2 ref) {
        removeEntry(path, ref);
    }

    /**
     * The stored commit mappings whose revision is at least the given one (004 chook.CommitMapping
     * reads the Git-made revisions not fetched yet so). Only stores that keep every mapping can
     * answer: the translator's note stores (006 NoteMappingStore, 002 NoteMetadataStorage)
     * override it.
     */
    @NotNull
    default java.util.Map<CommitId, com.miratra.svngitkit.core.internal.Metadata> getCommitsFrom(long revision) {
        throw new UnsupportedOperationException(getClass().getName() + " keeps no list of its commit mappings");
    }
}
