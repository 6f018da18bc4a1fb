/*
 * Value object for one SVN layout change: a path at a revision, optionally copied from copyPath at
 * copyRevision. Equality and hashing use all four fields, so it can serve as a set element or map
 * key.
 */
package org.tmatesoft.translator.repository;

/** Immutable SVN layout change entry with path, revision, and optional copy-from info. */
public class SvnLayoutChange {

    private final String path;
    private final long revision;
    private final String copyPath;
    private final long copyRevision;

    public SvnLayoutChange(String path, long revision, String copyPath, long copyRevision) {
        this.path = path;
        this.revision = revision;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
    }

    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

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
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SvnLayoutChange that = (SvnLayoutChange) o;

        // copyRevision is compared even when copyPath is null. Two changes without a copy source
        // but with different copyRevision values are therefore unequal.
        if (copyRevision != that.copyRevision) {
            return false;
        }
        if (revision != that.revision) {
            return false;
        }
        if (copyPath != null ? !copyPath.equals(that.copyPath) : that.copyPath != null) {
            return false;
        }
        // path is dereferenced here and in hashCode, so it must be non-null.
        if (!path.equals(that.path)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        // Each long is folded to an int by XORing its high and low halves before the usual
        // multiplier of 31.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        result = 31 * result + (copyPath != null ? copyPath.hashCode() : 0);
        result = 31 * result + (int) (copyRevision ^ (copyRevision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("r");
        builder.append(revision);
        builder.append(' ');
        builder.append(path);
        // Example: revision 12, path 'branches/x' and copy 'trunk' at 10 give 'r12 branches/x
        // trunk@10'. Without copyPath, the copy part is left out.
        if (copyPath != null) {
            builder.append(' ');
            builder.append(copyPath);
            builder.append('@');
            builder.append(copyRevision);
        }
        return builder.toString();
    }
}
