package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.git.GitRunner;
import com.miratra.svngitkit.core.git.ProcessGitRunner;
import com.miratra.svngitkit.core.git.SgkRepository;
import com.miratra.svngitkit.core.internal.SgkDirectory;

import java.io.File;
import java.util.Collection;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LaunchConfig;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryAccessor implements GitRepositoryAccess {

  @NotNull
  @Override
  public Repository openRepository(@NotNull RepositoryKey repositoryKey, boolean mustExist) {
    BaseRepositoryBuilder baseRepositoryBuilder = new BaseRepositoryBuilder();
    baseRepositoryBuilder.setGitDir(repositoryDir(repositoryKey));
    baseRepositoryBuilder.setMustExist(mustExist);
    baseRepositoryBuilder.setBare();

    // The JGit view and the git process runner share the same directory. The runner gets no launch
    // config, so it always uses plain "git".
    return new SgkRepository(baseRepositoryBuilder, createGitRunner(repositoryKey,
        null
    ));
  }

  @NotNull
  @Override
  public RepositoryFinder createRepositoryFinder(@NotNull RepositoryKey repositoryKey) {
    return new RepositoryLocation(repositoryDir(repositoryKey));
  }

  @NotNull
  @Override
  public GitRunner createGitRunner(@NotNull RepositoryKey repositoryKey, @Nullable LaunchConfig launchConfig) {
    String gitPath = null;
    if (launchConfig != null) {
      gitPath = launchConfig.getGitPath();
    }
    // Falls back to "git" from PATH when no launch config or no configured path is given.
    if (gitPath == null) {
      // Defaults to git
      gitPath = "git";
    }

    final SgkDirectory gitDir = SgkDirectory.of(repositoryKey.asPath().getDirectory());
    final ProcessGitRunner gitRunner =  new ProcessGitRunner(gitPath, repositoryDir(repositoryKey), new File[0]);

    final Collection<File> scriptFiles = gitDir.getSettings().getScriptFiles();
    // Script files are attached only when the repository settings list some. Otherwise the plain
    // runner is returned.
    if (scriptFiles.size() > 0){
      return gitRunner.withScriptFiles(scriptFiles.toArray(new File[scriptFiles.size()]));
    } else {
      return gitRunner;
    }
  }

  @NotNull
  @Override
  @SneakyThrows
  public File resolveSgkRoot(@NotNull RepositoryKey repositoryKey) {
    final File sgkRoot = RepositoryProvider.findGitDir(repositoryDir(repositoryKey));
    if (sgkRoot == null) {
      throw TranslatorException.of("Cannot resolve SGK repository root for repository '%s'", repositoryKey.getValue());
    }
    return sgkRoot;
  }

  /**
   * No-op: this accessor keeps no per-repository state to release.
   */
  @Override
  public void release(@NotNull RepositoryKey repositoryKey) {

  }

  @Override
  public void ignoreFiles(@NotNull RepositoryKey repositoryKey, @NotNull Collection<File> files) {

  }

  @NotNull
  private File repositoryDir(@NotNull RepositoryKey repositoryKey) {
    return repositoryKey.asPath().getDirectory();
  }
}
