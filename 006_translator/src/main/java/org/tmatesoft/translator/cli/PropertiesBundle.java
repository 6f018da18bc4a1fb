/*
 * A ResourceBundle backed by a table that accumulates Properties from several sources, so one
 * bundle can merge entries gathered from several jars; a key added again takes the later value.
 */
package org.tmatesoft.translator.cli;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

class PropertiesBundle extends ResourceBundle {

  private final Hashtable<String, Object> entries;
  
  public PropertiesBundle() {
    entries = new Hashtable<String, Object>();
  }
  
  /**
   * Copies only String keys with non-null values; a null argument changes nothing.
   */
  public void addProperties(Properties props) {
    if (props == null) {
      return;
    }
    for (Enumeration<Object> keys = props.keys(); keys.hasMoreElements();) {
      Object key = keys.nextElement();
      if (!(key instanceof String)) {
        continue;
      }
      Object val = props.get(key);
      if (val == null) {
        continue;
      }
      entries.put((String) key, val);
    }
  }

  @Override
  protected Object handleGetObject(String key) {
    // Hashtable rejects null keys, so a null key is answered with null before get is called.
    if (key == null) {
      return null; 
    }
    return entries.get(key);
  }

  @Override
  public Enumeration<String> getKeys() {
    return entries.keys();
  }

}
