/*
 * Matches a path when any of its regular expressions is found anywhere in the full path, ignoring
 * the binding and the directory flag.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RegexPathFilter extends PathFilter {
	@NotNull
	private final List<Pattern> patterns;

	public RegexPathFilter(@Nullable final List<String> regexPatterns) {
		// Null means no patterns, so the filter never matches; an invalid expression throws
		// PatternSyntaxException here, at construction.
		if (regexPatterns == null) {
			patterns = Collections.emptyList();
		} else {
			patterns = new ArrayList<Pattern>(regexPatterns.size());
			for (String regexPattern : regexPatterns) {
				patterns.add(Pattern.compile(regexPattern));
			}
		}
	}

	@Override
	public boolean matchesName(@Nullable final BranchBinding ignored, @NotNull final String fullPath, final boolean ignoredIsDirectory) {
		for (Pattern pattern : patterns) {
			if (matchesPattern(pattern, fullPath)) {
				return true;
			}
		}
		return false;
	}

	private boolean matchesPattern(@NotNull final Pattern pattern,
	                               @NotNull final String fullPath) {
		// find accepts a match anywhere, so tmp matches both src/tmp/a and mytmpfile; anchor with
		// ^ and $ to match whole paths.
		return pattern.matcher(fullPath).find();
	}
}
