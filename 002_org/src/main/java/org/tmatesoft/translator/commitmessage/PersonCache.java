package org.tmatesoft.translator.commitmessage;

import java.util.LinkedHashMap;

class PersonCache {
  private final LinkedHashMap map;

  PersonCache(int initial, int maxEntries, float loadFactor) {
    // Access order is true, so reads refresh entries and the least recently used one is evicted
    // first.
    map = new LruMap(this, initial, loadFactor, true, maxEntries);
  }

  // returns the cached instance equal to the given one, caching it if absent
  final AuthorIdentity intern(AuthorIdentity value) {
    AuthorIdentity existing = (AuthorIdentity) map.get(value);
    if (existing != null) {
      return existing;
    }
    map.put(value, value);
    return value;
  }
}
