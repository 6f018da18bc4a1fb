/*
 * Describes a single ref change as commit details. The message names the ref kind, the ref's path
 * in the repository layout and a verb for the change type, followed by the copy source and
 * revision when there is one. The author is mapped through the given IdentityResolver and may be
 * null, and the date is returned as stored. Equality and hash code cover all six fields.
 */
package org.tmatesoft.translator.push2;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.commit.CommitDetails;

class ReferenceChangeInfo implements CommitDetails {
    private final ChangeType2 changeType;
    private final Ref2 ref;
    private final PersonIdent author;
    private final Date date;
    private final com.miratra.svngitkit.core.fetch.BranchBinding copyFrom;
    private final long copyRevision;

    public ReferenceChangeInfo(@NotNull ChangeType2 changeType, @NotNull Ref2 ref, @Nullable PersonIdent author, @NotNull Date date,
                               @Nullable com.miratra.svngitkit.core.fetch.BranchBinding copyFrom, long copyRevision) {
        this.changeType = changeType;
        this.ref = ref;
        this.author = author;
        this.date = date;
        this.copyFrom = copyFrom;
        this.copyRevision = copyRevision;
    }

    @Override
    @NotNull
    public String formatMessage(@NotNull RepositoryLayout repositoryLayout) {
        // For example, a created tag with a copy source reads Tag '/<pattern>' created from
        // /<pattern>:<revision>; without a source the suffix is empty.
        return describeChange(repositoryLayout) + describeCopySource();
    }

    @NotNull
    public String describeChange(@NotNull RepositoryLayout repositoryLayout) {

        final com.miratra.svngitkit.core.fetch.BranchBinding subpath = repositoryLayout.findBinding(ref.getRef());
        // When the layout has no binding for the ref, the name is the literal <unknown> with no
        // leading slash.
        final String refName = subpath == null ? "<unknown>" : "/" + subpath.getSvnPattern();

        return refTypeName(ref.getKind()) + " '" + refName + "' " + changeVerb();
    }

    @NotNull
    private String describeCopySource() {
        if (copyFrom == null) {
            return "";
        }
        // The revision is printed as stored; the -1 that RefChangeBuilder uses for no source never
        // appears, because copyFrom is null in that case.
        return " from /" + copyFrom.getSvnPattern() + ":" + copyRevision;
    }

    @NotNull
    private String changeVerb() {
        switch (changeType) {
            case CREATION:
                return "created";
            case DELETION:
                return "deleted";
            case UPDATE:
                // UPDATE reads as replaced, matching RefChangeBuilder.buildUpdate, which merges
                // removing the old commit with adding the new one.
                return "replaced";
            default:
                // Unreachable for the three current constants; a new ChangeType2 value without a
                // case here fails when the message is built.
                throw new UnsupportedOperationException();
        }
    }

    @NotNull
    private String refTypeName(@NotNull RefType refKind) {
        switch (refKind) {
            case BRANCH:
                return "Branch";
            case TAG:
                return "Tag";
            case SHELF:
                return "Shelf";
            default:
                // Only BRANCH, TAG and SHELF have names; any other RefType makes the message fail.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    @Nullable
    public String formatAuthor(@NotNull com.miratra.svngitkit.core.internal.authors.IdentityResolver a) {
        // A null author yields null without consulting the resolver.
        if (author == null) {
            return null;
        }
        return a.mapAuthorName(author);
    }

    @Override
    @NotNull
    public Date getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferenceChangeInfo that = (ReferenceChangeInfo) o;

        if (copyRevision != that.copyRevision) return false;
        if (author != null ? !author.equals(that.author) : that.author != null) return false;
        if (changeType != that.changeType) return false;
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (copyFrom != null ? !copyFrom.equals(that.copyFrom) : that.copyFrom != null) return false;
        if (ref != null ? !ref.equals(that.ref) : that.ref != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = changeType != null ? changeType.hashCode() : 0;
        result = 31 * result + (ref != null ? ref.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (copyFrom != null ? copyFrom.hashCode() : 0);
        // Folds the 64-bit revision into an int by xoring its two halves, as Long.hashCode does.
        result = 31 * result + (int) (copyRevision ^ (copyRevision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("GsReferenceChangeSvnCommitInfo");
        sb.append("{changeType=").append(changeType);
        sb.append(", commitDate=").append(date);
        sb.append(", authorIdent=").append(author);
        sb.append(", reference=").append(ref);
        sb.append(", copyFrom=").append(copyFrom);
        sb.append("@").append(copyRevision);
        sb.append('}');
        return sb.toString();
    }

}
