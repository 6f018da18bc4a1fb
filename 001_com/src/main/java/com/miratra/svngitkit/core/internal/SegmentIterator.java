/*
 * Walks a SegmentIterable: each next() returns the path up to the current cut, then moves the cut
 * to the next slash or to endIndex. The prefix at endIndex, the whole path, comes out only when
 * includeSelf is set.
 */
package com.miratra.svngitkit.core.internal;

import java.util.Iterator;

class SegmentIterator implements Iterator
{
	private int segmentStart;
	private int segmentEnd;
	final SegmentIterable outer;

	SegmentIterator( SegmentIterable o )
	{
		outer = o;
		segmentStart = outer.startIndex;
		segmentEnd = outer.startIndex;
	}

	public boolean hasNext()
	{
		return segmentStart < outer.endIndex || outer.includeSelf && segmentStart == outer.endIndex;
	}

	public String nextSegment()
	{
		// The result is taken before advancing, so the first call returns the prefix at
		// startIndex, which is empty when that is 0.
		String result = outer.path.substring( 0, segmentStart );
		segmentEnd++;
		while( segmentEnd < outer.endIndex && outer.path.charAt( segmentEnd ) != '/' )
		{
			segmentEnd++;
		}
		segmentStart = segmentEnd;
		return result;
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	public Object next()
	{
		return nextSegment();
	}
}
