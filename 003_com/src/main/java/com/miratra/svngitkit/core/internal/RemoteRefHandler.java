/*
 * Declares reading and writing RemoteRefs under config and tracking prefixes, plus a test of
 * whether given refs match.
 */
package com.miratra.svngitkit.core.internal;

public interface RemoteRefHandler {
  boolean matches(RemoteRefs refs);

  RemoteRefs read(GitContext binding, GitConfigStore config, String configPrefix, String trackingPrefix);

  void write(GitContext binding, GitConfigStore config, String configPrefix, String trackingPrefix, RemoteRefs refs);
}
