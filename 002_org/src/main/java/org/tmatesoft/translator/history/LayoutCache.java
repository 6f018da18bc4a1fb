/*
 * Caches RepositoryLayout objects by revision for copy-source lookups during a layout walk. Each
 * hit is moved to the end of the LinkedHashMap's insertion order, so the least recently used
 * entries come first. A miss loads the layout through store.getLayoutAt and caches the result,
 * even when it is null.
 */
package org.tmatesoft.translator.history;

import java.util.LinkedHashMap;

class LayoutCache {
    private final LinkedHashMap/*<Long, RepositoryLayout>*/ cache;
    private final int capacity;
    final LayoutBuilder store;

    public LayoutCache(LayoutBuilder store, int capacity) {
        this.store = store;
        cache = new LinkedHashMap();
        this.capacity = capacity;
    }

    public RepositoryLayout getLayout(long revision) {
        if (cache.containsKey(revision)) {
            RepositoryLayout layout = (RepositoryLayout) cache.remove(revision);
            // use access order here
            cache.put(revision, layout);
            return layout;
        }
        // When the cache is full, entries are removed from the front of the iteration order, the
        // least recently used ones, before the new layout is loaded.
        if (cache.size() >= capacity) { // evict the oldest entries
            for (int i = 0; i < cache.size() / 3; i++) {
                cache.remove(cache.keySet().iterator().next());
            }
        }
        RepositoryLayout layout = store.getLayoutAt(revision);
        cache.put(revision, layout);
        return layout;
    }

    /**
     * put does not check capacity; only getLayout evicts entries.
     */
    public void put(long revision, RepositoryLayout layout) {
        cache.put(revision, layout);
    }
}
