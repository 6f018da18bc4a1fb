package com.miratra.svngitkit.core.commit;

import org.jetbrains.annotations.NotNull;

/**
 * A Subversion revision of a translated branch: its number and the branch path it was committed
 * to.
 */
public class RevisionInfo {

    private final long revision;
    @NotNull
    private final String path;

    public RevisionInfo(long revision, @NotNull String path) {
        this.revision = revision;
        this.path = path;
    }

    public long getRevision() {
        return revision;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * "r&lt;revision&gt;", the form Subversion revisions are shown in.
     */
    @NotNull
    public String getId() {
        return "r" + revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RevisionInfo that = (RevisionInfo) o;
        return revision == that.revision && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return 31 * path.hashCode() + (int) (revision ^ (revision >>> 32));
    }

    @Override
    public String toString() {
        return getId() + " " + path;
    }
}
