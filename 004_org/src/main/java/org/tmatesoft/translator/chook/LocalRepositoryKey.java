/*
 * A JGit cache key whose open builds the repository through RepositoryProvider.createBuilder,
 * switching to a bare repository when the path is not recognized as a Git directory. A
 * TranslatorException from the builder is wrapped in IOException, because the overridden open may
 * only throw IOException.
 */
package org.tmatesoft.translator.chook;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.RepositoryCache.FileKey;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.util.TranslatorException;

class LocalRepositoryKey extends FileKey {

  protected LocalRepositoryKey(File path, FS fs) {
    super(path, fs);
  }

  @Override
  public Repository open(boolean mustExist) throws IOException {
    try {
      File path = getFile();

      RepositoryBuilder builder = RepositoryProvider.createBuilder(path, mustExist);

      if (!FileKey.isGitRepository(path, FS.DETECTED)) {
        // Not recognized as a Git directory: open it as a bare repository.
        builder.setBare();
      }
      return builder.build();
    } catch (TranslatorException e) {
      throw new IOException(e);
    }
  }

}
