/*
 * Raised when a path that should be a directory is a file; the message quotes the given text.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;

public final class ServerSideFileException extends GitKitException2 {
  public ServerSideFileException(final String message) {
    super("'" + message + "' points to a server-side file.");
  }
}
