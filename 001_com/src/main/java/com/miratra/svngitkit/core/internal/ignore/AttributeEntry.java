/*
 * Holds one parsed attributes rule: its path, the settings it carries and its raw text. The path
 * is compiled once, at construction, through PathPattern.compile.
 */
package com.miratra.svngitkit.core.internal.ignore;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

class AttributeEntry {
  final AttrSetting[] attributes;
  final String line;
  final String path;
  final PathPattern matcher;
  /**
   * EntryIndex.addEntry sets this to the entry's slot in EntryIndex.entries. EntryIndex.ORDER
   * sorts by it, so lookups return rules in the order they were added.
   */
  int index;

  public AttributeEntry(@NotNull String path, @NotNull AttrSetting[] attributes, @NotNull String line) {
    this.path = path;
    this.attributes = attributes;
    this.line = line;
    this.matcher = PathPattern.compile(path);
  }

  @Override
  public String toString() {
    return path + "=" + Arrays.toString(attributes);
  }
}
