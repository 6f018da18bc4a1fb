/*
 * Declares a configuration store keyed by section, subsection and name: load and save against a
 * file, typed getters with defaults, setters, string lists, removal of single keys or whole
 * sections, and conversion to and from text. GitConfigFile implements it over a JGit Config.
 */
package com.miratra.svngitkit.core.internal;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface ConfigStore {
  void load();

  void save();

  File getFile();

  int getInt(String section, String name, int defaultValue);

  /**
   * Getters that take a defaultValue return it when the key is absent.
   */
  int getInt(String section, String subsection, String name, int defaultValue);

  long getLong(String section, String subsection, String name, long defaultValue);

  boolean getBoolean(String section, String name, boolean defaultValue);

  boolean getBoolean(String section, String subsection, String name, boolean defaultValue);

  String getString(String section, String subsection, String name);

  Set getSubsections(String section);

  Set getSections();

  void setInt(String section, String subsection, String name, int value);

  void setLong(String section, String subsection, String name, long value);

  void setBoolean(String section, String subsection, String name, boolean value);

  void setString(String section, String subsection, String name, String value);

  void setStringList(String section, String subsection, String name, List values);

  String[] getStringList(String section, String subsection, String name);

  void unset(String section, String subsection, String name);

  void unsetSection(String section, String subsection);

  String toText();

  void fromText(String text);
}
