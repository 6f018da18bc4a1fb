/*
 * Resolves RepositoryKey paths to Git directories and opens, locates, runs commands on and adds
 * objects to those repositories. Each key-taking method calls key.asPath, so only path keys are
 * accepted. findGitDir checks the path itself and then its .git child, and most callers fall back
 * to the path unchanged when neither is a Git directory. Repositories are opened through JGit's
 * RepositoryCache with a LocalRepositoryKey, and prune unregisters the matching cache entry.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.cli.GitCommandRunner;
import com.miratra.svngitkit.core.cli.GitExecutor;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.RepositoryDetector;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import lombok.SneakyThrows;
import org.eclipse.jgit.internal.storage.file.ObjectDirectory;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.lib.RepositoryCache.FileKey;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryProvider implements GitRepositoryAccess {

  @Override
  @NotNull
  @SneakyThrows
  public Repository openRepository(@NotNull RepositoryKey key, boolean must) {
    // asPath throws KeyTypeException for a non-path key; @SneakyThrows lets it and the
    // TranslatorExceptions below leave without a throws clause.
    PathKey pathKey = key.asPath();

    File repoDir = findGitDir(pathKey.getFile());

    // With must set, an unrecognized path fails here. Otherwise it is opened as given, which
    // LocalRepositoryKey then treats as bare.
    if (repoDir == null) {
      if (must) {
        throw TranslatorException.of("'%s' is not a Git repository.", key.getValue());
      }
      repoDir = pathKey.getFile();
    }

    Repository git;
    LocalRepositoryKey repoKey = new LocalRepositoryKey(repoDir, FS.DETECTED);

    try {
      // The cache hands back its instance for this directory. The callers in this document close
      // it in finally or try-with-resources.
      git = RepositoryCache.open(repoKey, must);
    } catch (IOException e) {
      throw TranslatorException.wrapCause(e);
    }

    return git;
  }

  @NotNull
  static RepositoryBuilder createBuilder(@NotNull File repoDir, boolean mustExist) throws TranslatorException {
    RepositoryBuilder builder = new RepositoryBuilder();
    // Sets the path as the Git directory itself, not as a work tree. setup fills in the remaining
    // locations and can fail with IOException, which is wrapped as TranslatorException.
    builder.setGitDir(repoDir);
    builder.setMustExist(mustExist);

    try {
      builder.setup();
    } catch (IOException e) {
      throw TranslatorException.wrapCause(e);
    }

    return builder;
  }

  @NotNull
  public RepositoryLocation getRepositoryDir(@NotNull RepositoryKey key) {
    PathKey pathKey = key.asPath();
    File repoDir = findGitDir(pathKey.getFile());
    if (repoDir == null) {
      repoDir = pathKey.getFile();
    }
    return new RepositoryLocation(repoDir);
  }


  @Nullable
  protected static File findGitDir(@NotNull File repoDir) {
    final FS fs = FS.DETECTED;

    if (FileKey.isGitRepository(repoDir, fs)) {
      // The directory itself is a Git directory.
      return repoDir;
    }

    // Is there a direct child named ".git"
    File gitDir = new File(repoDir, ".git");
    if (FileKey.isGitRepository(gitDir, fs)) {
      return gitDir;
    }

    // Neither the path nor path/.git is a Git directory; each caller decides whether to fail or
    // use the path as is.
    return null;
  }

  @Override
  @NotNull
  public GitExecutor createContext(@NotNull RepositoryKey key, @Nullable SvnGitSettings config) {
    // Uses the resolved Git directory, so a work-tree path becomes its .git directory before the
    // runner is built.
    final File repoDir = getRepositoryDir(key).getRepoDir();

    RepositoryDetector info = RepositoryDetector.forBareRepository(repoDir);
    // Alternate object directories are handed to the runner alongside the repository directory.
    Collection<File> alternates = info.getObjectDirectory().listIncomingDirectories();

    String git = null;
    // A configured command is used only if CommitBuilders.isUsableCommand accepts it. A missing
    // config, a missing command or a rejected command all fall back to "git".
    if (config != null) {
      String command = config.getGitCommand();
      if (command != null) {
        if (CommitBuilders.isUsableCommand(command)) {
          git = command;
        }
      }
    }

    if (git == null) {
      git = "git";
    }
    return new GitCommandRunner(git, repoDir, alternates.toArray(new File[alternates.size()]));
  }

  @Override
  @NotNull
  public File getDirectory(@NotNull RepositoryKey key) {
    PathKey pathKey = key.asPath();

    File repoDir = findGitDir(pathKey.getFile());
    if (repoDir == null) {
      // Cannot detect repository at "file" or "file/.git" path.
      return pathKey.getFile();
    }

    return repoDir;
  }

  @Override
  public void prune(@NotNull RepositoryKey key) {
    // Uses the same ".git" lookup that openRepository performs, so the key matches the cached entry.
    FileKey fileKey = FileKey.exact(getRepositoryDir(key).getRepoDir(), FS.DETECTED);
    RepositoryCache.unregister(fileKey);
  }

  @Override
  @SneakyThrows
  public void addFiles(@NotNull RepositoryKey key, @NotNull Collection<File> files) {
    // An empty collection returns before opening, so the repository need not exist in that case.
    if (files.isEmpty()) {
      return;
    }
    try (Repository repo = openRepository(key, true)) {
      ObjectDatabase db = repo.getObjectDatabase();
      // Linking applies only to a file-based object database; any other kind leaves the files
      // untouched.
      if (db instanceof ObjectDirectory) {
        ObjectDirectory objectDirectory = (ObjectDirectory) db;

        for (File packFile : files) {
          // The pushed objects stay in Git's quarantine directory until the push is accepted: they
          // are linked into the repository's object directory (a pack with its index), where every
          // later pack scan keeps seeing them; Git finds them there when it moves the quarantine.
          if (!packFile.getName().endsWith(".pack")) {
            // A non-pack file keeps its parent directory's name under the object directory; e.g.
            // incoming/ab/cd12 is linked to objects/ab/cd12.
            linkObject(packFile, new File(new File(objectDirectory.getDirectory(), packFile.getParentFile().getName()), packFile.getName()));
            continue;
          }
          // Derives the index name by replacing the .pack suffix; e.g. pack-1234.pack gives
          // pack-1234.idx. The index is linked before the pack, and openPack then registers the
          // linked pack with the object directory.
          final String indexName = packFile.getName().substring(0, packFile.getName().length() - ".pack".length()) + ".idx";
          linkObject(new File(packFile.getParentFile(), indexName), new File(objectDirectory.getPackDirectory(), indexName));
          linkObject(packFile, new File(objectDirectory.getPackDirectory(), packFile.getName()));
          objectDirectory.openPack(new File(objectDirectory.getPackDirectory(), packFile.getName()));
        }
      }
    } catch (IOException e) {
      throw TranslatorException.wrapCause(e);
    }
  }

  private static void linkObject(@NotNull File source, @NotNull File target) throws IOException {
    // An existing target is left as is, so repeated calls for the same file do nothing.
    if (target.exists()) {
      return;
    }
    java.nio.file.Files.createDirectories(target.getParentFile().toPath());
    try {
      // A hard link shares the file without copying. When the file system refuses the link with
      // IOException, or has no link support (UnsupportedOperationException), a plain copy is made
      // instead.
      java.nio.file.Files.createLink(target.toPath(), source.toPath());
    } catch (IOException | UnsupportedOperationException e) {
      java.nio.file.Files.copy(source.toPath(), target.toPath());
    }
  }

  @Override
  @NotNull
  public WorkspaceLayout layoutFor(@NotNull RepositoryKey key) {
    // Uses the same resolution as getRepositoryDir, so a work-tree path yields a layout for its
    // .git directory.
    return getRepositoryDir(key);
  }

}
