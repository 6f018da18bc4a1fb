// Stands in for the org.tmatesoft.svn library: a property value, text or bytes.
package org.tmatesoft.svn.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SVNPropertyValue {

    private final String value;
    private final byte[] data;

    private SVNPropertyValue(String value, byte[] data) {
        this.value = value;
        this.data = data;
    }

    /** A text value; null for null. */
    public static SVNPropertyValue create(String value) {
        return value == null ? null : new SVNPropertyValue(value, null);
    }

    /**
     * A value of the named property from its bytes: Subversion's own properties (svn:*) are UTF-8
     * text, others stay bytes. Null for null bytes.
     */
    public static SVNPropertyValue create(String propertyName, byte[] data) {
        if (data == null) {
            return null;
        }
        if (SVNProperty.isSVNProperty(propertyName)) {
            return new SVNPropertyValue(new String(data, StandardCharsets.UTF_8), null);
        }
        return new SVNPropertyValue(null, data.clone());
    }

    /** The value as text (bytes read as UTF-8); null for null. */
    public static String getPropertyAsString(SVNPropertyValue value) {
        if (value == null) {
            return null;
        }
        return value.isString() ? value.value : new String(value.data, StandardCharsets.UTF_8);
    }

    /** The value as bytes (text written as UTF-8); null for null. */
    public static byte[] getPropertyAsBytes(SVNPropertyValue value) {
        if (value == null) {
            return null;
        }
        return value.isString() ? value.value.getBytes(StandardCharsets.UTF_8) : value.data.clone();
    }

    public boolean isString() {
        return value != null;
    }

    public boolean isBinary() {
        return data != null;
    }

    /** The text of a text value, else null. */
    public String getString() {
        return value;
    }

    /** The bytes of a byte value, else null. */
    public byte[] getBytes() {
        return data == null ? null : data.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SVNPropertyValue)) {
            return false;
        }
        SVNPropertyValue other = (SVNPropertyValue) o;
        if (isString() && other.isString()) {
            return value.equals(other.value);
        }
        return Arrays.equals(getPropertyAsBytes(this), getPropertyAsBytes(other));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getPropertyAsBytes(this));
    }

    @Override
    public String toString() {
        return getPropertyAsString(this);
    }
}
