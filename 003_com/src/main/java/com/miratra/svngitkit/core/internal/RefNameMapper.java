package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.CoreFormatException;

/**
 * Converts between ref names and paths bound to a RepoBinding.
 */
public interface RefNameMapper {
  public static final RefNameMapper DEFAULT = new DefaultRefNameMapper();

  String map(String path, RepoBinding context);

  /**
   * Throws CoreFormatException when the path cannot be parsed.
   */
  RepoBinding parse(String path) throws CoreFormatException;

  String unmap(String path);
}
