/*
 * Rollback step that moves source onto target with SVNFileUtil.rename and wraps an SVNException as
 * TranslatorException.
 */
package org.tmatesoft.translator.rollback;

import java.io.File;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.repository.FileBackup;
import org.tmatesoft.translator.util.TranslatorException;

public class RenameAction implements RollbackAction {
  private final File source;
  private final File target;

  /**
   * Built from a FileBackup, so running it moves the backup copy back over the original path.
   * RollbackStack.renameChildren likewise pushes one with source and target swapped to undo each
   * move.
   */
  public static RenameAction fromUpdate(FileBackup backup) {
    return new RenameAction(backup.getBackup(), backup.getOriginal());
  }

  public RenameAction(File source, File target) {
    this.source = source;
    this.target = target;
  }

  @Override
  @SneakyThrows
  public void run() {
    try {
      // A failed rename surfaces as TranslatorException and is collected by
      // RollbackStack.rollback().
      SVNFileUtil.rename(source, target);
    } catch (SVNException e) {
      throw TranslatorException.wrap(e);
    }
  }
}
