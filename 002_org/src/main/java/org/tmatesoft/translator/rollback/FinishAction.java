package org.tmatesoft.translator.rollback;

import java.io.File;

import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.repository.HookInstaller;
import org.tmatesoft.translator.util.PlatformSupport;

/**
 * Undo step that runs HookInstaller.uninstallGitHooks() for the given SVN and Git roots.
 */
public class FinishAction implements RollbackAction {
  private final File svnRoot;
  private final PlatformSupport platform;
  private final File gitRoot;
  private final RepositoryConfig repositoryConfig;
  private final LocationOptions options;

  public FinishAction(File svnRoot, File gitRoot, PlatformSupport platform, RepositoryConfig repositoryConfig, LocationOptions options) {
    this.gitRoot = gitRoot;
    this.platform = platform;
    this.svnRoot = svnRoot;
    this.repositoryConfig = repositoryConfig;
    this.options = options;
  }

  @Override
  public void run() {
    // A fresh HookInstaller is built on each run from the stored settings, using the platform's
    // operating system.
    HookInstaller translation = HookInstaller.forGit(svnRoot, gitRoot, platform.getOperatingSystem(), repositoryConfig, options);
    translation.uninstallGitHooks();
  }
}
