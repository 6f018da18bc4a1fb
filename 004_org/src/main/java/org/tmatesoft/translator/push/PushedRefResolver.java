package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * Finds the SVN ref and revision that a Git commit was pushed as.
 */
public interface PushedRefResolver {

  /**
   * Returns the pushed reference for {@code commitId}, or {@code null} if there is none.
   *
   * @param commitId git commit id
   * @return pushed reference (if any)
   */
  PushedRef resolveRef(CommitId commitId);

}
