/*
 * A fixed Scope value holding a URL and an optional rewrite root. getTarget returns the URL and
 * getOldTarget the rewrite root; getNewTarget is always null and isDeleted is always true.
 * UrlMappingSerializer stores and restores these values.
 */
package com.miratra.svngitkit.core.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;

public class SvnUrlMapping implements Scope {
  private final RepositoryLocation url;
  private final RepositoryLocation rewriteRoot;

  public SvnUrlMapping(@NotNull RepositoryLocation url, @Nullable RepositoryLocation rewriteRoot) {
    this.url = url;
    this.rewriteRoot = rewriteRoot;
  }

  @NotNull
  @Override
  public RepositoryLocation getTarget() {
    return url;
  }

  @Nullable
  @Override
  public RepositoryLocation getOldTarget() {
    return rewriteRoot;
  }

  @Nullable
  @Override
  public RepositoryLocation getNewTarget() {
    return null;
  }

  @Override
  public boolean isDeleted() {
    return true;
  }
}
