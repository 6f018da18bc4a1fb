package com.miratra.svngitkit.core.internal.iteration;

import java.util.Iterator;

/**
 * Something whose commits can be walked; each call starts a new walk.
 */
public interface CommitProvider {
  /**
   * Raw Iterator: no element type is declared, so callers cast each element themselves.
   */
  Iterator commits();
}
