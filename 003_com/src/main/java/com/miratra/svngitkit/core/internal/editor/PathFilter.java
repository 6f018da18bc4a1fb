/*
 * Tests branch paths against include and exclude glob patterns. matchesDir and containsPath return
 * true when the path matches none of the includes present or matches any exclude. Patterns are
 * compiled by compilePattern and sorted into three include lists by shape, and each check runs the
 * includes first and the excludes second.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.error.PatternException;

import java.util.ArrayList;
import java.util.List;

public class PathFilter extends DispatchState {
	/**
	 * Either list may be null. Includes and excludes are kept in separate lists, so adding
	 * includes first does not change the results.
	 */
	public static PathFilter create(final List/*<String>*/ includePatterns, final List/*<String>*/ excludePatterns) {
		PathFilter pathFilter = new PathFilter();
		if (includePatterns != null) {
			for (Object includePattern2 : includePatterns) {
				String includePattern = (String)includePattern2;
				pathFilter.addInclude(includePattern);
			}
		}
		if (excludePatterns != null) {
			for (Object excludePattern1 : excludePatterns) {
				String excludePattern = (String)excludePattern1;
				pathFilter.addExclude(excludePattern);
			}
		}
		return pathFilter;
	}

	/**
	 * Include patterns by shape: rootedPatterns hold patterns with a "**" segment,
	 * recursivePatterns hold patterns with neither "/" nor "**" such as "*.txt", and
	 * anchoredPatterns hold the other patterns, which contain a "/".
	 */
	private final List/*<GlobPattern>*/ anchoredPatterns = new ArrayList();
	private final List/*<GlobPattern>*/ rootedPatterns = new ArrayList();
	private final List/*<GlobPattern>*/ recursivePatterns = new ArrayList();
	private final List/*<GlobPattern>*/ excludePatterns = new ArrayList();


	public void addInclude(String pattern) {
		GlobPattern globPattern = compilePattern(pattern);
		if (globPattern.recursive) {
			rootedPatterns.add(globPattern);
		} else if (globPattern.fullPath) {
			recursivePatterns.add(globPattern);
		} else {
			anchoredPatterns.add(globPattern);
		}
	}

	public void addExclude(String pattern) {
		GlobPattern globPattern = compilePattern(pattern);
		excludePatterns.add(globPattern);
	}

	@Override
	protected boolean matchesDir(final Branch toBranch, final String toPath, final boolean inclusive) {
		boolean base = false;
		// Any rooted pattern counts every directory as included without matching it.
		if (rootedPatterns.size() > 0) {
			base = true;
		}

		if (!base && recursivePatterns.size() > 0) {
			for (Object recursivePattern : recursivePatterns) {
				GlobPattern recursivePattern1 = (GlobPattern)recursivePattern;
				if (recursivePattern1.matchSegmentWise(recursivePattern1.basePath, toPath, true, true)) {
					base = true;
					break;
				}
			}
		}
		boolean top = false;
		// Anchored patterns are tried only when nothing matched yet, and they are matched with the
		// third flag set to true.
		if (this.anchoredPatterns.size() != 0 && !base) {
			for (Object anchoredPattern : this.anchoredPatterns) {
				GlobPattern pattern = (GlobPattern)anchoredPattern;
				if (pattern.matches(toPath, inclusive, true, true)) {
					top = true;
					break;
				}
			}
		}

		// When includes exist and none matched, the directory returns true; rooted includes always
		// count as matched here. With no includes at all, only the excludes decide.
		if (this.anchoredPatterns.size() > 0 || recursivePatterns.size() > 0) {
			if (!top && !base) {
				return true;
			}
		}

		// Excludes are checked only after the include test passed. Any match returns true, and a
		// directory that passes both tests returns false.
		for (Object excludePattern : excludePatterns) {
			GlobPattern o = (GlobPattern)excludePattern;
			if (o.matches(toPath, inclusive, false, true)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsPath(final Branch toBranch, final String toPath, final boolean inclusive) {
		boolean base = false;
		// Unlike matchesDir, rooted patterns are actually matched against the path here.
		if (rootedPatterns.size() > 0) {
			for (Object rootedPattern : rootedPatterns) {
				GlobPattern pattern = (GlobPattern)rootedPattern;
				if (pattern.matches(toPath, inclusive, false, true)) {
					base = true;
					break;
				}
			}
		}
		if (recursivePatterns.size() > 0 && !base) {
			for (Object recursivePattern : recursivePatterns) {
				GlobPattern pattern = (GlobPattern)recursivePattern;
				if (pattern.matches(toPath, inclusive, false, true)) {
					base = true;
					break;
				}
			}
		}
		boolean top = false;
		if (this.anchoredPatterns.size() != 0 && !base) {
			for (Object anchoredPattern : this.anchoredPatterns) {
				GlobPattern pattern = (GlobPattern)anchoredPattern;
				if (pattern.matches(toPath, inclusive, true, true)) {
					top = true;
					break;
				}
			}
		}

		// All three include lists count here, so if any exist and none matched, the path returns
		// true.
		if (rootedPatterns.size() > 0 || recursivePatterns.size() > 0 || this.anchoredPatterns.size() > 0) {
			if (!base && !top) {
				return true;
			}
		}
		for (Object o1 : excludePatterns) {
			GlobPattern o = (GlobPattern)o1;
			if (o.matches(toPath, inclusive, false, true)) {
				return true;
			}
		}
		return false;
	}

	private GlobPattern compilePattern(final String patternString1) {

		boolean fullPath = true;
		boolean dirOnly = false;
		boolean recursive = false;
		String patternString = patternString1;

		if (patternString.startsWith("/")) {
			fullPath = false;
			patternString = patternString.substring("/".length());
		}

		// A trailing "/" is rejected with PatternException.
		if (patternString.endsWith("/")) {
			dirOnly = true;
			throw new PatternException("Pattern \"" + patternString + "\" ends with '/' but this is not allowed");
		}

		// Any remaining "/" also clears fullPath, so only bare patterns such as "*.txt" keep it.
		if (patternString.contains("/")) {
			fullPath = false;
		}

		// the base path consists of the segments before the first "**"
		StringBuilder basePathBuilder = new StringBuilder();
		for (String pathItem1 : patternString.split("/")) {
			if (pathItem1.equals("**")) {
				recursive = true;
			}
			if (!recursive) {
				basePathBuilder.append(pathItem1).append('/');
			}
		}
		// Drops the "/" appended after the last kept segment. basePath is passed only for
		// recursive patterns and is null otherwise.
		if (basePathBuilder.length() > 0) {
			basePathBuilder.deleteCharAt(basePathBuilder.length() - 1);
		}
		return new GlobPattern(patternString, dirOnly, fullPath, recursive, recursive ? basePathBuilder.toString() : null);
	}
}
