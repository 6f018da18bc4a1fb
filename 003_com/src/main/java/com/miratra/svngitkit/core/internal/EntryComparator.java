/*
 * Orders the entries of GitUpdateEditor's copy-path map by their string keys, so matchesRemapping
 * visits them in a fixed order.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Comparator;
import java.util.Map;

class EntryComparator implements Comparator {

	EntryComparator(GitUpdateEditor owner) {
		this.owner = owner;
	}

	/**
	 * If isAncestorPath holds for (p0, p1), p0 sorts after p1; if it holds the other way, p0 sorts
	 * before. Unrelated keys fall back to String.compareTo.
	 */
	public int compareEntries(Map.Entry en0, Map.Entry en1) {
		final String p0 = (String) en0.getKey();
		final String p1 = (String) en1.getKey();
		if (PathUtils.isAncestorPath(p0, p1, true)) {
			return 1;
		}
		if (PathUtils.isAncestorPath(p1, p0, true)) {
			return -1;
		}
		return p0.compareTo(p1);
	}

	public int compare(Object o1, Object o2) {
		final Map.Entry en0 = (Map.Entry) o1;
		final Map.Entry en1 = (Map.Entry) o2;
		return compareEntries(en0, en1);
	}

	final GitUpdateEditor owner;
}
