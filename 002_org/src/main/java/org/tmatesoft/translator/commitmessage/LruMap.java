/*
 * LinkedHashMap that, with access ordering enabled, drops the least recently used entry whenever
 * an insertion takes its size above maxSize.
 */
package org.tmatesoft.translator.commitmessage;

import java.util.LinkedHashMap;
import java.util.Map;

class LruMap extends LinkedHashMap {
  final int maxSize;
  final PersonCache owner;

  LruMap(PersonCache owner, int initial, float loadFactor, boolean ordered, int maxEntries) {
    super(initial, loadFactor, ordered);
    this.owner = owner;
    maxSize = maxEntries;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry entry) {
    return this.size() > maxSize;
  }
}
