/*
 * Bounded per-revision layout cache used during replay, reading misses through
 * LayoutHistory.findRevision and evicting the least recently used entries in a batch when full.
 */
package org.tmatesoft.translator.layout;

import java.util.LinkedHashMap;

class RevisionCache {

    final LayoutHistory layout;
    /**
     * Insertion order doubles as recency: a hit is removed and re-put to move it to the end, so
     * eviction takes from the front.
     */
    private final LinkedHashMap<Long, RevisionPaths> entries;
    private final int capacity;

    public RevisionCache(LayoutHistory layout, int capacity) {
        this.layout = layout;
        entries = new LinkedHashMap<>();
        this.capacity = capacity;
    }

    public RevisionPaths get(long revision) {
        if (entries.containsKey(revision)) {
            RevisionPaths paths = entries.remove(revision);
            entries.put(revision, paths);
            return paths;
        }

        // when full, evicts the oldest third of the entries
        if (entries.size() >= capacity) {
            // The bound shrinks as entries go, so 1024 entries lose 256, not 341.
            for (int i = 0; i < entries.size() / 3; i++) {
                entries.remove(entries.keySet().iterator().next());
            }
        }

        // Misses are cached even when null, so containsKey answers repeat lookups without reading
        // again.
        RevisionPaths paths = layout.findRevision(revision);
        entries.put(revision, paths);
        return paths;
    }

    /**
     * Neither evicts nor moves an existing key to the end.
     */
    public void put(long revision, RevisionPaths paths) {
        entries.put(revision, paths);
    }
}
