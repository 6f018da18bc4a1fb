package com.miratra.svngitkit.core.internal.eol;

/**
 * Tests a path or attribute name against a rule.
 */
public interface PathPredicate
{
	/**
	 * Tells whether the pPath argument matches a given path pattern
	 *
	 * @param pPath the path argument
	 * @return true if the path matches
	 */
	boolean matches(String pPath);
}
