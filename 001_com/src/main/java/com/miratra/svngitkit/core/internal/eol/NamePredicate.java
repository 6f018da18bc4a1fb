package com.miratra.svngitkit.core.internal.eol;

/**
 * Tests a decoded Subversion property name.
 */
public interface NamePredicate
{
	/**
	 * Returns true if the property name matches the original one
	 * @return true if the property name matches the original one
	 */
	boolean matches(String name);
}
