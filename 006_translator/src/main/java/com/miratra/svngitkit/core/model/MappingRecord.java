package com.miratra.svngitkit.core.model;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;

/**
 * One stored mapping: the Subversion branch path and revision and the Git commit they map to.
 */
public class MappingRecord {

    @NotNull
    private final String path;
    private final long revision;
    @NotNull
    private final CommitId commitId;

    public MappingRecord(@NotNull String path, long revision, @NotNull CommitId commitId) {
        this.path = path;
        this.revision = revision;
        this.commitId = commitId;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public CommitId getCommitId() {
        return commitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MappingRecord that = (MappingRecord) o;
        // All three fields take part, matching hashCode. The same path and revision mapped to a
        // different commit make a different record.
        return revision == that.revision && path.equals(that.path) && commitId.equals(that.commitId);
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        // Folds the 64-bit revision into 32 bits the way Long.hashCode does; for example, revision
        // 5 contributes 5.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        result = 31 * result + commitId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // For example, revision 12 on trunk prints as "r12 trunk " followed by the commit id.
        return "r" + revision + " " + path + " " + commitId;
    }

    /**
     * The branch path, as 002 TranslationRecord reads it.
     */
    @NotNull
    public String getValue() {
        // Same as getPath.
        return getPath();
    }
}
