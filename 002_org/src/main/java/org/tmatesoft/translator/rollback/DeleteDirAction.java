/*
 * Rollback step that deletes its path with FileUtil.delete when run. A GitKitException2 is
 * rethrown as TranslatorException, which @SneakyThrows lets escape run() without a throws clause.
 */
package org.tmatesoft.translator.rollback;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;

import lombok.SneakyThrows;

import org.tmatesoft.translator.util.TranslatorException;

public class DeleteDirAction implements RollbackAction {
  private final File file;

  public DeleteDirAction(File file) {
    this.file = file;
  }

  @Override
  @SneakyThrows
  public void run() {
    try {
      FileUtil.delete(file);
    } catch (GitKitException2 e) {
      throw TranslatorException.wrap(e);
    }
  }
}
