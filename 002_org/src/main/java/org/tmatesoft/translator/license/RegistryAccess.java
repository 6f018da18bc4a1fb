/*
 * Maps a file-scheme registry directory to per-repository and per-project locations beneath it,
 * and opens them as PathMapper or RepositoryLicense objects. create refuses any other scheme, so
 * each instance refers to a local directory. Every lookup joins the registry directory with the
 * repository id's string or the project name, and hands the stored PlatformSupport to the opened
 * object.
 */
package org.tmatesoft.translator.license;

import java.io.File;

import org.tmatesoft.translator.config.PathMapper;
import org.tmatesoft.translator.repository.RepositoryId;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class RegistryAccess {

  public static RegistryAccess create(PlatformSupport platform, RegistryUrl registryUrl) throws TranslatorException {
    if (!RegistryUrl.fileScheme.equals(registryUrl.getScheme())) {
      throw TranslatorException.of("Invalid registry scheme provided '%s'", registryUrl.getScheme());
    }

    return new RegistryAccess(platform, registryUrl);
  }

  private final PlatformSupport fileCleaner;
  private final RegistryUrl registry;

  private RegistryAccess(PlatformSupport fileCleaner, RegistryUrl registry) {
    this.fileCleaner = fileCleaner;
    this.registry = registry;
  }

  public RegistryUrl getRegistry() {
    return registry;
  }

  private File getRegistryDir() {
    // getAbsoluteFile resolves a relative registry path against the process working directory, so
    // the same registry URL can point to different places depending on where the program starts.
    return new File(registry.getPath()).getAbsoluteFile();
  }

  private File getRepositoryDir(RepositoryId repositoryId) {
    File root = getRegistryDir();
    return new File(root, repositoryId.toString());
  }

  public PathMapper openRepository(RepositoryId repositoryId) {
    File repositoryDir = getRepositoryDir(repositoryId);
    return PathMapper.fromFile(fileCleaner, repositoryDir);
  }

  private File getProjectDir(String projectName) {
    return new File(getRegistryDir(), projectName);
  }

  public RepositoryLicense openProject(String projectName) {
    File projectDir = getProjectDir(projectName);
    return RepositoryLicense.open(fileCleaner, projectDir, projectName);
  }

  public void reconcile(PathMapper config, PathMapper base, RepositoryLicense license) {
  }

  public boolean canReconcile(PathMapper config, PathMapper base, RepositoryLicense license) {
    return false;
  }

  public PathMapper getLicenseConfig(RepositoryId repositoryId) {
    // Delegates to openRepository; nothing is cached, so each call repeats the lookup.
    return openRepository(repositoryId);
  }

  public RepositoryLicense getRepositoryLicense(String projectName) {
    return openProject(projectName);
  }
}
