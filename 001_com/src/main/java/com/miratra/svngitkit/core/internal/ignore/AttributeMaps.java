/*
 * Pairs two lookups from a Section to its lines, one for working entries and one for index
 * entries. Each is answered by a plain map get, so an unknown section yields null. isIncluded
 * returns true for every section.
 */
package com.miratra.svngitkit.core.internal.ignore;

import java.util.List;
import java.util.Map;

public class AttributeMaps {

  private final Map<Section, List<Line>> workingEntries;
  private final Map<Section, List<Line>> indexEntries;

  /**
   * The first map serves working entries and the second serves index entries; both are kept by
   * reference.
   */
  public AttributeMaps(Map<Section, List<Line>> entries1, Map<Section, List<Line>> entries2) {
    this.workingEntries = entries1;
    this.indexEntries = entries2;
  }

  public List<Line> getWorkingEntries(Section section) {
    return workingEntries.get(section);
  }

  public List<Line> getIndexEntries(Section section) {
    return indexEntries.get(section);
  }

  public boolean isIncluded(Section section) {
    return true;
  }
}
