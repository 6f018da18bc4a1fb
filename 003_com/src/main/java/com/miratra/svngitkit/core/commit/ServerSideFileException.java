package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.exceptions.CoreException;

public final class ServerSideFileException extends CoreException {

  /**
   * The message quotes the path as given.
   */
  public ServerSideFileException(String path) {
    super("'" + path + "' points to a server-side file.");
  }
}
