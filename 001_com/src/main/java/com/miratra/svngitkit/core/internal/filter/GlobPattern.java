/*
 * Matches a slash-separated path against one glob line, one path segment at a time, compiling each
 * segment glob to a PathPattern once and keeping it in segmentCache. Recursive patterns test each
 * path segment on its own. Anchored patterns split on "/" and let a "**" segment skip entry
 * segments. Other patterns compare pattern and path segments pairwise. When the path runs out
 * first, dirMatch decides the result; when the pattern runs out first, subPath decides it.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.ignore.PathPattern;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class GlobPattern {
	private final String glob;
	private final boolean dirOnly;

	/**
	 * Read directly by PathMatcher2 to route and test the pattern; prefixDir is non-null only when
	 * anchored is true.
	 */
	final boolean recursive;
	final boolean anchored;
	final String prefixDir;
	private final Map<String, PathPattern> segmentCache;

	GlobPattern(String glob, boolean dirOnly, boolean recursive, boolean anchored, String prefixDir) {
		this.glob = glob;
		this.dirOnly = dirOnly;
		this.recursive = recursive;
		this.anchored = anchored;
		this.prefixDir = prefixDir;

		segmentCache = new LinkedHashMap<>();
	}

	public boolean matches(String entryPath, boolean isDir, boolean dirMatch, boolean subPath) {
		// A directory-only pattern rejects files before any segment is examined.
		if (dirOnly && !isDir) {
			return false;
		}

		if (recursive) {
			// Recursive patterns are only checked with dirMatch false and subPath true, enforced
			// through Log.require.
			Log.require(!dirMatch);
			Log.require(subPath);
			// Normal recursive match, no slashes involved, match against all components.
			Iterable<String> segments = PathUtils.segments(entryPath);
			// One matching segment is enough: glob "*.txt" matches "a/b.txt" at the segment
			// "b.txt".
			for (String segment : segments) {
				if (matchSegment(glob, segment)) {
					return true;
				}
			}
		} else {
			if (anchored) {
				return matchesPath(glob, entryPath, dirMatch, subPath);
			} else {
				return matchComponents(glob, entryPath, dirMatch, subPath);
			}
		}
		return false;
	}

	private boolean matchesPath(String glob, String entryPath, boolean dirMatch, boolean subPath) {
		String[] patternSegments = glob.split("/");
		String[] entrySegments = entryPath.split("/");
		return matchSegments(patternSegments, 0, patternSegments.length, entrySegments, 0, entrySegments.length, dirMatch, subPath);
	}

	private boolean matchSegments(String[] patternSegments, int pIdx, int patternLength, String[] entrySegments, int eIdx, int entryLength, boolean dirMatch, boolean subPath) {
		// If both lists are used up, the match is exact. If only the pattern is used up, the entry
		// lies below it and subPath decides. If only the entry is used up, it is a parent of the
		// pattern and dirMatch decides.
		if (patternLength == 0 || entryLength == 0) {
			if (patternLength == entryLength) {
				return true;
			}
			if (patternLength == 0) {
				return subPath;
			} else if (entryLength == 0) {
				return dirMatch;
			}
		}
		String patternSegment = patternSegments[pIdx];
		if (patternSegment.equals("**")) {
			for (int skip = 0; skip < entryLength; skip++) {
				if (matchSegments(patternSegments, pIdx + 1, patternLength - 1, entrySegments, eIdx + skip, entryLength - skip, dirMatch, subPath)) {
					return true;
				}
			}
		} else {
			if (matchSegment(patternSegment, entrySegments[eIdx])) {
				return matchSegments(patternSegments, pIdx + 1, patternLength - 1, entrySegments, eIdx + 1, entryLength - 1, dirMatch, subPath);
			} else {
				return false;
			}
		}
		// Reached only when no skip count let the rest of the pattern match.
		return false;
	}

	/**
	 * Unlike matchesPath, "**" here is just another segment glob handed to PathPattern; the two
	 * iterators advance in lockstep.
	 */
	final boolean matchComponents(String glob, String entryPath, boolean dirMatch, boolean subPath) {
		Iterable<String> patternSegments = PathUtils.segments(glob);
		Iterable<String> entrySegments = PathUtils.segments(entryPath);
		Iterator<String> pIter = patternSegments.iterator();
		Iterator<String> eIter = entrySegments.iterator();

		while (true) {
			boolean pHasNext = pIter.hasNext();
			boolean eHasNext = eIter.hasNext();
			if (!pHasNext && !eHasNext) {
				return true;
			}
			if (!pHasNext) {
				return subPath;
			}
			if (!eHasNext) {
				return dirMatch;
			}
			if (!matchSegment(pIter.next(), eIter.next())) {
				return false;
			}
		}
	}

	private boolean matchSegment(String glob, String segment) {
		PathPattern p = compiledSegment(glob);
		return p.matches(segment);
	}

	/**
	 * Compiled once per distinct segment glob; entries are never evicted.
	 */
	private PathPattern compiledSegment(String glob) {
		PathPattern segmentPattern = segmentCache.get(glob);
		if (segmentPattern == null) {
			segmentPattern = PathPattern.compile(glob);
			segmentCache.put(glob, segmentPattern);
		}
		return segmentPattern;
	}

	@Override
	public String toString() {
		return "Pattern{" +
				"glob='" + glob + '\'' +
				", dirOnly=" + dirOnly +
				", recursive=" + recursive +
				'}';
	}
}
