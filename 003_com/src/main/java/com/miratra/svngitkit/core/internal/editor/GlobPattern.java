/*
 * Matches a slash-separated path against one glob, using options fixed at construction. matches
 * first rejects non-directories for dirOnly patterns. It then picks one of three strategies:
 * full-path matching that understands "**", pairing segments one by one, or a recursive test that
 * accepts when any single path segment matches the whole glob. Each glob segment is compiled to a
 * PathPattern on first use and cached in the instance.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.ignore.PathPattern;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class GlobPattern
{
	/**
	 * When set, matches asserts that testsRecursively is false and recursiveSubject is true.
	 */
	final boolean recursive;
	/**
	 * Read only when recursive is false; it chooses matchPath over matchSegmentWise.
	 */
	final boolean fullPath;

	private final String glob;
	private final boolean dirOnly;
	/**
	 * Maps segment text to its compiled PathPattern. It gains one entry for each distinct glob
	 * segment (or the whole glob in recursive mode) and is never cleared.
	 */
	private final Map compiledSegments;
	final String basePath;

	GlobPattern(final String glob, final boolean dirOnly, final boolean recursive, final boolean fullPath, final String basePath)
	{
		this.glob = glob;
		this.dirOnly = dirOnly;
		this.recursive = recursive;
		this.fullPath = fullPath;
		this.basePath = basePath;

		this.compiledSegments = new LinkedHashMap();
	}

	/**
	 * testsRecursively is the result when the path runs out before the glob, and recursiveSubject
	 * the result when the glob runs out first.
	 */
	public boolean matches(final String path, final boolean isDir, final boolean testsRecursively, final boolean recursiveSubject)
	{
		if (dirOnly && !isDir) {
			return false;
		}

		final boolean matches;
		if (!recursive) {
			if (fullPath) {
				matches = matchPath(glob, path, testsRecursively, recursiveSubject);
			} else {
				matches = matchSegmentWise(glob, path, testsRecursively, recursiveSubject);
			}
		} else {
			Log.assertTrue(!testsRecursively);
			Log.assertTrue(recursiveSubject);

			matches = matchRecursively(glob, path);
		}
		return matches;
	}

	private boolean matchPath(final String glob, final String path, final boolean testsRecursively, final boolean recursiveSubject)
	{
		// String.split keeps a leading empty string but drops trailing ones, so "/a" gives ["",
		// "a"] and "a/" gives ["a"].
		final String[] globSegments = glob.split("/");
		final String[] pathSegments = path.split("/");
		return matchSegments(globSegments, 0, globSegments.length, pathSegments, 0, pathSegments.length, testsRecursively, recursiveSubject);
	}

	private boolean matchSegments(final String[] globSegments, final int global, final int globRem, final String[] pathSegments, final int localStart, final int localRem, final boolean testsRecursively, final boolean recursiveSubject)
	{
		if (globRem == 0 || localRem == 0) {
			if (globRem == localRem) {
				return true;
			} else if (globRem == 0) {
				return recursiveSubject;
			} else if (localRem == 0) {
				return testsRecursively;
			}
		}

		final String currentGlob = globSegments[global];
		// "**" may swallow any number of leading path segments
		if (currentGlob.equals("**")) {
			for (int offset = 0; offset < localRem; offset++) {
				if (matchSegments(globSegments, global + 1, globRem - 1, pathSegments, localStart + offset, localRem - offset, testsRecursively, recursiveSubject)) {
					return true;
				}
			}
			return false;
		}

		final String currentLocal = pathSegments[localStart];
		if (matchSegment(currentGlob, currentLocal)) {
			return matchSegments(globSegments, global + 1, globRem - 1, pathSegments, localStart + 1, localRem - 1, testsRecursively, recursiveSubject);
		}
		return false;
	}

	/**
	 * Uses the same exhaustion rules as matchSegments, but walks both segment iterators in
	 * lockstep and compares each pair only through matchSegment.
	 */
	final boolean matchSegmentWise(final String glob, final String path, final boolean testsRecursively, final boolean recursiveSubject)
	{
		final Iterable globParts = PathUtils.segments(glob);
		final Iterable pathParts = PathUtils.segments(path);
		final Iterator globIterator = globParts.iterator();
		final Iterator pathIterator = pathParts.iterator();
		while (true) {
			final boolean globNext = globIterator.hasNext();
			final boolean pathNext = pathIterator.hasNext();
			if (!globNext && !pathNext) {
				break;
			} else if (!globNext) {
				return recursiveSubject;
			} else if (!pathNext) {
				return testsRecursively;
			}

			final String globPart = (String) globIterator.next();
			final String pathPart = (String) pathIterator.next();
			if (!matchSegment(globPart, pathPart)) {
				return false;
			}
		}
		return true;
	}

	private boolean matchRecursively(final String glob, final String path)
	{
		// Returns true at the first segment that matches and false for a path with no segments.
		for (String part : PathUtils.segments(path)) {
			if (matchSegment(glob, part)) {
				return true;
			}
		}
		return false;
	}

	private boolean matchSegment(final String segment, final String value)
	{
		final PathPattern compiledSegment = compiledSegment(segment);
		return compiledSegment.matches(value);
	}

	private PathPattern compiledSegment(final String segment)
	{
		// Looks up first, compiles only on a miss, and stores the result so each segment is
		// compiled once.
		final PathPattern existingSegment = (PathPattern) compiledSegments.get(segment);
		if (existingSegment != null) {
			return existingSegment;
		}
		final PathPattern compiledSegment = PathPattern.compile(segment);
		compiledSegments.put(segment, compiledSegment);
		return compiledSegment;
	}

	@Override
	public String toString()
	{
		// fullPath and basePath are not included in the text.
		return "Pattern{" +
				"glob='" + glob + '\'' +
				", dirOnly=" + dirOnly +
				", recursive=" + recursive +
				'}';
	}
}
