/*
 * Abstract base for the Git exceptions here, passing cause, message and parameters straight to
 * AuthErrors.
 */
package org.tmatesoft.translator.chook;

import org.tmatesoft.translator.util.AuthErrors;

public abstract class GitException extends AuthErrors {

  public GitException(Throwable cause, String message, Object... params) {
    super(cause, message, params);
  }

  public GitException(String message, Object... params) {
    super(message, params);
  }
}
