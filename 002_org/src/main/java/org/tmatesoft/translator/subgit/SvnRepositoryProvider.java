/*
 * Opens SVNKit repositories for the auto layout scan on behalf of a DirectoryUtil task. Each
 * opened repository gets spool settings from the task's context, a CancelChecker that runs the
 * task's cleaner on every cancellation poll, and the authentication manager and tunnel provider
 * fixed when the provider was built.
 */
package org.tmatesoft.translator.subgit;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.history.RepositoryProvider;
import org.tmatesoft.translator.repository.SpoolLocations;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

class SvnRepositoryProvider implements RepositoryProvider {
  /**
   * Shared by every repository this provider opens.
   */
  final ISVNAuthenticationManager authManager;
  final ISVNTunnelProvider tunnelProvider;
  final DirectoryUtil owner;

  SvnRepositoryProvider(DirectoryUtil owner, ISVNAuthenticationManager authManager, ISVNTunnelProvider tunnelProvider) {
    this.owner = owner;
    this.authManager = authManager;
    this.tunnelProvider = tunnelProvider;
  }

  @Override
  @SneakyThrows
  public SVNRepository openRepository(SVNURL url) {
    SVNRepository repository;
    try {
      repository = SVNRepositoryFactory.create(url);
      SpoolLocations.configureRepository(repository, owner.getContext(), null);
      // CancelChecker reads owner.owner, so owner must be non-null for polling to work.
      repository.setCanceller(new CancelChecker(this));
    } catch (SVNException e) {
      // A cancellation is rethrown as FormattedException with the same message. Every other SVN
      // error is wrapped as a TranslatorException.
      if (e.getCause() instanceof SVNCancelException) {
        throw new FormattedException(e.getMessage());
      }
      throw TranslatorException.wrap(e);
    }
    // Credentials and tunnelling are attached only after creation succeeded, just before the
    // repository is returned.
    repository.setAuthenticationManager(authManager);
    repository.setTunnelProvider(tunnelProvider);
    return repository;
  }
}
