package com.miratra.svngitkit.core.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Paths inside a Git objects directory. None of the methods checks whether these paths exist.
 */
public class GitObjectsDirectory {
  public static final String INFO_DIRECTORY_NAME = "info";
  private final File objectsDirectory;

  public GitObjectsDirectory(File objectsDirectory) {
    this.objectsDirectory = objectsDirectory;
  }

  public File getInfoDirectory() {
    return new File(objectsDirectory, INFO_DIRECTORY_NAME);
  }

  public File getAlternatesFile() {
    return new File(getInfoDirectory(), "alternates");
  }

  public File getPackDirectory() {
    return new File(objectsDirectory, "pack");
  }

  /**
   * Returns the matches in sorted order. The result is empty when the directory cannot be listed.
   */
  @NotNull
  public Collection<File> listIncomingDirectories() {
    File[] files = FileUtil.listSortedFiles(objectsDirectory);

    List<File> result = new ArrayList<File>();
    for (File file : files) {
      if (isIncomingDirectory(file)) {
        result.add(file);
      }
    }

    return result;
  }

  /**
   * Both conditions must hold: the "incoming-" prefix and being a directory.
   */
  public static boolean isIncomingDirectory(@NotNull File file) {
    return file.getName().startsWith("incoming-") && file.isDirectory();
  }

  /**
   * The directories a repository opened on this objects directory reads objects from besides it:
   * the incoming directories git fills while a push is received, before the hooks accept it.
   */
  @NotNull
  public File[] getAlternateDirs() {
    return listIncomingDirectories().toArray(new File[0]);
  }
}
