/*
 * Git exception for access failures. Both wrap factories keep the cause, and the one-argument form
 * passes the cause's getMessage() result, which may be null, as the message.
 */
package org.tmatesoft.translator.chook;

public class GitAccessException extends GitException {

  public static GitAccessException wrap(Throwable cause) {
    return new GitAccessException(cause, cause.getMessage());
  }

  public static GitAccessException wrap(Throwable cause, String message, Object... args) {
    return new GitAccessException(cause, message, args);
  }

  protected GitAccessException(Throwable cause, String message, Object... params) {
    super(cause, message, params);
  }

  public GitAccessException(String message, Object... params) {
    super(message, params);
  }

}
