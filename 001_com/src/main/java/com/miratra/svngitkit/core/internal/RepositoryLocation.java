/*
 * Builds a Scope for a repository whose path comes from configuration. A relative path is resolved
 * against a local directory, and an optional translation root path is appended to the resulting
 * location. getTarget and getOldTarget return the translated location, getNewTarget returns the
 * untranslated one, and the scope never reports itself deleted. The raw path strings are kept so
 * they can be written back to configuration unchanged.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class RepositoryLocation implements Scope {

  @NotNull
  public static RepositoryLocation create(@NotNull File localPath, @NotNull String repositoryPath, @Nullable String translationRootPath) {
    File fileLocation = resolveLocation(localPath, repositoryPath);
    com.miratra.svngitkit.core.fetch.RepositoryLocation baseRoot = toRootPath(fileLocation);
    com.miratra.svngitkit.core.fetch.RepositoryLocation translatedRoot = applyTranslation(baseRoot, translationRootPath);

    return new RepositoryLocation(translatedRoot, baseRoot, repositoryPath, translationRootPath);
  }

  @NotNull
  private static com.miratra.svngitkit.core.fetch.RepositoryLocation applyTranslation(@NotNull com.miratra.svngitkit.core.fetch.RepositoryLocation target, @Nullable String translationRootPath) {
    // Without a translation root, the translated and base roots are the same location.
    if (translationRootPath == null) {
      return target;
    }

    return target.appendPath(translationRootPath);
  }

  private final com.miratra.svngitkit.core.fetch.RepositoryLocation translatedRoot;
  private final com.miratra.svngitkit.core.fetch.RepositoryLocation baseRoot;
  private final String repositoryPath;
  private final String translationRootPath;

  private RepositoryLocation(@NotNull com.miratra.svngitkit.core.fetch.RepositoryLocation translatedRoot, @NotNull com.miratra.svngitkit.core.fetch.RepositoryLocation baseRoot, @NotNull String repositoryPath, @Nullable String translationRootPath) {
    this.translatedRoot = translatedRoot;
    this.baseRoot = baseRoot;
    this.repositoryPath = repositoryPath;
    this.translationRootPath = translationRootPath;
  }

  @NotNull
  @Override
  public com.miratra.svngitkit.core.fetch.RepositoryLocation getTarget() {
    return translatedRoot;
  }

  @NotNull
  @Override
  public com.miratra.svngitkit.core.fetch.RepositoryLocation getOldTarget() {
    return getTarget();
  }

  @Nullable
  @Override
  public com.miratra.svngitkit.core.fetch.RepositoryLocation getNewTarget() {
    return baseRoot;
  }

  @Override
  public boolean isDeleted() {
    return false;
  }

  @NotNull
  public String getRepositoryPath() {
    return repositoryPath;
  }

  @Nullable
  public String getTranslationRootPath() {
    return translationRootPath;
  }

  @NotNull
  @SneakyThrows
  private static File resolveLocation(@NotNull File localPath, @NotNull String repositoryPath) {
    // An absolute repository path is used as given. A relative one is resolved under localPath and
    // canonicalized, which resolves .. segments and symbolic links; an IOException from that is
    // rethrown as GitKitException2.
    if (SVNPathUtil.isAbsolute(repositoryPath)) {
      return new File(repositoryPath);
    } else {
      try {
        return new File(localPath, repositoryPath).getCanonicalFile();
      } catch (IOException e) {
        throw GitKitException2.wrap(e);
      }
    }
  }

  @NotNull
  private static com.miratra.svngitkit.core.fetch.RepositoryLocation toRootPath(@NotNull File localPath) {
    return com.miratra.svngitkit.core.fetch.RepositoryLocation.fromFile(localPath);
  }
}
