/*
 * Rollback step that removes its path with FileUtil.deleteRecursively; pushed after a directory or
 * file is created.
 */
package org.tmatesoft.translator.rollback;

import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;

public class DeleteFileAction implements RollbackAction {
  private final File file;

  public DeleteFileAction(File file) {
    this.file = file;
  }

  @Override
  public void run() {
    FileUtil.deleteRecursively(file);
  }
}
