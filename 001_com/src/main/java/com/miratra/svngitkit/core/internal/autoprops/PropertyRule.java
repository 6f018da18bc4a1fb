/*
 * Holds one immutable property rule: a name pattern, a property name, and a value that may be
 * null. PropertyRuleSet applies the rule to paths the pattern matches.
 */
package com.miratra.svngitkit.core.internal.autoprops;

import com.miratra.svngitkit.core.internal.ignore.IgnorePattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropertyRule {

	public PropertyRule(@NotNull IgnorePattern pattern, @NotNull String name, @Nullable SVNPropertyValue value) {
		this.pattern = pattern;
		this.name = name;
		this.value = value;
	}

	@NotNull
	public IgnorePattern getPattern() {
		return pattern;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@Nullable
	public SVNPropertyValue getValue() {
		return value;
	}

	private final IgnorePattern pattern;
	private final String name;
	private final SVNPropertyValue value;

}
