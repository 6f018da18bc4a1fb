/*
 * Git exception for repository failures, built the same way as the access variant. wrap keeps the
 * cause, and its one-argument form passes the cause's getMessage(), possibly null, as the message.
 */
package org.tmatesoft.translator.chook;

public class GitRepositoryException extends GitException {

  public static GitRepositoryException wrap(Throwable cause) {
    return new GitRepositoryException(cause, cause.getMessage());
  }

  public static GitRepositoryException wrap(Throwable cause, String message, Object... args) {
    return new GitRepositoryException(cause, message, args);
  }

  protected GitRepositoryException(Throwable cause, String message, Object... params) {
    super(cause, message, params);
  }

  public GitRepositoryException(String message, Object... params) {
    super(message, params);
  }

}
