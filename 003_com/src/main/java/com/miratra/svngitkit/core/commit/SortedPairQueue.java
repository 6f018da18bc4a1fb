/*
 * Holds path pairs in a TreeSet ordered by SortedPair, so poll returns the pair whose first path
 * is deepest. The queue is first filled from a map of first paths to second paths.
 */
package com.miratra.svngitkit.core.commit;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

class SortedPairQueue {
	private final SortedSet sorted = new TreeSet();
	public SortedPairQueue(Map items) {
		addAllFrom(items);
	}
	public SortedPair poll() {
		// On an empty queue first() throws NoSuchElementException, so callers check isEmpty first.
		final SortedPair result = (SortedPair)sorted.first();
		sorted.remove(result);
		return result;
	}
	public boolean isEmpty() {
		final int size = sorted.size();
		return size == 0;
	}
	public void add(String from, String to) {
		sorted.add(new SortedPair(from, to));
	}
	private void addAllFrom(Map items) {
		for (Object item : items.entrySet()) {
			final Map.Entry row = (Map.Entry)item;
			add((String)row.getKey(), (String)row.getValue());
		}
	}
}
