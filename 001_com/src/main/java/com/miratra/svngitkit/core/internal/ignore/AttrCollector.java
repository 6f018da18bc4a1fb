package com.miratra.svngitkit.core.internal.ignore;

import java.util.ArrayList;
import java.util.List;

public class AttrCollector implements Handler {

  private final List<AttrSetting> attributes = new ArrayList<AttrSetting>();

  @Override
  public boolean isFinished() {
    // Every setting is collected, so the walk never stops early.
    return false;
  }

  @Override
  public void accept(AttrSetting attribute) {
    // Unspecified settings are skipped; the key still counts as handled.
    if (attribute.getValue() != null) {
      attributes.add(attribute);
    }
  }

  public List<AttrSetting> getAttributes() {
    return attributes;
  }

}
