/*
 * Declares a remote's URL, its rewrite root and fallback refs, and a validity check.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.RefSpec;

public interface RemoteRefs {
  RefSpec getUrl();

  RefSpec getRewriteRoot();

  RefSpec getRewriteFallback();

  boolean isValid();
}
