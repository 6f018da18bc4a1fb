/*
 * Opens an SVNKit repository session for a URL and attaches the default authentication manager to
 * it; any SVNException raised there is rethrown wrapped as a translator exception.
 */
package org.tmatesoft.translator.layout.generator;

import lombok.SneakyThrows;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.history.RepositoryProvider;
import org.tmatesoft.translator.util.TranslatorException;

final class DefaultRepositoryProvider implements RepositoryProvider {

  @Override
  @SneakyThrows
  public SVNRepository openRepository(SVNURL url) {
    try {
      SVNRepository repository = SVNRepositoryFactory.create(url);
      repository.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager());
      return repository;
    } catch (SVNException e) {
      // @SneakyThrows lets whatever wrap returns escape this method without a throws clause.
      throw TranslatorException.wrap(e);
    }
  }
}
