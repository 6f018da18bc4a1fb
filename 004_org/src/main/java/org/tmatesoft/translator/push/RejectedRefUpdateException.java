/*
 * Builds one error message listing each refused ref update for a single RejectionKind, then adds
 * configuration advice for replacement and deletion refusals. It raises that message as a
 * GitKitException2. For each ref, the layout decides whether the line can name the SVN path the
 * ref is bound to.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.Set;

import org.tmatesoft.translator.chook.RepositoryLayout;

public class RejectedRefUpdateException extends GitKitException2 {

  public RejectedRefUpdateException(RejectionKind violationType, RepositoryLayout layout, Set<Ref2> violatedRefs) {
    super(buildMessage(violationType, layout, violatedRefs));
  }

  private static String buildMessage(RejectionKind violationType, RepositoryLayout layout, Set<Ref2> violatedRefs) {
    StringBuilder sb = new StringBuilder();
    // The header switches between singular and plural by count, so an empty set gets the plural
    // header followed by no ref lines.
    if (violatedRefs.size() == 1) {
      sb.append("The following ref update is disallowed:");
    } else {
      sb.append("The following ref updates are disallowed:");
    }

    for (Ref2 ref : violatedRefs) {
      sb.append("\n  ");
      sb.append(ref.getRef());
      // With a binding, a deletion line reads "<ref>: leads to deletion of SVN <kind> '<path>'".
      // Without one it reads "<ref>: leads to <kind> deletion in SVN repository". Both words come
      // from toString, lowercased.
      BranchBinding location = layout.findBinding(ref.getRef());
      if (location != null) {
        sb.append(": leads to ");
        sb.append(violationType.toString().toLowerCase());
        sb.append(" of SVN ");
        sb.append(ref.getKind().toString().toLowerCase());
        sb.append(" '").append(location.getPath()).append("'");
      } else {
        sb.append(": leads to ");
        sb.append(ref.getKind().toString().toLowerCase());
        sb.append(" ");
        sb.append(violationType.toString().toLowerCase());
        sb.append(" in SVN repository");
      }
    }

    sb.append("\n\n");

    // Only REPLACEMENT and DELETION get advice; any other kind ends after the list and a blank
    // line.
    if (violationType == RejectionKind.REPLACEMENT) {
      sb.append("If changes were forcefully pushed to Git repository, try to merge them with the upstream instead;\n");
      sb.append("If changes were result of fast-forward merge, retry merge with --no-ff option.");
      sb.append("\n\n");
      sb.append("You can allow branch replacements by adjusting SubGit configuration file as follows:\n");
      sb.append("  'svn.allowBranchReplacement = true' in remote mirror mode;\n");
      sb.append("  'git.<ID>.allowBranchReplacement = true' in local mirror mode.\n");
    }

    if (violationType == RejectionKind.DELETION) {
      sb.append("You can allow branch deletions by adjusting SubGit configuration file as follows:\n");
      sb.append("  'svn.allowBranchDeletion = true' in remote mirror mode;\n");
      sb.append("  'git.<ID>.allowBranchDeletion = true' in local mirror mode.\n");
    }

    return sb.toString();
  }

}
