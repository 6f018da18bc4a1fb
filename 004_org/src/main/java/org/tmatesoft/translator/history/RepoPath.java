/*
 * Represents a slash-separated repository path as an array of segments. Helpers compare paths,
 * test prefixes, substitute wildcard segments and build sub-paths or joined paths. A path renders
 * as "/" plus its segments joined by "/", so the root has no segments. Ordering follows the SVN
 * path comparator applied to that rendering.
 */
package org.tmatesoft.translator.history;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class RepoPath implements Comparable
{
	public static final RepoPath ROOT = new RepoPath("/");

	/**
	 * The first split element is always dropped, which assumes a leading slash: "/a/b" gives [a,
	 * b], "/" and "" give no segments, but "a/b" gives only [b].
	 */
	public RepoPath(String path)
	{
		final String[] split = path.split("/");
		segments = new String[Math.max(0, split.length - 1)];
		if(segments.length > 0)
		{
			System.arraycopy(split, 1, segments, 0, segments.length);
		}
	}

	/**
	 * Stores the array as given, without copying.
	 */
	public RepoPath(String[] segments)
	{
		this.segments = segments;
	}

	public boolean hasWildcard()
	{
		return indexOfWildcard() >= 0;
	}

	public String segmentAt(int index)
	{
		if(index < 0 || index >= segmentCount())
		{
			return null;
		}
		return segments[index];
	}

	public int segmentCount()
	{
		return segments.length;
	}

	public RepoPath withSegment(int index, String value)
	{
		if(index >= segmentCount())
		{
			return null;
		}

		// Reparsing the string yields a separate array, so changing the copy leaves this path
		// intact.
		final RepoPath copy = new RepoPath(toString());
		copy.segments[index] = value;
		return copy;
	}

	public boolean isPrefixOf(RepoPath path)
	{
		return path.startsWith(this);
	}

	public boolean startsWith(RepoPath path)
	{
		// This is a strict prefix test: a path never starts with itself, and the root is a prefix
		// of every non-root path.
		if(path.segmentCount() >= segmentCount())
		{
			return false;
		}
		for(int i = 0; i < path.segmentCount(); i++)
		{
			if(!path.segmentAt(i).equals(segmentAt(i)))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || obj.getClass() != getClass())
		{
			return false;
		}

		final RepoPath p = (RepoPath) obj;
		return Arrays.deepEquals(segments, p.segments);
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append('/');
		for(int i = 0 ; i < segments.length; i++)
		{
			sb.append(segments[i]);
			if(i + 1 < segments.length)
			{
				sb.append('/');
			}
		}
		return sb.toString();
	}

	public int comparePath(RepoPath p)
	{
		// A null argument sorts before every path.
		if(p == null)
		{
			return +1;
		}
		return SVNPathUtil.PATH_COMPARATOR.compare(toString(), p.toString());
	}

	public boolean matchesAnySegment(Pattern pattern)
	{
		return matchesAnySegmentFrom(0, pattern);
	}

	public boolean matchesAnySegmentFrom(int from, Pattern pattern)
	{
		for(int i = from; i < segmentCount(); i++)
		{
			if(pattern.matcher(segmentAt(i)).matches())
			{
				return true;
			}
		}
		return false;
	}

	public RepoPath join(RepoPath p)
	{
		// Joining with the root returns a copy of the other path; otherwise the renderings are
		// concatenated, so /a joined with /b gives /a/b.
		if(segmentCount() == 0)
		{
			return new RepoPath(p.toString());
		}
		if(p.segmentCount() == 0)
		{
			return new RepoPath(toString());
		}
		final String pv = toString();
		final String pp = p.toString();
		return new RepoPath(pv + pp);
	}

	public int indexOfWildcard()
	{
		for(int i = 0; i < segmentCount(); i++)
		{
			if("*".equals(segmentAt(i)))
			{
				return i;
			}
		}
		return -1;
	}

	public RepoPath resolve(String path)
	{
		// A leading slash is added because the constructor discards the first split element.
		if(!path.startsWith("/"))
		{
			return join(new RepoPath("/" + path));
		}
		return join(new RepoPath(path));
	}

	public RepoPath subpathFrom(int from)
	{
		final String[] tail = new String[segmentCount() - from];
		System.arraycopy(segments, from, tail, 0, tail.length);
		return new RepoPath(tail);
	}

	public RepoPath slice(int from, int to)
	{
		// Takes segments from the start index, inclusive, to the end index, exclusive: slice(1, 3)
		// of /a/b/c/d is /b/c.
		final String[] tail = new String[to - from];
		System.arraycopy(segments, from, tail, 0, tail.length);
		return new RepoPath(tail);
	}

	@Override
	public int compareTo(Object o)
	{
		return comparePath((RepoPath) o);
	}

	private final String[] segments;
}
