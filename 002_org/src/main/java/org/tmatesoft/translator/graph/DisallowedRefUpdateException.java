package org.tmatesoft.translator.graph;

import java.util.Set;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.tmatesoft.translator.chook.RepositoryLayout;

/**
 * Ref updates that the configured deletion or replacement filter refuses; the message lists each
 * ref with the SVN path it would delete or replace (twin of the 004 push.RejectedRefUpdateException,
 * over graph.RefKey).
 */
public class DisallowedRefUpdateException extends GitKitException2 {

  public DisallowedRefUpdateException(RefUpdateKind violationType, RepositoryLayout layout, Set<RefKey> violatedRefs) {
    // The message is built once at construction, and violatedRefs is not kept. Refs are listed in
    // the set's iteration order.
    super(buildMessage(violationType, layout, violatedRefs));
  }

  private static String buildMessage(RefUpdateKind violationType, RepositoryLayout layout, Set<RefKey> violatedRefs) {
    StringBuilder sb = new StringBuilder();
    // The heading is singular or plural by count. An empty set gives the plural heading and no ref
    // lines.
    if (violatedRefs.size() == 1) {
      sb.append("The following ref update is disallowed:");
    } else {
      sb.append("The following ref updates are disallowed:");
    }

    for (RefKey ref : violatedRefs) {
      sb.append("\n  ");
      sb.append(ref.getName());
      // A ref bound to an SVN path names that path. Otherwise only its type and the update kind
      // are given.
      BranchBinding location = layout.findBinding(ref.getName());
      if (location != null) {
        sb.append(": leads to ");
        sb.append(violationType.toString().toLowerCase());
        sb.append(" of SVN ");
        sb.append(ref.getType().toString().toLowerCase());
        sb.append(" '").append(location.getPath()).append("'");
      } else {
        sb.append(": leads to ");
        sb.append(ref.getType().toString().toLowerCase());
        sb.append(" ");
        sb.append(violationType.toString().toLowerCase());
        sb.append(" in SVN repository");
      }
    }

    // A blank line separates the ref list from the advice below.
    sb.append("\n\n");

    // Only replacements and deletions get advice. Any other kind ends after the ref list.
    if (violationType == RefUpdateKind.REPLACEMENT) {
      sb.append("If changes were forcefully pushed to Git repository, try to merge them with the upstream instead;\n");
      sb.append("If changes were result of fast-forward merge, retry merge with --no-ff option.");
      sb.append("\n\n");
      sb.append("You can allow branch replacements by adjusting the configuration file as follows:\n");
      // Two settings are listed because remote and local mirror modes keep the option in different
      // places.
      sb.append("  'svn.allowBranchReplacement = true' in remote mirror mode;\n");
      sb.append("  'git.<ID>.allowBranchReplacement = true' in local mirror mode.\n");
    }

    if (violationType == RefUpdateKind.DELETION) {
      sb.append("You can allow branch deletions by adjusting the configuration file as follows:\n");
      sb.append("  'svn.allowBranchDeletion = true' in remote mirror mode;\n");
      sb.append("  'git.<ID>.allowBranchDeletion = true' in local mirror mode.\n");
    }

    return sb.toString();
  }
}
