package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * {@code PushedRefListener} is notified of the pushed reference of a commit.
 */
public interface PushedRefListener {

  /**
   * Called with the commit and the pushed ref recorded for it.
   */
  void onPushed(CommitId commitId, PushedRef ref);

}
