/*
 * A FetchListener that sends each revision event to RevisionReplayer.replayRevision in REPLAY
 * state, passing on only the prefix, old commit, branch and SVN index.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.editor.DispatchState;

class ReplayCallback implements FetchListener {

  final RevisionReplayer replayer;

  ReplayCallback(RevisionReplayer replayer) {
    this.replayer = replayer;
  }

  @Override
  public void onRevision(NamePrefix prefix, RefSpec2 ref, CommitId oldGitCommit, long svnCommitTime, boolean forward, Branch branch, long svnCommitIndex, boolean newBranch, boolean deleted) {
    replayer.replayRevision(prefix, oldGitCommit, branch, svnCommitIndex, DispatchState.REPLAY);
  }
}
