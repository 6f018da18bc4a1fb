/*
 * Notified through onOpen with an SVN repository and a merge flag; DEFAULT ignores it.
 */
package com.miratra.svngitkit.core.commit;

import org.tmatesoft.svn.core.io.SVNRepository;

public interface RepositoryListener {

  RepositoryListener DEFAULT = new NoOpRepositoryListener();

  void onOpen(SVNRepository repository, boolean merge);
}
