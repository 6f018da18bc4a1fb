/*
 * Writes a text report of one Git commit to the log when it is handed a commit id and its push
 * result. The shared RevWalk loads the commit. The header gives the commit id, the push result,
 * the author and the date, followed by the parents. The shared TreeWalk then lists paths that
 * differ between the first parent's tree and the commit's tree, and the full message closes the
 * report. Both walkers come from the caller and are reused, so the TreeWalk is reset on every
 * call. Read failures become GitKitException2.
 */
package org.tmatesoft.translator.repository;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.translator.graph.CommitConsumer;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.log.Log;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;

class CommitStateReporter implements CommitConsumer {

  private final TreeWalk treeWalk;
  private final RevWalk revWalk;

  CommitStateReporter(TreeWalk treeWalk, RevWalk revWalk) {
    this.treeWalk = treeWalk;
    this.revWalk = revWalk;
  }

  @Override
  public void accept(CommitId commitState, PushedCommit dcommit) {
    // A null id logs nothing and raises nothing.
    if (commitState == null) {
      return;
    }

    RevCommit externalCommit;
    try {
      externalCommit = revWalk.parseCommit(commitState.getObjectId());
    } catch (IOException ioe) {
      // A commit that cannot be read is rethrown as GitKitException2, so no report is logged for it.
      throw new GitKitException2("Failed to log Git repository state after dcommit failure", ioe);
    }
    if (externalCommit == null) {
      return;
    }
    // Only the first parent is compared. A root commit leaves this null, so the changed-path
    // section is skipped.
    RevCommit first = null;
    if (externalCommit.getParentCount() != 0) {
      first = externalCommit.getParent(0);
    }

    String from = "(not available)";
    String date = "(not available)";

    PersonIdent author = externalCommit.getAuthorIdent();
    // Falls back to the committer when there is no author. If both are missing, the "(not
    // available)" defaults stay.
    if (author == null) {
      author = externalCommit.getCommitterIdent();
    }
    if (author != null) {
      from = author.toExternalString();
      Date when = author.getWhen();
      if (when != null) {
        date = SVNDate.formatHumanDate(when, null);
      }
    }

    String message = externalCommit.getFullMessage();
    // A null push result prints as "not pushed".
    String dcommitString = dcommit == null ? "not pushed" : dcommit.toString();

    StringBuilder report = new StringBuilder();
    report.append("\n");
    report.append(externalCommit.getId().name() + " | " + dcommitString + " | " + from + " | " + date);
    report.append("\n");
    report.append("parents: ");
    RevCommit[] parents = externalCommit.getParents();
    // The separator goes only between ids, so two parents print as "a | b" and a root commit
    // prints nothing after "parents: ".
    for (int i = 0; i < parents.length; i++) {
      RevCommit parent = parents[i];
      report.append(parent.getId().name());
      if (i != parents.length - 1) {
        report.append(" | ");
      }
    }
    try {
      ObjectId fromId = treeIdOf(first);
      ObjectId toId = treeIdOf(externalCommit);

      report.append("\n");
      report.append("tree: from ");
      // The ternary has type String, so a missing tree appends the literal text "null".
      report.append(fromId == null ? null : fromId.name());
      report.append(" to ");
      report.append(toId == null ? null : toId.name());
      report.append("\n");

      if (fromId != null && toId != null) {
        report.append("Changed paths:\n");
        // With two trees, index 0 is the parent side and index 1 is the commit side, as read
        // below.
        treeWalk.reset(fromId, toId);
        // ANY_DIFF skips entries that are identical in both trees, so only changed paths are
        // listed.
        treeWalk.setFilter(TreeFilter.ANY_DIFF);
        while (treeWalk.next()) {
          String path = treeWalk.getPathString();
          ObjectId fromObject = treeWalk.getObjectId(0);
          ObjectId to = treeWalk.getObjectId(1);

          report.append("   ");
          // The letter shows which side has an object: A means only the commit side, D means only
          // the parent side, and M means both.
          if (fromObject == null && to != null) {
            report.append("A ");
          } else if (fromObject != null && to == null) {
            report.append("D ");
          } else if (fromObject != null && to != null) {
            report.append("M ");
          } else {
            report.append("WTF? ");
          }
          report.append(path);
          report.append(" ");
          report.append(fromObject == null ? null : fromObject.name());
          report.append(" => ");
          report.append(to == null ? null : to.name());
        }
      }
    } catch (IOException ioe) {
      throw new GitKitException2("Failed to report git state after dcommit failure", ioe);
    }

    report.append("\n" + message + "\n");

    // The report goes out in one info call, so it is a single log entry.
    Log.getInstance().info(report.toString());
  }

  /**
   * Parses the commit again so its tree is loaded, and returns null for a null commit. copy()
   * gives an id that is independent of the RevTree object.
   */
  private ObjectId treeIdOf(RevCommit object) throws IOException {
    if (object == null) {
      return null;
    }
    RevTree tree = revWalk.parseCommit(object).getTree();
    if (tree == null) {
      return null;
    }
    return tree.getId().copy();
  }

}
