/*
 * Queue of key/value string pairs kept in a TreeSet of SortableEntry, so takeFirst hands out the
 * entry whose key has the highest segment count.
 */
package com.miratra.svngitkit.core.fetch;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

class EntryQueue {
	private final SortedSet<SortableEntry> entries;

	public EntryQueue(Map<String, String> entries) {
		this.entries = new TreeSet<>();
		addEntries(entries);
	}

	public SortableEntry takeFirst() {
		// first() throws NoSuchElementException on an empty set, so call isEmpty beforehand.
		final SortableEntry result = entries.first();
		entries.remove(result);
		return result;
	}

	public boolean isEmpty() {
		return entries.size() == 0;
	}

	public void addEntry(String key, String value) {
		entries.add(new SortableEntry(key, value));
	}

	private void addEntries(Map<String, String> entries) {
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			addEntry(entry.getKey(), entry.getValue());
		}
	}
}
