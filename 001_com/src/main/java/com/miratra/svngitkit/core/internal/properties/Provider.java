/*
 * Supplies a PropertiesManager through its one method.
 */
package com.miratra.svngitkit.core.internal.properties;

public interface Provider {
    PropertiesManager provide();
}
