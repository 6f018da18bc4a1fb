/*
 * Holds merged properties in a ResourceBundle backed by a Hashtable that can take any number of
 * Properties sets. A later set overwrites earlier values for the same key. Non-String keys and
 * null values are skipped. An absent key yields null from handleGetObject, which makes
 * ResourceBundle.getString throw MissingResourceException, since no parent bundle is set here.
 */
package org.tmatesoft.translator.command;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

class MapResourceBundle extends ResourceBundle {

    private final Hashtable entries = new Hashtable();

    public MapResourceBundle() {
    }

    public void addProperties(Properties properties) {
        if (properties == null) {
            return;
        }
        for (Enumeration keys = properties.keys(); keys.hasMoreElements(); ) {
            Object keyObject = keys.nextElement();
            if (keyObject instanceof String) {
                String key = (String) keyObject;
                Object value = properties.get(key);
                if (value != null) {
                    this.entries.put(key, value);
                }
            }
        }
    }

    @Override
    protected Object handleGetObject(String key) {
        if (key == null) {
            return null;
        }
        return this.entries.get(key);
    }

    @Override
    public Enumeration getKeys() {
        // Lists only this bundle's own entries.
        return this.entries.keys();
    }
}
