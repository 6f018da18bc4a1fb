package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.RefSpec;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * Reads and writes the URL of a remote that is a local svn repository: the key "repository" holds
 * its path (relative paths are taken from the work tree root) and the optional "translation-root"
 * the path inside it that is translated.
 */
class FallbackUrlFormat implements RemoteRefHandler {

  @Override
  public boolean matches(RemoteRefs refs) {
    // write casts to LocalRepositoryLocation, so it relies on this check having passed.
    return refs instanceof LocalRepositoryLocation;
  }

  @Override
  public RemoteRefs read(GitContext context, GitConfigStore config, String section, String subsection) {
    final String repositoryPath = config.getString(section, subsection, "repository");
    // A section without "repository" is not read as a local repository.
    if (repositoryPath == null) {
      return null;
    }
    final String translationRoot = config.getString(section, subsection, "translation-root");
    return LocalRepositoryLocation.create(context.getRepoLocation().getRootDirectory(), repositoryPath, translationRoot);
  }

  @Override
  public void write(GitContext context, GitConfigStore config, String section, String subsection, RemoteRefs refs) {
    final LocalRepositoryLocation location = (LocalRepositoryLocation) refs;
    // Stores the path as configured, not the resolved one, so a relative path stays relative to
    // the work tree.
    config.setString(section, subsection, "repository", location.getRepositoryPath());
    if (location.getTranslationRoot() != null) {
      config.setString(section, subsection, "translation-root", location.getTranslationRoot());
    } else {
      // An earlier translation root must not survive.
      config.unset(section, subsection, "translation-root");
    }
  }

  /**
   * The URL is the repository root with the translation root appended; the rewrite root is the
   * same URL and the fallback is the bare repository root.
   */
  static final class LocalRepositoryLocation implements RemoteRefs {
    private final RefSpec url;
    private final RefSpec root;
    private final String repositoryPath;
    private final String translationRoot;

    @SneakyThrows
    static LocalRepositoryLocation create(File localPath, String repositoryPath, String translationRoot) {
      File location;
      // Absolute paths are used as given. Relative ones are resolved against the work tree root
      // and canonicalized, which resolves ".." and symbolic links.
      if (SVNPathUtil.isAbsolute(repositoryPath)) {
        location = new File(repositoryPath);
      } else {
        try {
          location = new File(localPath, repositoryPath).getCanonicalFile();
        } catch (IOException e) {
          // @SneakyThrows lets checked exceptions from here leave without being declared.
          throw GitKitException2.wrap(e);
        }
      }
      final RefSpec root = RefSpec.fromFile(location);
      // For example, a root of ".../r" with translation root "p" gives ".../r/p". Without a
      // translation root, url and root are the same object.
      final RefSpec url = translationRoot == null ? root : root.appendPath(translationRoot);
      return new LocalRepositoryLocation(url, root, repositoryPath, translationRoot);
    }

    private LocalRepositoryLocation(RefSpec url, RefSpec root, String repositoryPath, String translationRoot) {
      this.url = url;
      this.root = root;
      this.repositoryPath = repositoryPath;
      this.translationRoot = translationRoot;
    }

    @Override
    public RefSpec getUrl() {
      return url;
    }

    @Override
    public RefSpec getRewriteRoot() {
      // The rewrite root includes the translation root. Only the fallback is the bare repository
      // root.
      return url;
    }

    @Override
    public RefSpec getRewriteFallback() {
      return root;
    }

    @Override
    public boolean isValid() {
      return false;
    }

    String getRepositoryPath() {
      return repositoryPath;
    }

    String getTranslationRoot() {
      return translationRoot;
    }
  }
}
