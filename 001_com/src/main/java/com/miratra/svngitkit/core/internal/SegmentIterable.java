/*
 * Holds the bounds for walking the successive prefixes of a path from a start cut up to endIndex,
 * optionally ending with the whole path; each iterator() call starts a fresh SegmentIterator.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Iterator;

final class SegmentIterable implements Iterable<String>
{
	final int startIndex;
	final int endIndex;
	final boolean includeSelf;
	final String path;

	SegmentIterable( final int startIndex, final int endIndex, final boolean includeSelf, final String path )
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.includeSelf = includeSelf;
		this.path = path;
	}

	public Iterator<String> iterator()
	{
		return new SegmentIterator( this );
	}
}
