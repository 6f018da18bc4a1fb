package com.miratra.svngitkit.core.internal.attributes.special;

/**
 * Name matcher to work with collections of properties.
 */
public interface NamePredicate {

    /**
     * Tests if a property name is OK.
     *
     * @param name a Subversion property name
     * @return true to preserve the property
     */
    boolean matches(String name);
}
