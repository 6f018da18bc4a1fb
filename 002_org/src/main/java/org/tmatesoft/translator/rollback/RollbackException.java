/*
 * Exception carrying every failure collected in one rollback, with a message that joins their
 * messages one per line.
 */
package org.tmatesoft.translator.rollback;

import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

public class RollbackException extends TranslatorException {
  private final List errors;

  public RollbackException(List errors) {
    super((Throwable) null, buildMessage(errors));
    this.errors = errors;
  }

  /**
   * Errors with messages a and b give "Multiple errors occurred:\na\nb\n"; each entry must be a
   * Throwable.
   */
  private static String buildMessage(List errors) {
    StringBuilder builder = new StringBuilder();
    builder.append("Multiple errors occurred:\n");
    for (Object error : errors) {
      Throwable throwable = (Throwable) error;
      builder.append(throwable.getMessage());
      builder.append("\n");
    }
    return builder.toString();
  }

  public List getErrors() {
    return errors;
  }
}
