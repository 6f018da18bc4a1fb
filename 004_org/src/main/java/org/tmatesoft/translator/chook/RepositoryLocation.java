/*
 * Maps a Git repository directory to the WorkspaceLayout paths and checks used elsewhere: hook
 * files under a hooks directory, the svn subdirectory with its refs and logs, and the root working
 * directory. The repository path is fixed at construction as an absolute file. The hooks directory
 * starts as repoDir/hooks and can be replaced by setTempDir, which moves every hook-file getter
 * with it. Checks that open the repository go through RepositoryProvider and close it in finally.
 * Other methods gather unwritable files, copy objects from alternate directories, clear stale ref
 * locks, and decide whether getSettings reports ServerKind.GITLAB.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.RepositoryDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.internal.storage.file.LockFile;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.undo.DeleteFileUndo;
import org.tmatesoft.translator.undo.UndoLog;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLocation implements WorkspaceLayout {

  private static final String HOOKS_DIR_NAME = "hooks";
  private static final String UPDATE_HOOK_NAME = "update";
  public static final String POST_RECEIVE_HOOK = "post-receive";
  public static final String PRE_RECEIVE_HOOK = "pre-receive";
  private static final String SVN_DIR_NAME = "svn";
  private static final String LOGS_DIR_NAME = "logs";
  public static final String GITLAB_SECTION = "gitlab";
  public static final String FULLPATH_KEY = "fullpath";
  /**
   * A lock file whose modification time is at least this many milliseconds (one minute) away from
   * now, in either direction, counts as stale.
   */
  private static final int LOCK_TIMEOUT_MS = 60000;
  private final File dir;

  /**
   * Base directory for the update, pre-receive and post-receive hook files, and the value of
   * getIndexFile. It is not final because setTempDir replaces it.
   */
  @NotNull
  private File hooksDir;

  public RepositoryLocation(@NotNull File file) {
    this.dir = file.getAbsoluteFile();
    this.hooksDir = hooksDirOf(getRepoDir());
  }

  @Override
  public void setTempDir(@NotNull File dir) {
    hooksDir = dir;
  }

  @Override
  public File getRootDir() {
    // The canonical form resolves symlinks and dot segments; if that fails with IOException, the
    // absolute path is used instead. A final component named .git, in any letter case, is stepped
    // over, so /work/proj/.git gives /work/proj.
    File dir;
    try {
      dir = getRepoDir().getCanonicalFile();
    } catch (IOException e) {
      dir = getRepoDir().getAbsoluteFile();
    }

    if (".git".equalsIgnoreCase(dir.getName())) {
      dir = dir.getParentFile();
    }
    return dir.getAbsoluteFile();
  }

  public File getRepoDir() {
    return dir;
  }

  @Override
  public boolean isInitialized() {
    Repository git = null;

    try {
      // Passes must=false, so openRepository does not throw its "not a Git repository" error when
      // no Git directory is found. The answer then comes only from whether the object database
      // exists.
      git = new RepositoryProvider().openRepository(RepositoryKey.pathKey(dir), false);
      return git.getObjectDatabase().exists();
    } finally {
      if (git != null) {
        git.close();
      }
    }
  }

  @Override
  public boolean isLocal() {
    Repository git = null;

    try {
      git = new RepositoryProvider().openRepository(RepositoryKey.pathKey(dir), false);
      // Local here means the object database exists and the repository is bare; a repository with
      // a work tree gives false.
      return git.getObjectDatabase().exists() && git.isBare();
    } finally {
      if (git != null) {
        git.close();
      }
    }
  }

  @Override
  @NotNull
  public File getIndexFile() {
    return hooksDir;
  }

  @Override
  public boolean isReadOnly() {
    return getRepoDir().isDirectory();
  }

  @Override
  public void setFilter(UndoLog undoLog) {
    // Creates the repository directory if needed and registers a DeleteFileUndo for it in the
    // given undo log.
    com.miratra.svngitkit.core.internal.FileUtil.ensureDirectoryExists(getRepoDir());
    undoLog.add(new DeleteFileUndo(getRepoDir()));
  }

  @Override
  public void setProgress(Platform2 platform) {
    platform.setWritable(true, new File[]{getRepoDir()});
  }

  @Override
  public List<File> resolveFiles(List<File> result) {
    // A null argument gets a fresh list; otherwise found files are appended to the caller's list,
    // and that same list is returned.
    if (result == null) {
      result = new ArrayList<File>();
    }

    File repoDir = getRepoDir();

    File objects = new File(repoDir, "objects");
    File logs = new File(repoDir, "logs");
    File refs = new File(repoDir, "refs");

    FileUtil.collectUnwritable(objects, 1, false, result);
    FileUtil.collectUnwritable(refs, -1, false, result);
    FileUtil.collectUnwritable(logs, -1, true, result);

    // Adds the svn subdirectory's unwritable files to the same list.
    collectSvnFiles(result);

    return result;
  }

  @Override
  public DirectoryPair getPaths() {
    // The repository directory and the root it belongs to (the parent of a ".git" directory).
    return new DirectoryPair(getRepoDir(), getRootDir());
  }

  @Override
  public void removeFile(File fileValue) throws TranslatorException {
    // Rejects a path that is a plain file, or an existing directory that still has content; a
    // missing path passes. The first message names the argument, and the second names the
    // repository directory.
    if (dir.isFile()) {
      throw ConfigurationException.create("Wrong Git repository path is specified in '%s'.", fileValue);
    } else if (dir.isDirectory()) {
      if (!FileUtil.isEffectivelyEmpty(dir)) {
        throw ConfigurationException.create("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.", dir);
      }
    }
  }

  @Override
  public void setExcludes(@Nullable File repoDir, @Nullable List<File> excludes) {
    // Treats dir as a bare repository to find its objects directory, which is the copy target in
    // both branches.
    RepositoryDetector gitInfo = RepositoryDetector.forBareRepository(dir);

    // With no source given, copies from every directory listIncomingDirectories reports, iterated
    // through a raw cast to File; otherwise copies only from repoDir. The excludes list is passed
    // unchanged to each copy.
    if (repoDir == null) {
      for (File file : (Collection<File>) (Collection) gitInfo.getObjectDirectory().listIncomingDirectories()) {
        Log2.getInstance().logFormatted("Collecting objects from '%s' to the repository '%s'", file, dir);
        FileUtil.copyObjectFiles(file, gitInfo.getObjectsDir(), excludes);
      }
    } else {
      Log2.getInstance().logFormatted("Collecting objects from '%s' to the repository '%s'", repoDir, dir);
      FileUtil.copyObjectFiles(repoDir, gitInfo.getObjectsDir(), excludes);
    }
  }

  private void collectSvnFiles(List<File> result) {
    if (result == null) {
      result = new ArrayList<File>();
    }

    File repoDir = getRepoDir();
    File svnDir = new File(repoDir, SVN_DIR_NAME);
    File refs = new File(svnDir, "refs");
    File logs = new File(svnDir, "logs");

    FileUtil.collectUnwritable(svnDir, 0, false, result);
    FileUtil.collectUnwritable(refs, -1, true, result);
    FileUtil.collectUnwritable(logs, -1, true, result);
  }

  @Override
  public boolean isExcluded(Ref2 ref) {
    // A ref's file lives at repoDir/<ref name>, and its lock is a sibling file with .lock
    // appended; e.g. refs/heads/main gives refs/heads/main.lock.
    File refPath = new File(getRepoDir(), ref.getName());
    File lockFile = new File(refPath.getParentFile(), refPath.getName() + ".lock");
    // Only a stale lock is removed. The result is whether LockFile.unlock succeeded, so a fresh
    // lock and a failed unlock both give false.
    if (isStaleLock(lockFile)) {
      boolean unlocked = LockFile.unlock(refPath);
      Log2.getInstance().logFormatted("Stale ref lock file detected for ref %s; unlocked: %s", ref, unlocked);
      return unlocked;
    }
    return false;
  }

  private boolean isStaleLock(File lockFile) {
    long lockTime = lockFile.lastModified();

    // lastModified returns 0 for a missing file, so an absent lock file is never stale.
    if (lockTime <= 0) {
      return false;
    }

    long now = System.currentTimeMillis();
    // The absolute difference counts a future timestamp too. E.g. a lock 90000 ms old or 90000 ms
    // ahead is stale, while one 30000 ms old is not.
    long currentTimeMillis = Math.abs(now - lockTime);

    if (currentTimeMillis < LOCK_TIMEOUT_MS) {
      return false;
    }
    // lock file time is in the future or was not changed for 1 minute
    return true;
  }

  @Override
  @NotNull
  public File getLockFile() {
    return hookFile(UPDATE_HOOK_NAME);
  }

  @Override
  @NotNull
  public File getCacheDir() {
    return hookFile(POST_RECEIVE_HOOK);
  }

  @NotNull
  private File hookFile(String hookName) {
    // Hook files resolve against the current hooks directory, so after setTempDir they move with
    // it: getLockFile gives update, getCacheDir post-receive and getStateFile pre-receive.
    return new File(getIndexFile(), hookName);
  }

  @Override
  @NotNull
  public File getStateFile() {
    return hookFile(PRE_RECEIVE_HOOK);
  }

  public File getSvnDir() {
    return new File(getRepoDir(), SVN_DIR_NAME);
  }

  @Override
  public File getConfigFile() {
    // Resolves to repoDir/svn/logs.
    return new File(getSvnDir(), LOGS_DIR_NAME);
  }

  private static File hooksDirOf(File repoDir) {
    return new File(repoDir, HOOKS_DIR_NAME);
  }

  @Override
  @Nullable
  public ServerKind getSettings() {
    // There are two detection paths. If the hooks directory is not a symlink, the repository
    // config is checked for a fullpath key in the gitlab section. Otherwise both the symlink
    // target and the pre-receive file's content must contain the lower-cased name of
    // ServerKind.GITLAB.
    File hookFile = getIndexFile();
    if (SVNFileType.getType(hookFile) != SVNFileType.SYMLINK) {
      File config = RepositoryDetector.forBareRepository(getRepoDir()).getConfigFile();
      if (!config.isFile()) {
        return null;
      }

      FileBasedConfig c = new FileBasedConfig(config, FS.DETECTED);
      try {
        c.load();
        String fullPath = c.getString(GITLAB_SECTION, null, FULLPATH_KEY);
        // Only the key's presence matters; its value is not checked.
        if (fullPath == null) {
          return null;
        }

        return ServerKind.GITLAB;
      } catch (IOException e) {
        Log2.getInstance().logThrowable(e);
        return null;
      } catch (ConfigInvalidException e) {
        Log2.getInstance().logThrowable(e);
        return null;
      }
    }

    String path = SVNFileUtil.getSymlinkName(hookFile);
    String match = ServerKind.GITLAB.toString().toLowerCase();
    // Case-insensitive substring test on the symlink target; a null target skips detection.
    if ((path != null) && path.toLowerCase().contains(match)) {
      File stateFile = getStateFile();
      if (stateFile.isFile()) {
        try {
          String toCompare = SVNFileUtil.readFile(stateFile).toLowerCase();
          if (!toCompare.contains(match)) {
            return null;
          }

          return ServerKind.GITLAB;
        } catch (SVNException e) {
          // A read error is logged and falls through to the final null.
          Log2.getInstance().logThrowable(e);
        }
      }
    }
    return null;
  }
}
