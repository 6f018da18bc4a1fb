/*
 * Reports that the given path names a file on the server, quoting the path in its message.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.error.GitKitException2;

public final class ServerSideFileException extends GitKitException2 {

  public ServerSideFileException(String path) {
    super("'" + path + "' points to a server-side file.");
  }
}
