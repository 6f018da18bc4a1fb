/*
 * Pairs two path strings and orders them by the segment count of the first, with deeper paths
 * first, for use in a sorted queue.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.PathUtils;

class SortedPair implements Comparable {
	final String first;
	final String second;
	private final int hash;
	public SortedPair(String first, String second) {
		this.first = first;
		this.second = second;
		this.hash = PathUtils.countSegments(first);
	}
	public int compareInverted(SortedPair o) {
		// Negating the difference reverses the order, so a first path with 3 segments sorts before
		// one with 2.
		return -compareHashes(o);
	}
	private int compareHashes(SortedPair o) {
		if (o == null) return 1;
		return hash - o.hash;
	}
	@Override
	public boolean equals(Object o) {
		// equals and hashCode both use the two strings and the count derived from the first one,
		// so the two stay consistent.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final SortedPair other = (SortedPair)o;
		if (hash != other.hash) return false;
		if (!second.equals(other.second)) return false;
		if (!first.equals(other.first)) return false;
		return true;
	}
	@Override
	public int hashCode() {
		return 31 * (31 * first.hashCode() + second.hashCode()) + hash;
	}
	@Override
	public int compareTo(Object o) {
		return compareInverted((SortedPair)o);
	}
}
