/*
 * Does nothing on each commit callback; it backs CommitListener.DEFAULT.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.CommitInfo;

final class NoOpCommitListener implements CommitListener {

  @Override
  public void onCommit(SubmoduleEntry module, CommitInfo info, RefSpec location) {
  }
}
