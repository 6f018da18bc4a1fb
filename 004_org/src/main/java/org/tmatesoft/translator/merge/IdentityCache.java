/*
 * Interns AuthorIdentity values so that equal identities map to the first instance stored, with a
 * bound on the number of entries kept.
 */
package org.tmatesoft.translator.merge;

import org.tmatesoft.translator.commitmessage.AuthorIdentity;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class IdentityCache {

  @NotNull private final LinkedHashMap<AuthorIdentity, AuthorIdentity> cache;

  IdentityCache(final int initialCapacity, final int maxEntries, float loadFactor) {
    // access-ordered map that drops the least recently used identity past the limit
    cache =
        new LinkedHashMap<AuthorIdentity, AuthorIdentity>(initialCapacity, loadFactor, true) {
          @Override
          protected boolean removeEldestEntry(Map.Entry<AuthorIdentity, AuthorIdentity> eldest) {
            // Checked after each put: once the size exceeds maxEntries, the least recently
            // accessed entry is dropped, so the map holds at most maxEntries.
            return size() > maxEntries;
          }
        };
  }

  @NotNull
  final AuthorIdentity intern(@NotNull AuthorIdentity identity) {
    // A hit also marks the entry as recently used.
    AuthorIdentity cached = this.cache.get(identity);
    if (cached == null) {
      this.cache.put(identity, identity);
      return identity;
    }
    return cached;
  }
}
