/*
 * Describes one change: its ChangeType plus, for a copy, the source branch binding and revision.
 * The factories set these to null and -1 when there is no source. combine merges two successive
 * changes into one when the pair has a defined result. Instances are immutable values whose
 * equality and hash use all three fields.
 */
package org.tmatesoft.translator.push2;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionRef {

    public static RevisionRef modification() {
        return new RevisionRef(ChangeType.MODIFICATION, null, -1);
    }

    public static RevisionRef deletion() {
        return new RevisionRef(ChangeType.DELETION, null, -1);
    }

    public static RevisionRef forSource(@Nullable BranchBinding copyFrom, long copyRevision) {
        if (null == copyFrom) {
            return creation();
        }
        return creationFrom(copyFrom, copyRevision);
    }

    public static RevisionRef creationFrom(@NotNull BranchBinding copyFrom, long copyRevision) {
        return new RevisionRef(ChangeType.CREATION, copyFrom, copyRevision);
    }

    public static RevisionRef creation() {
        return new RevisionRef(ChangeType.CREATION, null, -1);
    }

    public static RevisionRef replacement(@Nullable BranchBinding copyFrom, long copyRevision) {
        return new RevisionRef(ChangeType.REPLACEMENT, copyFrom, copyRevision);
    }

    @NotNull
    private final ChangeType kind;
    @Nullable
    private final BranchBinding copyFrom;
    private final long copyRevision;

    public RevisionRef(@NotNull ChangeType kind, @Nullable BranchBinding copyFrom, long copyRevision) {
        this.kind = kind;
        this.copyFrom = copyFrom;
        this.copyRevision = copyRevision;
    }

    @NotNull
    public ChangeType getKind() {
        return kind;
    }

    @Nullable
    public BranchBinding getCopyFrom() {
        return copyFrom;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    /**
     * this is taken as the first change and that as the second. A deletion followed by a creation
     * yields a replacement that keeps the creation's copy source, so a creation from X@12 after a
     * deletion gives REPLACEMENT from X@12. A creation or replacement followed by a modification
     * stays as it was.
     */
    public RevisionRef combine(RevisionRef that) {
        if (this.kind == ChangeType.DELETION
            && that.getKind() == ChangeType.CREATION) {
            return replacement(that.getCopyFrom(), that.getCopyRevision());
        }

        if (this.kind == ChangeType.CREATION
            && that.getKind() == ChangeType.MODIFICATION) {
            return this;
        }

        if (this.kind == ChangeType.REPLACEMENT
            && that.getKind() == ChangeType.MODIFICATION) {
            return this;
        }

        // Every other pair, such as two modifications or a creation followed by a deletion, gives
        // null, so callers must check for it.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        RevisionRef that = (RevisionRef) obj;

        if (copyRevision != that.copyRevision) return false;
        if (kind != that.kind) return false;
        if (copyFrom != null ? !copyFrom.equals(that.copyFrom) : that.copyFrom != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = kind.hashCode();
        result = 31 * result + (copyFrom != null ? copyFrom.hashCode() : 0);
        // The long revision is folded into an int by XORing its high and low halves, as
        // Long.hashCode does.
        result = 31 * result + (int) (copyRevision ^ (copyRevision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // For example <CREATION copy from X@12>, or <MODIFICATION> when there is no copy source.
        builder.append("<");
        builder.append(kind);
        if (null != copyFrom) {
            builder.append(" copy from ").append(copyFrom);
            builder.append("@").append(copyRevision);
        }
        builder.append('>');
        return builder.toString();
    }

    // The change under the names the commit translator (commit.SvnCommitter) uses.

    public ChangeType getType() {
        return getKind();
    }

    public BranchBinding getLocation() {
        return getCopyFrom();
    }

    public long getSourceRevision() {
        return getCopyRevision();
    }
}
