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
}
