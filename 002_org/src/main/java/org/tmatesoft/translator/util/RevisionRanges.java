package org.tmatesoft.translator.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A set of Subversion revisions, read back as the shortest sorted list of inclusive ranges; for
 * example 3, 4, 5 and 8 give r3:5 and r8.
 */
public class RevisionRanges {

	/**
	 * The sorted set keeps revisions ascending and without duplicates, which getRanges relies on.
	 */
	private final SortedSet<Long> revisions = new TreeSet<Long>();

	public void add(long revision) {
		revisions.add(revision);
	}

	public boolean isEmpty() {
		return revisions.isEmpty();
	}

	public boolean contains(long revision) {
		return revisions.contains(revision);
	}

	/**
	 * The highest revision in the set, or -1 when it is empty.
	 */
	public long getLast() {
		return revisions.isEmpty() ? -1 : revisions.last();
	}

	public List<RevisionRange> getRanges() {
		List<RevisionRange> ranges = new ArrayList<RevisionRange>();
		// -1 means no range is open yet, so this only works for revisions of 0 or more.
		long start = -1;
		long end = -1;
		for (long revision : revisions) {
			// With 3, 4, 5 and 8, the 4 and the 5 each extend the open range. The 8 closes r3:5
			// and opens a new one.
			if (start >= 0 && revision == end + 1) {
				end = revision;
				continue;
			}
			if (start >= 0) {
				ranges.add(new RevisionRange(start, end));
			}
			start = revision;
			end = revision;
		}
		if (start >= 0) {
			ranges.add(new RevisionRange(start, end));
		}
		return Collections.unmodifiableList(ranges);
	}

	/**
	 * The revisions from 'from' to 'to' (both inclusive) that are not in this set.
	 */
	public RevisionRanges getGaps(long from, long to) {
		RevisionRanges gaps = new RevisionRanges();
		// If from is above to, the result is empty. Every revision in between is tested one by
		// one.
		for (long revision = from; revision <= to; revision++) {
			if (!revisions.contains(revision)) {
				gaps.add(revision);
			}
		}
		return gaps;
	}

	/**
	 * The revisions after 'start' up to the last revision of this set that are not in the set.
	 */
	public RevisionRanges getGapsAfter(long start) {
		// For example, {2, 5} after 1 gives 3 and 4. On an empty set the end is -1, so any start
		// of -1 or more gives no gaps.
		return getGaps(start + 1, getLast());
	}

	@Override
	public String toString() {
		return getRanges().toString();
	}
}
