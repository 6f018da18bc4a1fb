/*
 * Builds a PathFilter from lists of glob lines. Each positive line is parsed and filed by shape:
 * recursive (no slash), anchored (has "**" and a slash) or plain. Exclusion lines go to their own
 * list. matches tests a full path and matchesName a single name. Each returns true when positive
 * patterns exist but none matched or excepted the entry, or when an exclusion pattern matches, and
 * false otherwise.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.error.PatternException;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PathMatcher2 extends PathFilter {
	private final List<GlobPattern> plainPatterns = new ArrayList<>();
	private final List<GlobPattern> exceptionPatterns = new ArrayList<>();
	private final List<GlobPattern> directoryPatterns = new ArrayList<>();
	private final List<GlobPattern> exclusionPatterns = new ArrayList<>();

	/**
	 * Null lists count as empty. Positive lines are added before exclusions, and any line ending
	 * in "/" throws PatternException.
	 */
	@NotNull
	public static PathMatcher2 fromLists(
			@Nullable List<String> patternList,
			@Nullable List<String> exclusionList) {
		PathMatcher2 pathMatcher = new PathMatcher2();
		if (patternList != null) {
			for (String pattern : patternList) {
				pathMatcher.addPattern(pattern);
			}
		}
		if (exclusionList != null) {
			for (String pattern : exclusionList) {
				pathMatcher.addExclusion(pattern);
			}
		}
		return pathMatcher;
	}

	public void addPattern(@NotNull String patternLine) {
		GlobPattern pattern = parsePattern(patternLine);
		// Recursive is tested first, so a bare "**", which is both recursive and anchored, goes to
		// exceptionPatterns.
		if (pattern.recursive) {
			exceptionPatterns.add(pattern);
		} else if (pattern.anchored) {
			directoryPatterns.add(pattern);
		} else {
			plainPatterns.add(pattern);
		}
	}

	public void addExclusion(@NotNull String patternLine) {
		GlobPattern pattern = parsePattern(patternLine);
		exclusionPatterns.add(pattern);
	}

	@Override
	protected boolean matches(BranchBinding item, String path, boolean isDir) {
		boolean excepted = false;

		if (exceptionPatterns.size() > 0) {
			excepted = true;
		} else {
			if (directoryPatterns.size() > 0) {
				for (GlobPattern pattern : directoryPatterns) {
					if (pattern.matchComponents(pattern.prefixDir, path, true, true)) {
						excepted = true;
						break;
					}
				}
			}
		}

		boolean matched = false;
		if (plainPatterns.size() != 0) {
			if (!excepted) {
				for (GlobPattern pattern : plainPatterns) {
					if (pattern.matches(path, isDir, true, true)) {
						matched = true;
						break;
					}
				}
			}
		}

		// With plain or anchored patterns present and nothing matched or excepted, exclusions are
		// not consulted.
		if ((plainPatterns.size() > 0 || directoryPatterns.size() > 0) && (!matched && !excepted)) {
			return true;
		}

		// Exclusions pass dirMatch false, so a parent directory of an exclusion pattern does not
		// match it.
		for (GlobPattern pattern : exclusionPatterns) {
			if (pattern.matches(path, isDir, false, true)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected boolean matchesName(BranchBinding item, String name, boolean isDir) {
		boolean excepted = false;
		// Unlike matches, recursive patterns are tested against the name itself here.
		if (exceptionPatterns.size() > 0) {
			for (GlobPattern pattern : exceptionPatterns) {
				if (pattern.matches(name, isDir, false, true)) {
					excepted = true;
					break;
				}
			}
		}

		// Anchored patterns go through GlobPattern.matches, which walks "**" segments rather than
		// comparing prefixDir.
		if (directoryPatterns.size() > 0 && !excepted) {
			for (GlobPattern pattern : directoryPatterns) {
				if (pattern.matches(name, isDir, false, true)) {
					excepted = true;
					break;
				}
			}
		}

		boolean matched = false;
		if (plainPatterns.size() != 0 && !excepted) {
			for (GlobPattern pattern : plainPatterns) {
				if (pattern.matches(name, isDir, true, true)) {
					matched = true;
					break;
				}
			}
		}

		// Same rule as in matches, except that recursive patterns now count toward "positive
		// patterns exist".
		if ((exceptionPatterns.size() > 0 || directoryPatterns.size() > 0 || plainPatterns.size() > 0) && (!matched && !excepted)) {
			return true;
		}

		// The entry matches a positive pattern, check against negative ones.
		for (GlobPattern pattern : exclusionPatterns) {
			if (pattern.matches(name, isDir, false, true)) {
				return true;
			}
		}

		return false;
	}

	@NotNull
	@SneakyThrows
	private GlobPattern parsePattern(@NotNull String glob) {
		// A leading "/" is stripped and clears recursive, as does any remaining "/". So "/build"
		// becomes plain "build", while "*.tmp" stays recursive.
		boolean recursive = true;
		boolean dirOnly = false;
		boolean anchored = false;

		if (glob.startsWith("/")) {
			recursive = false;
			glob = glob.substring("/".length());
		}
		// A trailing slash is rejected, with the checked PatternException thrown through
		// @SneakyThrows.
		if (glob.endsWith("/")) {
			dirOnly = true;
			throw new PatternException("Pattern \"" + glob + "\" ends with '/' but this is not allowed");
		}

		if (glob.contains("/")) {
			recursive = false;
		}

		StringBuilder prefixDir = new StringBuilder();
		// Collect the segments before the first "**"
		String[] segments = glob.split("/");
		for (String segment : segments) {
			if (segment.equals("**")) {
				anchored = true;
			}

			if (!anchored) {
				prefixDir.append(segment).append('/');
			}
		}
		// Drops the trailing "/" that the loop appends after each segment.
		if (prefixDir.length() > 0) {
			prefixDir.deleteCharAt(prefixDir.length() - 1);
		}
		return new GlobPattern(
				glob,
				dirOnly,
				recursive,
				anchored,
				anchored ? prefixDir.toString() : null
		);
	}

}
