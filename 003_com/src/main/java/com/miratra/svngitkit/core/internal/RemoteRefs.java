package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.RefSpec;

/**
 * The fetch, push and tracking refs of one remote.
 */
public interface RemoteRefs {
  RefSpec getFetch();

  RefSpec getPush();

  RefSpec getTracking();

  boolean isEmpty();
}
