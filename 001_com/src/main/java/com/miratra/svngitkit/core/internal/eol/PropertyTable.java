/*
 * Holds property maps keyed by path and creates a path's map on its first write. A shared table is
 * available through INSTANCE. Its state is a plain HashMap with no locking.
 */
package com.miratra.svngitkit.core.internal.eol;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropertyTable {
	public static final PropertyTable INSTANCE;

	static {
		INSTANCE = new PropertyTable();
	}

	private final Map<String, Map<String, SVNPropertyValue>> properties;

	public PropertyTable() {
		this.properties = new HashMap<String, Map<String, SVNPropertyValue>>();
	}

	public Set<String> getPaths() {
		// Returns the live key set of the map, so removing a key from it also removes that path
		// from the table.
		return properties.keySet();
	}

	public Map<String, SVNPropertyValue> getProperties(final String path) {
		// Returns null for an unknown path, whereas getOrCreateProperties never does.
		return properties.get(path);
	}

	public Map<String, SVNPropertyValue> getOrCreateProperties(final String path) {
		Map<String, SVNPropertyValue> result = getProperties(path);
		if (result == null) {
			result = new HashMap<String, SVNPropertyValue>();
			properties.put(path, result);
		}
		return result;
	}

	public void putProperties(final String path, final Map<String, SVNPropertyValue> properties) {
		// Merges into any existing map for the path, so names missing from the argument keep their
		// values.
		getOrCreateProperties(path).putAll(properties);
	}

	public void putProperty(final String path, final String name, final SVNPropertyValue value) {
		getOrCreateProperties(path).put(name, value);
	}

	/**
	 * Removing from an unknown path does nothing and creates no entry.
	 */
	public void removeProperty(final String path, final String name) {
		final Map<String, SVNPropertyValue> properties = getProperties(path);
		if (properties == null) {
			return;
		}
		properties.remove(name);
	}

	public void removePath(final String path) {
		properties.remove(path);
	}

	public void mergeFrom(final PropertyTable other) {
		// Replaces whole per-path maps. If both tables hold a path, the other table's map wins and
		// is then shared by both tables rather than copied.
		this.properties.putAll(other.properties);
	}

	public boolean isEmpty() {
		return properties.size() == 0;
	}
}
