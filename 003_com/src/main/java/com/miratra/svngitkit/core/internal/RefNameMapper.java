/*
 * Declares turning a path and a RepoBinding into a message, parsing a message back, and extracting
 * metadata; DEFAULT is a GitSvnIdCodec.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.PatternException;

public interface RefNameMapper {
  public static final RefNameMapper DEFAULT = new GitSvnIdCodec();

  String formatMessage(String path, RepoBinding context);

  /**
   * Throws PatternException when the path cannot be parsed.
   */
  RepoBinding parseMessage(String path) throws PatternException;

  String extractMetadata(String path);
}
