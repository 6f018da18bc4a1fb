package org.tmatesoft.translator.rollback;

import java.io.File;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Collects undo actions while a multi-step operation runs, so a failure can restore the earlier
 * state.
 */
public interface Rollback {
  // Performs operations directly without recording anything to roll back.
  static final Rollback DEFAULT = new DirectRollback();

  void push(RollbackAction action);

  void rollback() throws TranslatorException;

  boolean hasPending();

  void deleteOnRollback(File file);

  File prepareDirectory(File file);

  // The names under which the tasks record the same changes.

  /**
   * Creates the directory when missing; it is deleted on rollback.
   */
  default void addPath(File directory) {
    deleteOnRollback(directory);
  }

  default void add(File directory) {
    deleteOnRollback(directory);
  }

  default void addAction(RollbackAction action) {
    push(action);
  }

  default void add(RollbackAction action) {
    push(action);
  }

  /**
   * Creates the file, empty, when missing; it is deleted on rollback.
   */
  default void createFile(File file) throws TranslatorException {
    if (file.exists()) {
      return;
    }
    try {
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent != null) {
        prepareDirectory(parent);
      }
      if (!file.createNewFile()) {
        throw TranslatorException.of("Failed to create file '%s'.", file);
      }
    } catch (java.io.IOException e) {
      throw TranslatorException.wrap(e);
    }
    push(new DeleteFileAction(file));
  }
}
