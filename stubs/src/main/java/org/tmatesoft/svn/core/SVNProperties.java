// Stands in for the org.tmatesoft.svn library: properties by name (a null value marks a deleted property).
package org.tmatesoft.svn.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SVNProperties {

    private final Map<String, SVNPropertyValue> properties;

    public SVNProperties() {
        properties = new LinkedHashMap<>();
    }

    public SVNProperties(SVNProperties other) {
        properties = new LinkedHashMap<>(other == null ? Map.of() : other.properties);
    }

    /**
     * Properties from a map whose values are SVNPropertyValue, String or byte[] (a null value stays
     * null); a null map gives empty properties.
     */
    public static SVNProperties wrap(Map<?, ?> map) {
        SVNProperties result = new SVNProperties();
        if (map == null) {
            return result;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String name = String.valueOf(e.getKey());
            Object v = e.getValue();
            if (v == null || v instanceof SVNPropertyValue) {
                result.put(name, (SVNPropertyValue) v);
            } else if (v instanceof byte[]) {
                result.put(name, (byte[]) v);
            } else {
                result.put(name, v.toString());
            }
        }
        return result;
    }

    public void put(String name, SVNPropertyValue value) {
        properties.put(name, value);
    }

    public void put(String name, String value) {
        properties.put(name, SVNPropertyValue.create(value));
    }

    public void put(String name, byte[] value) {
        properties.put(name, SVNPropertyValue.create(name, value));
    }

    public void putAll(SVNProperties other) {
        if (other != null) {
            properties.putAll(other.properties);
        }
    }

    public SVNPropertyValue getSVNPropertyValue(String name) {
        return properties.get(name);
    }

    public String getStringValue(String name) {
        return SVNPropertyValue.getPropertyAsString(properties.get(name));
    }

    public boolean containsName(String name) {
        return properties.containsKey(name);
    }

    public SVNPropertyValue remove(String name) {
        return properties.remove(name);
    }

    public Set<String> nameSet() {
        return properties.keySet();
    }

    public Map<String, SVNPropertyValue> asMap() {
        return properties;
    }

    public int size() {
        return properties.size();
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public void clear() {
        properties.clear();
    }

    /**
     * What changes from these properties to the other ones: each property that the other has with
     * another value (or that these lack) with its new value, and each that the other lacks with null.
     */
    public SVNProperties compareTo(SVNProperties other) {
        SVNProperties changes = new SVNProperties();
        Map<String, SVNPropertyValue> theirs = other == null ? Map.of() : other.properties;
        for (Map.Entry<String, SVNPropertyValue> e : theirs.entrySet()) {
            SVNPropertyValue mine = properties.get(e.getKey());
            if (mine == null ? e.getValue() != null || !properties.containsKey(e.getKey()) : !mine.equals(e.getValue())) {
                changes.put(e.getKey(), e.getValue());
            }
        }
        for (String name : properties.keySet()) {
            if (!theirs.containsKey(name)) {
                changes.put(name, (SVNPropertyValue) null);
            }
        }
        return changes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNProperties && properties.equals(((SVNProperties) o).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
