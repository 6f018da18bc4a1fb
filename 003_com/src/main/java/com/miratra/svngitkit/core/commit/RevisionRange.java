/*
 * Revision interval with ends that are each inclusive or exclusive, plus a result limit. A
 * negative start, end or limit becomes Long.MAX_VALUE, which works as unbounded. Bounds may come
 * in either order: contains and overlaps treat the larger bound as the upper one, while isInverted
 * and toString keep the order given.
 */
package com.miratra.svngitkit.core.commit;

public class RevisionRange {
	private RangeInclusion startInclusion;
	private RangeInclusion endInclusion;
	private long start;
	private long end;
	private long limit;

	public RevisionRange(long start, RangeInclusion startInclusion, long end, RangeInclusion endInclusion, long limit) {
		this.start = start < 0 ? Long.MAX_VALUE : start;
		this.end = end < 0 ? Long.MAX_VALUE : end;
		this.startInclusion = startInclusion;
		this.endInclusion = endInclusion;
		this.limit = limit < 0 ? Long.MAX_VALUE : limit;
	}

	public long getLimit() {
		return limit;
	}

	public long getEnd() {
		return end;
	}

	public RangeInclusion getEndInclusion() {
		return endInclusion;
	}

	public long getStart() {
		return start;
	}

	public RangeInclusion getStartInclusion() {
		return startInclusion;
	}

	public boolean isInverted() {
		return getEnd() < getStart();
	}

	public boolean contains(final long revision) {
		// The larger bound becomes the upper limit and keeps its own inclusion flag. For start 5
		// INCLUDING and end 10 EXCLUDING, 5 is contained, while 10 and 11 are not.
		boolean inv = getEnd() > getStart();
		long rangeStart = inv ? getEnd() : getStart();
		long rangeEnd = inv ? getStart() : getEnd();
		RangeInclusion rangeStartInclusion = inv ? getEndInclusion() : getStartInclusion();
		RangeInclusion rangeEndInclusion = inv ? getStartInclusion() : getEndInclusion();

		return !(revision > rangeStart || revision == rangeStart && rangeStartInclusion == RangeInclusion.EXCLUDING) &&
			!(revision < rangeEnd || revision == rangeEnd && rangeEndInclusion == RangeInclusion.EXCLUDING);
	}

	@Override
	public String toString() {
		// Example: start 5 INCLUDING and end 10 EXCLUDING print as [5:10).
		return (getStartInclusion() == RangeInclusion.EXCLUDING ? "(" : "[") +
			getStart() + ":" + getEnd() + (getEndInclusion() == RangeInclusion.EXCLUDING ? ")" : "]");
	}

	/**
	 * Ranges overlap when either one contains an endpoint of the other. [1:5] and [3:8] overlap
	 * through 3, but [1:5) and (5:8] do not, and null never overlaps.
	 */
	public boolean overlaps(final RevisionRange r2Range) {
		return r2Range != null && (
			contains(r2Range.getStart()) ||
				contains(r2Range.getEnd()) ||
				r2Range.contains(getStart()) ||
				r2Range.contains(getEnd()));
	}
}
