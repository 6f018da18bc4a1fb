/*
 * Immutable value naming a path at a revision, with an optional copy-source path and revision.
 * equals and hashCode use all four fields, so instances work as hash keys and duplicates collapse
 * in sets. toString gives a compact form for logs.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionKey {

    @NotNull
    private final String path;
    private final long revision;
    /**
     * Null when there is no copy source; copyRevision is still stored and compared even then.
     */
    @Nullable
    private final String copyPath;
    private final long copyRevision;

    public RevisionKey(@NotNull String path,
                       long revision,
                       @Nullable String copyPath,
                       long copyRevision) {
        this.path = path;
        this.revision = revision;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    @Nullable
    public String getCopyPath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // RevisionKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RevisionKey that = (RevisionKey) o;

        // The cheap long comparisons run before the string comparisons.
        if (copyRevision != that.copyRevision) {
            return false;
        }
        if (revision != that.revision) {
            return false;
        }
        // Two null copy paths count as equal, but null against non-null does not.
        if (copyPath != null ? !copyPath.equals(that.copyPath) : that.copyPath != null) {
            return false;
        }
        if (!path.equals(that.path)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        // Folds the 64-bit revision into 32 bits by XORing its high and low halves, as
        // Long.hashCode does; revision 5 contributes 5.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        result = 31 * result + (copyPath != null ? copyPath.hashCode() : 0);
        result = 31 * result + (int) (copyRevision ^ (copyRevision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        // For path trunk/a at revision 12 copied from branches/b at 7, this prints r12 trunk/a
        // branches/b@7; without a copy path it prints r12 trunk/a.
        result.append('r').append(revision);
        result.append(' ').append(path);
        if (copyPath != null) {
            result.append(' ').append(copyPath).append('@').append(copyRevision);
        }
        return result.toString();
    }
}
