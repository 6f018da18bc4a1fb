package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.PatternException;

/**
 * Converts between ref names and paths bound to a RepoBinding.
 */
public interface RefNameMapper {
  public static final RefNameMapper DEFAULT = new DefaultRefNameMapper();

  String map(String path, RepoBinding context);

  /**
   * Throws PatternException when the path cannot be parsed.
   */
  RepoBinding parse(String path) throws PatternException;

  String unmap(String path);
}
