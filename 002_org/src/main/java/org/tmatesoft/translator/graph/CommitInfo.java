package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.push.ChangeContext;

/**
 * The Git side of a commit being sent to svn (author, committer, message, commit id), as the push
 * planner hands it to the commit translator and the revision property mapping. It is the change
 * context of the 004 push code under the names these callers use.
 */
public class CommitInfo extends ChangeContext {

  /**
   * The arguments pass straight to ChangeContext in the same order.
   */
  public CommitInfo(PersonIdent author, PersonIdent committer, String message, CommitId commitId) {
    super(author, committer, message, commitId);
  }

  /**
   * Same value as getCommitKey in ChangeContext, under the name the push planner uses.
   */
  public CommitId getCommitId() {
    return getCommitKey();
  }

  public String getRefName() {
    return getMessage();
  }
}
