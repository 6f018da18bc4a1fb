/*
 * Immutable value describing one reference change, used to format the commit message, author and
 * date. formatMessage joins the ref type, its repository path from the layout, the change verb and
 * an optional copy source. equals and hashCode cover all six fields, so equal descriptions compare
 * and hash alike.
 */
package org.tmatesoft.translator.commitsync;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.command2.CommandFormatter;
import org.tmatesoft.translator.chook.RepositoryLayout;

class ReferenceChangeCommitInfo implements CommandFormatter {

  private final ChangeType changeType;
  private final RefKey reference;
  private final PersonIdent authorIdent;
  private final Date commitDate;
  private final com.miratra.svngitkit.core.fetch.BranchBinding copySource;
  private final long copyRevision;

  public ReferenceChangeCommitInfo(ChangeType changeType, RefKey reference, PersonIdent authorIdent, Date commitDate, com.miratra.svngitkit.core.fetch.BranchBinding copySource, long copyRevision) {
    this.changeType = changeType;
    this.reference = reference;
    this.authorIdent = authorIdent;
    this.commitDate = commitDate;
    this.copySource = copySource;
    this.copyRevision = copyRevision;
  }

  @Override
  public String formatMessage(RepositoryLayout layout) {
    return describeReference(layout) + describeCopySource();
  }

  /**
   * Example: a branch bound to pattern branches/x, created from a trunk binding at revision 5,
   * renders as Branch '/branches/x' created from /trunk:5. With no binding the path reads
   * <unknown>.
   */
  public String describeReference(RepositoryLayout layout) {
    com.miratra.svngitkit.core.fetch.BranchBinding binding = layout.findBinding(reference.getName());

    String pathInRepo = binding == null ? "<unknown>" : "/" + binding.getSvnPattern();
    return describeRefType(reference.getType()) + " " + "'" + pathInRepo + "'" + " " + describeChangeType();
  }

  private String describeCopySource() {
    // Without a copy source there is no suffix, whatever copyRevision holds.
    if(copySource == null) return "";

    return " from " + "/" + copySource.getSvnPattern() + ":" + copyRevision;
  }

  private String describeChangeType() {
    // Maps CREATION, DELETION and UPDATE to created, deleted and replaced. The throw after the
    // switch is needed because Java still requires a return or throw after an enum switch.
    switch (changeType) {
      case CREATION:
        return "created";
      case DELETION:
        return "deleted";
      case UPDATE:
        return "replaced";
    }

    throw new UnsupportedOperationException();
  }

  private String describeRefType(RefType referenceType) {
    // Same pattern for ref types: BRANCH, TAG and SHELF become the capitalised word that starts
    // the message.
    switch (referenceType) {
      case BRANCH:
        return "Branch";
      case TAG:
        return "Tag";
      case SHELF:
        return "Shelf";
    }

    throw new UnsupportedOperationException();
  }

  @Override
  public String formatAuthor(com.miratra.svngitkit.core.internal.authors.IdentityResolver identFormat) {
    // A change with no author identity gives null instead of calling the resolver.
    if(authorIdent == null) return null;
    return identFormat.mapAuthorName(authorIdent);
  }

  @Override
  public Date getDate() {
    return commitDate;
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;

    ReferenceChangeCommitInfo that = (ReferenceChangeCommitInfo) o;

    if(copyRevision != that.copyRevision) return false;
    if(authorIdent != null ? !authorIdent.equals(that.authorIdent) : that.authorIdent != null) return false;
    if(changeType != that.changeType) return false;
    if(commitDate != null ? !commitDate.equals(that.commitDate) : that.commitDate != null) return false;
    if(copySource != null ? !copySource.equals(that.copySource) : that.copySource != null) return false;
    if(reference != null ? !reference.equals(that.reference) : that.reference != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = changeType != null ? changeType.hashCode() : 0;
    result = 31 * result + (reference != null ? reference.hashCode() : 0);
    result = 31 * result + (authorIdent != null ? authorIdent.hashCode() : 0);
    result = 31 * result + (commitDate != null ? commitDate.hashCode() : 0);
    result = 31 * result + (copySource != null ? copySource.hashCode() : 0);
    // Folds the 64-bit revision into an int by XORing its high and low halves.
    result = 31 * result + (int) (copyRevision ^ (copyRevision >>> 32));
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("GsReferenceChangeSvnCommitInfo");
    sb.append("{changeType=").append(changeType);
    sb.append(", commitDate=").append(commitDate);
    sb.append(", authorIdent=").append(authorIdent);
    sb.append(", reference=").append(reference);
    sb.append(", copyFrom=").append(copySource);
    // Copy source and revision print together as copyFrom=source@revision.
    sb.append("@").append(copyRevision);
    sb.append('}');
    return sb.toString();
  }
}
