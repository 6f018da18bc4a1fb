/*
 * A Line that carries attribute settings beside its pattern. parsePattern refills the settings
 * list from the text through GitAttributesFile.parseLine. load rebuilds the text from the pattern
 * followed by the settings sorted by key. Edits to the list, such as IgnoreFilter makes, therefore
 * reach the text only after load or sort. sameKey also compares the settings, as sets.
 */
package com.miratra.svngitkit.core.internal.ignore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeLine extends Line {
  private final List<AttrSetting> attributes;

  public AttributeLine() {
    this.attributes = new ArrayList<>();
  }

  /**
   * The text comes from the pattern's toString, and the line starts with no settings.
   */
  public AttributeLine(IgnorePattern pattern) {
    super(pattern);
    this.text = pattern.toString();
    this.attributes = new ArrayList<>();
  }

  public AttributeLine(String text) {
    this();
    setText(text);
  }

  @Override
  @Nullable
  protected IgnorePattern parsePattern(@NotNull String line) {
    // Cleared first so that re-parsing a changed text keeps no settings from the old text; a null
    // from parseLine means the line has no pattern.
    attributes.clear();
    String pattern = GitAttributesFile.parseLine(line, attributes);
    if (pattern == null) {
      return null;
    }
    return new IgnorePattern(pattern);
  }

  @Override
  public void load() {
    // For pattern "*.txt" with keys "a" and "b", the text becomes "*.txt", then the b setting's
    // text, then the a setting's text, each preceded by one space.
    StringBuilder builder = new StringBuilder(pattern.toString());
    sortAttributes(attributes);
    for (AttrSetting attr : attributes) {
      builder.append(' ').append(attr.toString());
    }
    text = builder.toString();
  }

  @Override
  public boolean sameKey(@NotNull Line line) {
    if (!super.sameKey(line)) {
      return false;
    }
    if (!(line instanceof AttributeLine)) {
      return false;
    }
    AttributeLine attributeLine = (AttributeLine) line;
    List<AttrSetting> attrs1 = getAttributes();
    List<AttrSetting> attrs2 = attributeLine.getAttributes();
    // Order and duplicates are ignored: settings [x, y] and [y, x, x] count as the same key, by
    // AttrSetting equality and hashing.
    return new HashSet<AttrSetting>(attrs1).equals(new HashSet<AttrSetting>(attrs2));
  }

  @NotNull
  public List<AttrSetting> getAttributes() {
    return attributes;
  }

  private static void sortAttributes(List<AttrSetting> attrs) {
    Collections.sort(attrs, new Comparator<AttrSetting>() {
      @Override
      public int compare(AttrSetting o1, AttrSetting o2) {
        // The negated comparison sorts keys in descending order, so "b" comes before "a". The list
        // is sorted in place.
        return -o1.getKey().compareTo(o2.getKey());
      }
    });
  }

  /**
   * Puts the attributes back into their canonical order after a change and renders the text anew.
   */
  public void sort() {
    load();
  }
}
