package com.miratra.svngitkit.core.internal.ignore;

import java.util.ArrayList;
import java.util.List;

public class AttrCollector implements EntryHandler {

  private final List<AttrSetting> attributes = new ArrayList<AttrSetting>();

  @Override
  public boolean accept(AttrSetting attribute) {
    // Unspecified settings are skipped, yet true still lets the key count as handled.
    if (attribute.getValue() != null) {
      attributes.add(attribute);
    }
    return true;
  }

  public List<AttrSetting> getAttributes() {
    return attributes;
  }

}
