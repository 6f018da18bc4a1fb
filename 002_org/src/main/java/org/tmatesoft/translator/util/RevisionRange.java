package org.tmatesoft.translator.util;

/**
 * An inclusive range of Subversion revisions, start to end.
 */
public class RevisionRange {

	private final long start;
	private final long end;

	public RevisionRange(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	/**
	 * Both ends are included. A range whose start is above its end contains nothing.
	 */
	public boolean contains(long revision) {
		return start <= revision && revision <= end;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		RevisionRange other = (RevisionRange) o;
		return start == other.start && end == other.end;
	}

	@Override
	public int hashCode() {
		// The long is cut to an int; equal ranges still always give equal hashes.
		return (int) (31 * start + end);
	}

	@Override
	public String toString() {
		// A single revision prints as "r5", a longer range as "r3:5".
		return start == end ? "r" + start : "r" + start + ":" + end;
	}
}
