/*
 * Serves GitRepositoryAccess for bare repositories located at each key's path directory, by
 * opening JGit repositories, building git command runners and resolving layout and root
 * directories. openRepository pairs the bare repository with a command context built by
 * createContext without settings. When the object directory's listIncomingDirectories returns any
 * directories, createContext narrows the runner to them with inDirectories.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.cli.GitCommandRunner;
import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.cli.GitRepository;
import com.miratra.svngitkit.core.internal.RepositoryDetector;

import java.io.File;
import java.util.Collection;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryAccessor implements GitRepositoryAccess {

  @NotNull
  @Override
  public Repository openRepository(@NotNull RepositoryKey repositoryKey, boolean mustExist) {
    BaseRepositoryBuilder baseRepositoryBuilder = new BaseRepositoryBuilder();
    baseRepositoryBuilder.setGitDir(repositoryDir(repositoryKey));
    baseRepositoryBuilder.setMustExist(mustExist);
    baseRepositoryBuilder.setBare();

    // Passing null settings means the context runs the plain "git" command.
    return new GitRepository(baseRepositoryBuilder, createContext(repositoryKey,
        null
    ));
  }

  @NotNull
  @Override
  public WorkspaceLayout layoutFor(@NotNull RepositoryKey repositoryKey) {
    return new RepositoryLocation(repositoryDir(repositoryKey));
  }

  @NotNull
  @Override
  public GitExecutor createContext(@NotNull RepositoryKey repositoryKey, @Nullable SvnGitSettings launchConfig) {
    // With no settings, or no command configured in them, "git" is used and resolved by the
    // process environment.
    String gitPath = null;
    if (launchConfig != null) {
      gitPath = launchConfig.getGitCommand();
    }
    if (gitPath == null) {
      // Defaults to git
      gitPath = "git";
    }

    final RepositoryDetector gitDir = RepositoryDetector.forBareRepository(repositoryKey.asPath().getDirectory());
    final GitCommandRunner gitRunner =  new GitCommandRunner(gitPath, repositoryDir(repositoryKey), new File[0]);

    final Collection<File> scriptFiles = gitDir.getObjectDirectory().listIncomingDirectories();
    if (scriptFiles.size() > 0){
      // When no directories are listed, the plain runner over the repository directory is
      // returned.
      return gitRunner.inDirectories(scriptFiles.toArray(new File[scriptFiles.size()]));
    } else {
      return gitRunner;
    }
  }

  @NotNull
  @Override
  @SneakyThrows
  public File getDirectory(@NotNull RepositoryKey repositoryKey) {
    // A null result from findGitDir becomes an exception that names the repository key.
    final File sgkRoot = RepositoryProvider.findGitDir(repositoryDir(repositoryKey));
    if (sgkRoot == null) {
      throw TranslatorException.of("Cannot resolve SGK repository root for repository '%s'", repositoryKey.getValue());
    }
    return sgkRoot;
  }

  @Override
  public void prune(@NotNull RepositoryKey repositoryKey) {

  }

  @Override
  public void addFiles(@NotNull RepositoryKey repositoryKey, @NotNull Collection<File> files) {

  }

  @NotNull
  private File repositoryDir(@NotNull RepositoryKey repositoryKey) {
    return repositoryKey.asPath().getDirectory();
  }
}
