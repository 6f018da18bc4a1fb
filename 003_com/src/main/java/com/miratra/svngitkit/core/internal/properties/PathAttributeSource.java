/*
 * Combines attribute and ignore listing; EMPTY supplies empty lists for both.
 */
package com.miratra.svngitkit.core.internal.properties;

public interface PathAttributeSource extends AttributeLister, IgnoreLister {
    PathAttributeSource EMPTY = new EmptyPathAttributeSource();
}
