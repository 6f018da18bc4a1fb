/*
 * Rollback that records nothing: push and rollback do nothing, and hasPending is always false.
 * deleteOnRollback and prepareDirectory create the directory at once with
 * FileUtil.ensureDirectoryExists and leave no undo step.
 */
package org.tmatesoft.translator.rollback;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;

import lombok.SneakyThrows;

import org.tmatesoft.translator.util.TranslatorException;

final class DirectRollback implements Rollback {
  @Override
  public void push(RollbackAction action) {}

  @Override
  public void rollback() {}

  @Override
  public boolean hasPending() {
    return false;
  }

  @Override
  @SneakyThrows
  public void deleteOnRollback(File file) {
    try {
      FileUtil.ensureDirectoryExists(file);
    } catch (GitKitException2 e) {
      // Rethrown as TranslatorException; @SneakyThrows lets the checked exception pass without a
      // throws clause.
      throw TranslatorException.wrap(e);
    }
  }

  @Override
  @SneakyThrows
  public File prepareDirectory(File path) {
    try {
      FileUtil.ensureDirectoryExists(path);
    } catch (GitKitException2 e) {
      throw TranslatorException.wrap(e);
    }
    return path;
  }
}
