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

}
