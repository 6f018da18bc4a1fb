package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;

/**
 * Builds a fresh PropertiesManager with the same handlers, for PropertiesManager's
 * recreatePropertiesManager.
 */
public interface PropertiesSupplier {
	PropertiesManager get();
}
