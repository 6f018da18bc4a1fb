/*
 * Static file helpers built mostly on SVNKit's SVNFileUtil and SVNFileListUtil, plus JGit's IO.
 * Most methods turn an SVNException or IOException into GitKitException2 and, through
 * @SneakyThrows, let it escape without a throws clause. Directory listings are sorted, so copies
 * and deletions visit entries in a fixed order. Two copy routines serve repository cache
 * directories: copyDirectoryContents merges into a target without overwriting files, and
 * copyAndLog copies everything except the objects directory. The methods after the final comment
 * only forward to the ones above.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.util.IO;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileListUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

public class FileUtil {
  /**
   * A path that is not a directory is ignored. Otherwise the children are deleted and the
   * directory itself is kept.
   */
  public static void clearDirectory(@NotNull File directory) {
    if (!directory.isDirectory()) {
      return;
    }
    for (File file : listSortedFiles(directory)) {
      deleteRecursively(file);
    }
  }

  public static void deleteRecursively(File file) {
    SVNFileUtil.deleteAll(file, true);
  }

  @NotNull
  public static File[] listSortedFiles(File directory) {
    File[] listedFiles = SVNFileListUtil.listFiles(directory);
    // A null listing becomes an empty array, so callers can loop without a null check.
    if (listedFiles == null) {
      return new File[0];
    }
    // Sorting by the File's natural path order makes every caller visit children in the same order
    // on each run.
    Arrays.sort(listedFiles);
    return listedFiles;
  }

  @NotNull
  public static File[] listFilesRecursive(@NotNull File directory, boolean addDirectories) {
    List<File> result = new ArrayList<File>();

    LinkedList<File> queue = new LinkedList<File>();
    {
      File[] initialFiles = SVNFileListUtil.listFiles(directory);
      if (initialFiles != null) {
        Collections.addAll(queue, initialFiles);
      }
    }
    while (queue.size() > 0) {
      File nextFile = queue.remove();
      if (nextFile.isDirectory()) {
        File[] files = SVNFileListUtil.listFiles(nextFile);
        if (files != null) {
          Collections.addAll(queue, files);
        }

        if (addDirectories) {
          result.add(nextFile);
        }
      } else {
        result.add(nextFile);
      }
    }

    return result.toArray(new File[result.size()]);
  }

  @SneakyThrows
  public static void copyFileInto(@NotNull File source, @NotNull File target) {
    File resultFile;
    // An existing directory as target means copying into it under the source's own name; any other
    // target is the destination file path.
    if (target.isDirectory()) {
      resultFile = new File(target, source.getName());
    } else {
      resultFile = target;
    }

    try {
      SVNFileUtil.copy(source, resultFile, false, true);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public static void copyStream(InputStream inputStream, OutputStream outputStream) {
    try {
      try {
        final byte[] buffer = new byte[64 * 1024];
        // Copies in 64 KiB chunks until read reports no bytes. The output is flushed in finally
        // but not closed, and a failing flush is ignored, so an error from the copy itself is the
        // one that reaches the caller.
        int length = inputStream.read(buffer);
        while (length > 0) {
          outputStream.write(buffer, 0, length);
          length = inputStream.read(buffer);
        }
      } finally {
        try {
          outputStream.flush();
        } catch (final IOException e) {
          // ignore
        }
      }
    } catch (final IOException err) {
      throw GitKitException2.wrap(err);
    }
  }

  public static File ensureDirectory(File directory) {
    // A failed mkdirs is only logged and the directory is returned anyway, so callers cannot
    // assume it exists afterwards.
    if (directory.exists()) return directory;
    if (!directory.mkdirs()) {
      Log.getLogger().warn("Failed to create directory " + directory);
    }
    return directory;
  }

  /**
   * Merges oldCacheRoot into file: every top-level entry except the info directory (name compared
   * case-insensitively) is copied, and files already present in the target are left as they are.
   */
  public static void copyDirectoryContents(File oldCacheRoot, File file) {
    if (!oldCacheRoot.exists()) {
      return;
    }
    ensureDirectoryExists(file);
    GitObjectsDirectory gitObjectsDirectory = new GitObjectsDirectory(oldCacheRoot);
    String infoDirectoryName = gitObjectsDirectory.getInfoDirectory().getName();
    for (File child : listSortedFiles(oldCacheRoot)) {
      if (!infoDirectoryName.equalsIgnoreCase(child.getName())) {
        copyEntry(child, new File(file, child.getName()));
      }
    }
  }

  public static void copyAndLog(File oldCacheRoot, File newCacheRoot) {
    // The objects directory is expressed as a path relative to the old root, and copyTreeSkipping
    // leaves that subtree out of the copy.
    RepositoryDetector oldDetector = RepositoryDetector.forRepository(oldCacheRoot);

    String objectsRelative = SVNPathUtil.getRelativePath(
        oldCacheRoot.getAbsoluteFile().toString(),
        oldDetector.getObjectsDir().getAbsoluteFile().toString());

    Log.getLogger().info("Copying " + oldCacheRoot + " to " + newCacheRoot + ", skipping " + objectsRelative);

    copyTreeSkipping(oldCacheRoot, newCacheRoot, objectsRelative);
  }

  @SneakyThrows
  public static void copyDirectoryTree(File source, File target) {
    try {
      SVNFileUtil.copyDirectory(source, target, true, null);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public static OutputStream openForWriting(File file, boolean append) {
    try {
      return SVNFileUtil.openFileForWriting(file, append);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public static InputStream openForReading(File file) {
    try {
      return SVNFileUtil.openFileForReading(file);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public static void ensureDirectoryExists(File directory) {
    try {
      SVNFileUtil.ensureDirectoryExists(directory);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  public static void closeQuietly(Closeable closeable) {
    // Null is accepted, and an IOException from close is dropped.
    if (closeable == null) return;
    try {
      closeable.close();
    } catch (IOException e) {
    }
  }

  @NotNull
  @SneakyThrows
  public static File createTempFile() {
    try {
      return SVNFileUtil.createTempFile("svngitkit-tmp-file", "tmp");
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public static void createEmptyFile(File file) {
    try {
      SVNFileUtil.createEmptyFile(file);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public static long skipStream(InputStream inputStream) {
    long bytes = 0;
    long current;
    do {
      // skip may stop short of the end, so it is repeated until it skips nothing; the result is
      // the total number of bytes skipped.
      current = inputStream.skip(Long.MAX_VALUE);
      bytes += current;
    } while (current > 0);
    return bytes;
  }

  private static void copyTreeSkipping(File oldCacheRoot, File newCacheRoot, String excludedSubTree) {
    // A call with an empty path to exclude returns before creating the target, so the subtree that
    // path ends at is neither created nor copied.
    if (excludedSubTree != null && excludedSubTree.length() == 0) {
      return;
    }

    ensureDirectoryExists(newCacheRoot);

    File[] oldChildren = listSortedFiles(oldCacheRoot);
    // Only the child named by excludedSubTreeHead needs special handling; a null excludedSubTree
    // copies everything.
    String excludedSubTreeHead = excludedSubTree == null ? null : PathUtils.getSegment(excludedSubTree, "");

    for (File oldChild : oldChildren) {
      String oldChildName = oldChild.getName();

      // The . and .. entries are skipped, so the copy never recurses into the same directory or
      // its parent.
      if ("..".equals(oldChildName)) {
        continue;
      }

      if (".".equals(oldChildName)) {
        continue;
      }

      // The matching child is not copied as a whole. If it is a directory, the walk descends into
      // it with the rest of the excluded path; if it is a file, it is skipped.
      if (excludedSubTreeHead != null && excludedSubTreeHead.equalsIgnoreCase(oldChildName)) {
        // path to exclude
        if (oldChild.isDirectory()) {
          File newChild = new File(newCacheRoot, oldChildName);
          String nextToExclude = PathUtils.relativize(excludedSubTreeHead, excludedSubTree);
          copyTreeSkipping(oldChild, newChild, nextToExclude);
        }
        continue;
      }

      if (oldChild.isFile()) {
        copyFile(oldChild, new File(newCacheRoot, oldChildName));
      } else if (oldCacheRoot.isDirectory()) {
        copyDirectoryTree(oldChild, new File(newCacheRoot, oldChildName));
      } else {
        throw new UnsupportedOperationException();
      }
    }
  }

  private static void copyEntry(File oldFile, File newFile) {
    // Files are copied only when absent at the target, and directories are merged child by child.
    // Anything that is neither raises UnsupportedOperationException.
    if (oldFile.isFile()) {
      copyFileIfAbsent(oldFile, newFile);
    } else if (oldFile.isDirectory()) {
      copyChildren(oldFile, newFile);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  private static void copyChildren(File oldDirectory, File newDirectory) {
    File[] oldChildren = listSortedFiles(oldDirectory);
    for (File oldChild : oldChildren) {
      String oldChildName = oldChild.getName();
      if ("..".equals(oldChildName)) {
        continue;
      }
      if (".".equals(oldChildName)) {
        continue;
      }
      copyEntry(oldChild, new File(newDirectory, oldChild.getName()));
    }
  }

  private static void copyFileIfAbsent(File oldFile, File newFile) {
    if (newFile.exists()) {
      return;
    }

    copyFile(oldFile, newFile);
  }

  @SneakyThrows
  private static void copyFile(File oldFile, File newFile) {
    try {
      SVNFileUtil.copyFile(oldFile, newFile, false);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public static File createUniqueFile(File targetDirectory, String currentName, String importName) {
    try {
      return SVNFileUtil.createUniqueFile(targetDirectory, currentName, importName, false);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public static byte[] readFully(File file) {
    try {
      return IO.readFully(file);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    }
  }

  public static void moveRecursively(File oldFile, File newFile) {
    // A missing target takes a single rename. Otherwise the children are moved into the existing
    // target one by one, and the old directory is deleted afterwards, which only succeeds once it
    // is empty.
    if (!newFile.exists()) {
      oldFile.renameTo(newFile);
      return;
    }

    File[] files = oldFile.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      moveRecursively(files[i], new File(newFile, files[i].getName()));
    }

    oldFile.delete();
  }

  public static void createLink(File source, File linkHome) {
    // Windows gets a directory junction through cmd.exe mklink /J, with the link path first and
    // the source second; elsewhere a symbolic link at linkHome points to the source's absolute
    // path.
    if (SVNFileUtil.isWindows) {
      List<String> command = new LinkedList<String>();
      command.add("cmd.exe");
      command.add("/C");
      command.add("mklink");
      command.add("/J");
      command.add(linkHome.getAbsolutePath());
      command.add(source.getAbsolutePath());

      CommandRunner.run(command);
    } else {
      SVNFileUtil.createSymlink(linkHome, source.getAbsolutePath());
    }
  }

  @SneakyThrows
  public static void deleteFile(@NotNull File file) {
    try {
      SVNFileUtil.deleteFile(file);
    } catch (SVNException e) {
      throw GitKitException2.wrap(e);
    }
  }

  @SneakyThrows
  public static void writeBytes(File metadataFile, byte[] bytes) {
    FileOutputStream fileOutputStream = null;
    try {
      fileOutputStream = new FileOutputStream(metadataFile);
      fileOutputStream.write(bytes);
    } catch (IOException e) {
      throw GitKitException2.wrap(e);
    } finally {
      closeQuietly(fileOutputStream);
    }
  }

  /**
   * Tries the target first, then the target's absolute path with 0, 1, ... up to suffixBound - 1
   * appended: with x taken and suffixBound 3, it tries x0, x1 and x2. Returns false when all are
   * taken, when suffixBound is zero or less, or when renameTo fails.
   */
  public static boolean renameWithSuffix(File source, File target, int suffixBound) {
    if (!target.exists()) {
      return source.renameTo(target);
    }

    for (int i = 0; i < suffixBound; i++) {
      File nextTarget = new File(target.getAbsolutePath() + i);
      if (!nextTarget.exists()) {
        return source.renameTo(nextTarget);
      }
    }

    return false;
  }

  // The helpers above under the other names their callers use.

  @NotNull
  public static File[] listFiles(File directory) {
    return listSortedFiles(directory);
  }

  public static File mkdirs(File directory) {
    return ensureDirectory(directory);
  }

  public static void close(Closeable closeable) {
    closeQuietly(closeable);
  }

  public static void copy(InputStream inputStream, OutputStream outputStream) {
    copyStream(inputStream, outputStream);
  }

  public static void createFile(File file) {
    createEmptyFile(file);
  }

  public static void delete(@NotNull File file) {
    deleteFile(file);
  }

  public static byte[] read(File file) {
    return readFully(file);
  }

  public static byte[] readBytes(File file) {
    return readFully(file);
  }

  public static void write(File file, byte[] bytes) {
    writeBytes(file, bytes);
  }

  /**
   * The attempts count is used as the suffix bound, so each attempt tries a different name rather
   * than repeating the same rename.
   */
  public static boolean renameWithRetry(File source, File target, int attempts) {
    return renameWithSuffix(source, target, attempts);
  }

  public static File createDirectory(File directory) {
    return ensureDirectory(directory);
  }

  public static byte[] readAllBytes(File file) {
    return readFully(file);
  }

  public static byte[] readFile(File file) {
    return readFully(file);
  }

  public static boolean rename(File source, File target, int suffixBound) {
    return renameWithSuffix(source, target, suffixBound);
  }
}
