/*
 * Supplies an untyped property Map; SymlinkHandler.getPropertyTree returns null instead.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import java.util.Map;

public interface PropertySource {
    Map getProperties();
}
