package org.tmatesoft.translator.rollback;

import java.io.File;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.repository.HookInstaller;
import org.tmatesoft.translator.util.PlatformSupport;

/**
 * Undo step that runs HookInstaller.uninstallSvnHooks() for one root, without a Git root or LocationOptions.
 */
public class LoadAction implements RollbackAction {
  private final File root;
  private final PlatformSupport platform;
  private final RepositoryConfig repositoryConfig;

  public LoadAction(File root, PlatformSupport platform, RepositoryConfig repositoryConfig) {
    this.root = root;
    this.platform = platform;
    this.repositoryConfig = repositoryConfig;
  }

  @Override
  public void run() {
    // Built fresh when the step runs, so it uses the stored settings rather than any earlier
    // HookInstaller.
    HookInstaller translation = HookInstaller.forSvn(root, platform.getOperatingSystem(), repositoryConfig);
    translation.uninstallSvnHooks();
  }
}
