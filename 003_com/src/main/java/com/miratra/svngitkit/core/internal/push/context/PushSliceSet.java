package com.miratra.svngitkit.core.internal.push.context;

import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.commit.RefWithSkip;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The slices of a push: a ref together with the number of its newest commits left for later
 * slices.
 */
public class PushSliceSet {

	private final Set slices;

	public PushSliceSet() {
		slices = new HashSet();
	}

	public void add(RefWithSkip slice) {
		slices.add(slice);
	}

	/**
	 * The slice of ref with the largest skip count not above skipCount, or null.
	 */
	public RefWithSkip findSlice(RefSpec2 ref, int skipCount) {
		RefWithSkip result = null;
		for (final Iterator it = slices.iterator(); it.hasNext();) {
			final RefWithSkip slice = (RefWithSkip) it.next();
			if (slice.getRef().equals(ref) && slice.getSkipCount() <= skipCount) {
				if (result == null || result.getSkipCount() < slice.getSkipCount()) {
					result = slice;
				}
			}
		}
		return result;
	}

	public Collection getSlices() {
		return Collections.unmodifiableCollection(slices);
	}

	/**
	 * The slice of the same ref with the smallest skip count above the given one's, or null.
	 */
	public RefWithSkip getNextSlice(RefWithSkip slice) {
		RefWithSkip next = null;
		for (final Iterator it = slices.iterator(); it.hasNext();) {
			final RefWithSkip candidate = (RefWithSkip) it.next();
			if (!candidate.getRef().equals(slice.getRef()) || candidate.getSkipCount() <= slice.getSkipCount()) {
				continue;
			}
			if (next == null || next.getSkipCount() > candidate.getSkipCount()) {
				next = candidate;
			}
		}
		return next;
	}
}
