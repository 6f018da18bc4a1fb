/*
 * Receives a submodule entry, commit info and location through onCommit; DEFAULT ignores every
 * call.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.CommitInfo;

public interface CommitListener {

  CommitListener DEFAULT = new NoOpCommitListener();

  void onCommit(SubmoduleEntry module, CommitInfo info, RefSpec location);
}
