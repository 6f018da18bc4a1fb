/*
 * Single-string test; FilteredAttributeScan applies it to attribute names.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

/**
 * Path matcher.
 */
public interface PathPredicate {

    boolean matches(String path);
}
