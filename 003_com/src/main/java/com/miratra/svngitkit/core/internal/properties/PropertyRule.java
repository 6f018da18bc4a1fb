/*
 * Holds one rule: the pattern a path must match, and the property name and value to set on a
 * match.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.internal.ignore.IgnorePattern;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropertyRule {
    private final IgnorePattern pattern;
    private final String name;
    private final SVNPropertyValue value;

    public PropertyRule(final IgnorePattern pattern, final String name, final SVNPropertyValue value) {
        this.pattern = pattern;
        this.name = name;
        this.value = value;
    }

    public IgnorePattern getPattern() {
        return this.pattern;
    }

    public String getName() {
        return this.name;
    }

    public SVNPropertyValue getValue() {
        return this.value;
    }
}
