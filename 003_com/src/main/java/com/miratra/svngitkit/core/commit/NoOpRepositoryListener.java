/*
 * Ignores every repository-open callback; RepositoryListener.DEFAULT is an instance of it.
 */
package com.miratra.svngitkit.core.commit;

import org.tmatesoft.svn.core.io.SVNRepository;

final class NoOpRepositoryListener implements RepositoryListener {

  @Override
  public void onOpen(SVNRepository repository, boolean merge) {
  }
}
