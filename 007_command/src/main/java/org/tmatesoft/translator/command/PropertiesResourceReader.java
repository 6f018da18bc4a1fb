/*
 * Parses each stream it receives as properties and merges them into the shared bundle;
 * readJarEntry calls it once for each archive that has the entry. A parse failure is logged and
 * leaves the bundle with whatever earlier archives added.
 */
package org.tmatesoft.translator.command;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class PropertiesResourceReader implements StreamConsumer {

    final MapResourceBundle bundle;

    final FatJarLoader owner;

    PropertiesResourceReader(FatJarLoader owner, MapResourceBundle bundle) {
        this.owner = owner;
        this.bundle = bundle;
    }

    public void loadProperties(InputStream input) {
        Properties properties = new Properties();
        try {
            properties.load(input);
            this.bundle.addProperties(properties);
        } catch (IOException e) {
            org.tmatesoft.translator.log.Log.getInstance().logException(e);
        }
    }

    @Override
    public void accept(Object object) {
        loadProperties((InputStream) object);
    }
}
